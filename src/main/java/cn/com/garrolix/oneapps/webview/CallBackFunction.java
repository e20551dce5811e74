/*
 * OneWebView2 queues each string given here back to the page.
 */
package cn.com.garrolix.oneapps.webview;

/**
 * 将结果（JSON字符串）回传给页面的回调
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
