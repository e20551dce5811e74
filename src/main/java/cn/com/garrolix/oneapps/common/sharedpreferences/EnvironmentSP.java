/*
 * Saves a single Environment object as JSON under one key in its own preferences file and parses
 * it back on read, with null standing for nothing stored.
 */
package cn.com.garrolix.oneapps.common.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.garrolix.oneapps.common.network.model.Environment;
import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.common.util.StringUtils;

/**
 * 环境 信息 轻量化存储
 */
public class EnvironmentSP {
    static final String KEY_ENVIRONMENT_INFO = "environmentInfo";

    static final String PREFERENCES_NAME = "preferences.environment";

    /**
     * 设置环境信息
     *
     */
    public static void setEnvironment(Context context, Environment environment) {
        // A null environment is ignored rather than clearing the key, so the previously saved
        // environment stays in place.
        if (environment == null) {
            return;
        }
        String environmentInfo = JsonUtils.toJsonString(environment);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ENVIRONMENT_INFO, environmentInfo);
        editor.apply();
    }

    /**
     * 获取环境信息
     *
     * @return environment info
     */
    public static Environment getEnvironment(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String environmentInfo = preferences.getString(KEY_ENVIRONMENT_INFO, "");
        // A missing key and an empty string both map to null, so callers get null instead of a
        // JSON parse of empty input.
        if (StringUtils.isNullOrEmpty(environmentInfo)) {
            return null;
        }
        return JsonUtils.fromJson(environmentInfo, Environment.class);
    }

}
