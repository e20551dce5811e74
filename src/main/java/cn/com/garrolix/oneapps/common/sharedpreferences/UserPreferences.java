/*
 * Reads and writes per-user login state through Android's SharedPreferences: the logout flag, push
 * registration flag, username, password and remember-password choice. Each setter writes one key
 * with apply(), and each getter opens the same file and reads that key with a fixed default.
 */
package cn.com.garrolix.oneapps.common.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 管理 轻量化存储
 */
public class UserPreferences {
    static final String KEY_LOGOUT = "isLogout";
    static final String KEY_PUSH_REGISTERED = "isPushRegistered";
    static final String KEY_USERNAME = "username";
    static final String KEY_PASSWORD = "password";
    static final String KEY_REMEMBER_PASSWORD = "rememberPassword";

    /**
     * A separate file from AppSP's, so clearing this one leaves the app-wide settings untouched.
     */
    static final String PREFERENCES_NAME = "preferences.user";

    public static void setLogout(Context context, boolean logout) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_LOGOUT, logout);
        // apply() returns without waiting for the disk write, and the new value is visible to
        // reads in this process right away.
        editor.apply();
    }


    public static boolean isLogout(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to true: with nothing stored, as on first launch, the user counts as logged out
        // until setLogout(false) is called.
        return preferences.getBoolean(KEY_LOGOUT, true);
    }

    /**
     * 设置推送是否已注册
     */
    public static void setPushRegistered(Context context, boolean isPushRegistered) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PUSH_REGISTERED, isPushRegistered);
        editor.apply();
    }


    /**
     * 推送是否已注册
     */
    public static boolean isPushRegistered(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so push counts as unregistered until setPushRegistered(true) runs.
        return preferences.getBoolean(KEY_PUSH_REGISTERED, false);
    }

    public static void setUsername(Context context, String username) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USERNAME, username);
        editor.apply();
    }

    public static String getUsername(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when nothing is stored; getPassword behaves the same way.
        return preferences.getString(KEY_USERNAME, "");
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PASSWORD, password);
        editor.apply();
    }


    public static String getPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_PASSWORD, "");
    }

    /**
     * 设置记住密码
     */
    public static void setRememberPassword(Context context, boolean isRememberPassword) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REMEMBER_PASSWORD, isRememberPassword);
        editor.apply();
    }

    /**
     * 获取记住密码
     */
    public static boolean isRememberPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false until setRememberPassword(true) is called; this flag and the stored
        // password are separate keys, and neither setter changes the other.
        return preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
    }
}
