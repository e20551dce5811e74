/*
 * Wraps a named, private SharedPreferences file of the Application and fetches it by name on every
 * call. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package cn.com.garrolix.oneapps.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称访问 SharedPreferences
 */
public class SPUtils {

    private final String mName;

    private SPUtils(String name) {
        mName = name;
    }

    public static SPUtils getInstance(String name) {
        return new SPUtils(name);
    }

    private SharedPreferences sp() {
        return Utils.getApp().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void put(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as an empty string here, not null.
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public long getLong(String key) {
        // -1 marks a missing long, so a stored -1 cannot be told apart from an absent key.
        return getLong(key, -1L);
    }

    public long getLong(String key, long defaultValue) {
        return sp().getLong(key, defaultValue);
    }
}
