/*
 * Starts the push, X5 WebView, crash-reporting, database, OCR and location services in one batch,
 * deferred until the calling thread's message queue goes idle. init only queues the work. The six
 * init methods then run in a fixed order on that thread, so a throw from any of them skips every
 * step after it.
 */
package cn.com.garrolix.oneapps.app;

import android.content.Context;
import android.os.Looper;

import cn.com.garrolix.oneapps.common.map.RequestLocation;
import cn.com.garrolix.oneapps.common.ocr.RtOCR;
import cn.com.garrolix.oneapps.db.AppDatabase;
import cn.com.garrolix.oneapps.webview.WebViewManager;
import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;

public class SDKInitializer {

    // JPush 调试模式开关
    static boolean isDebug = false;

    /**
     * 第三方SDK初始化，在主线程空闲时执行
     *
     * @param applicationContext application context
     */
    public static void init(Context applicationContext) {
        Looper.myQueue().addIdleHandler(() -> {
            initJPush(applicationContext);
            initX5WebView(applicationContext);
            initBugly(applicationContext);
            initDatabase(applicationContext);
            initOCR(applicationContext);
            initMap(applicationContext);
            // Returning false removes the idle handler after its first run, so the batch executes
            // once per init call.
            return false;
        });
    }

    /**
     * 初始化 JPush 推送
     */
    static void initJPush(Context applicationContext) {
        JPushInterface.setDebugMode(isDebug);
        JPushInterface.init(applicationContext);
    }

    /**
     * 初始化 X5 WebView
     */
    static void initX5WebView(Context applicationContext) {
        WebViewManager.initX5WebView(applicationContext);
    }

    /**
     * 初始化腾讯Bugly bugly
     */
    static void initBugly(Context applicationContext) {
        CrashReport.initCrashReport(applicationContext);
    }

    /**
     * 初始化数据库
     */
    static void initDatabase(Context applicationContext) {
        AppDatabase.init(applicationContext);
    }

    /**
     * 初始化OCR
     */
    static void initOCR(Context applicationContext) {
        // The context parameter is unused here, because RtOCR.init takes no arguments.
        RtOCR.init();
    }

    /**
     * 初始化地图定位
     */
    static void initMap(Context applicationContext) {
        RequestLocation.initialize(applicationContext);
    }


}
