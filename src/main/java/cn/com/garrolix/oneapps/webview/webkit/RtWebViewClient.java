/*
 * Base class of empty page-load hooks that a screen subclasses. shouldInterceptRequest returns
 * null unless overridden, and returning an RtWebResourceResponse supplies the body for that
 * request.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.graphics.Bitmap;

import cn.com.garrolix.oneapps.webview.view.IWebView;

/**
 * 页面加载回调，由 IWebView 的实现转发
 */
public class RtWebViewClient {

    public void onPageStarted(IWebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(IWebView view, String url) {
    }

    /**
     * 主框架加载失败
     */
    public void onReceivedError(IWebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * 返回 null 时由内核自行加载
     */
    public RtWebResourceResponse shouldInterceptRequest(IWebView view, RtWebResourceRequest request) {
        return null;
    }
}
