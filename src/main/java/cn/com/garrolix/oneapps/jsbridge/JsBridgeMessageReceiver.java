/*
 * Forwards each broadcast it receives to the page by calling the page-side handler receiveMessage
 * on the WebView given at construction, passing the intent's "message" string extra as data and no
 * response callback.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.oneapps.webview.OneWebView2;

/**
 * 接收 cn.com.garrolix.jsbridge.RECEIVE_MESSAGE 广播，将其 message 转给页面注册的 receiveMessage 处理器
 */
public class JsBridgeMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_MESSAGE = "message";
    public static final String PAGE_HANDLER_NAME = "receiveMessage";

    private final OneWebView2 mWebView;

    public JsBridgeMessageReceiver(OneWebView2 webView) {
        mWebView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra arrives as null.
        mWebView.callHandler(PAGE_HANDLER_NAME, intent.getStringExtra(EXTRA_MESSAGE), null);
    }
}
