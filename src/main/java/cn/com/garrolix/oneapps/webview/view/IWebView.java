/*
 * Declares a web view that does not depend on any one engine. Its settings, clients and callbacks
 * all use the Rt wrapper types from the webkit package, so screens never touch engine classes
 * directly. getView supplies the Android View that a screen adds to its layout.
 */
package cn.com.garrolix.oneapps.webview.view;

import android.view.View;

import cn.com.garrolix.oneapps.webview.webkit.RtValueCallback;
import cn.com.garrolix.oneapps.webview.webkit.RtWebChromeClient;
import cn.com.garrolix.oneapps.webview.webkit.RtWebSettings;
import cn.com.garrolix.oneapps.webview.webkit.RtWebViewClient;

/**
 * 与具体内核无关的 WebView 接口
 */
public interface IWebView {
    View getView();

    RtWebSettings getSettings();

    void setWebViewClient(RtWebViewClient client);

    void setWebChromeClient(RtWebChromeClient client);

    void loadUrl(String url);

    void reload();

    boolean canGoBack();

    void goBack();

    void clearCache(boolean includeDiskFiles);

    void clearHistory();

    void evaluateJavascript(String script, RtValueCallback<String> callback);

    void setVerticalScrollBarEnabled(boolean enabled);

    void destroy();
}
