/*
 * Forwards each setting straight to a wrapped android.webkit WebSettings, so callers set up the
 * view through the neutral API. The two app-cache setters take their arguments and change nothing.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.webkit.WebSettings;

public class RtWebSettings {
    private final WebSettings mSettings;

    public RtWebSettings(WebSettings settings) {
        mSettings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        mSettings.setJavaScriptEnabled(flag);
    }

    public void setDomStorageEnabled(boolean flag) {
        mSettings.setDomStorageEnabled(flag);
    }

    public void setAllowFileAccess(boolean allow) {
        mSettings.setAllowFileAccess(allow);
    }

    public void setDatabaseEnabled(boolean flag) {
        mSettings.setDatabaseEnabled(flag);
    }

    /**
     * When true, page scripts may call window.open without a user gesture.
     */
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        mSettings.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    /**
     * Application Cache 已从系统 WebView 中移除（API 33），此设置无效
     */
    public void setAppCacheEnabled(boolean flag) {
    }

    /**
     * 同上，Application Cache 已移除
     */
    public void setAppCacheMaxSize(long size) {
    }
}
