/*
 * Creates the app's web view as an IWebView and starts setup of the X5 core through
 * QbSdk.initX5Environment. The setup callback only logs whether the X5 core ended up loaded.
 */
package cn.com.garrolix.oneapps.webview;

import android.content.Context;

import cn.com.garrolix.oneapps.common.util.LogUtils;
import cn.com.garrolix.oneapps.webview.view.IWebView;

import com.tencent.smtt.sdk.QbSdk;

public class WebViewManager {

    public static IWebView makeWebView(Context context) {
        return new OneWebView2(context);
    }

    /**
     * 初始化腾讯 X5 内核
     */
    public static void initX5WebView(Context context) {
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                // isX5 is only logged here, and no other path is chosen from it.
                LogUtils.d("X5 core loaded: " + isX5);
            }
        });
    }
}
