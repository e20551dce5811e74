/*
 * Base class of empty browser-UI hooks that a screen subclasses to get page titles, console lines
 * and file-chooser requests. Unless overridden, the console and chooser hooks return false.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.net.Uri;

import cn.com.garrolix.oneapps.webview.view.IWebView;

public class RtWebChromeClient {

    public void onReceivedTitle(IWebView view, String title) {
    }

    public boolean onConsoleMessage(RtConsoleMessage consoleMessage) {
        return false;
    }

    /**
     * 旧版内核（Android 5.0 以下）的文件选择
     */
    public void openFileChooser(RtValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }

    public boolean onShowFileChooser(IWebView webView, RtValueCallback<Uri[]> valueCallback) {
        return false;
    }
}
