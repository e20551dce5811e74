/*
 * Sends messages to android.util.Log at five levels under one fixed tag. String.valueOf turns a
 * null message into the text "null", because Log rejects a null message.
 */
package cn.com.garrolix.oneapps.common.util;

import android.util.Log;

/**
 * 日志工具，统一 TAG
 */
public class LogUtils {

    private static final String TAG = "OneApps";

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
