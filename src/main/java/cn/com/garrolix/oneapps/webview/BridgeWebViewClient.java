/*
 * After each page finishes, lets RtWebViewClient handle the event first, then injects the bridge
 * script into that page.
 */
package cn.com.garrolix.oneapps.webview;

import cn.com.garrolix.oneapps.webview.view.IWebView;
import cn.com.garrolix.oneapps.webview.webkit.RtWebViewClient;

/**
 * 页面加载完成时注入 JavaScript Bridge
 */
public class BridgeWebViewClient extends RtWebViewClient {
    private final OneWebView2 mWebView;

    public BridgeWebViewClient(OneWebView2 webView) {
        mWebView = webView;
    }

    @Override
    public void onPageFinished(IWebView view, String url) {
        super.onPageFinished(view, url);
        mWebView.injectBridge();
    }
}
