/*
 * Receives one value, such as a script result from IWebView.evaluateJavascript or the files picked
 * in a chooser.
 */
package cn.com.garrolix.oneapps.webview.webkit;

public interface RtValueCallback<T> {
    void onReceiveValue(T value);
}
