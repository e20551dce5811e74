/*
 * OneWebView2 calls it on the main thread; replies go through function.
 */
package cn.com.garrolix.oneapps.webview;

/**
 * 页面通过 WebViewJavascriptBridge.callHandler 调用的原生处理器
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
