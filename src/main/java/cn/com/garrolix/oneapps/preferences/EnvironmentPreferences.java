/*
 * Stores the selected Environment as JSON in its own private preferences file and reads it back in
 * the same way as the corp store, so getEnvironment returns null until setEnvironment has saved
 * something.
 */
package cn.com.garrolix.oneapps.preferences;

import android.content.Context;

import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.common.util.StringUtils;
import cn.com.garrolix.oneapps.common.network.model.Environment;

public class EnvironmentPreferences {

    static final String PREFERENCES_NAME = "preferences.environment";

    static final String KEY_ENVIRONMENT_INFO = "environmentInfo";

    public static void setEnvironment(Context context, Environment environment) {
        // A null environment is ignored, so the previously stored value stays in place.
        if (environment == null)
            return;

        var environmentInfo = JsonUtils.toJsonString(environment);
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        var editor = sharedPreferences.edit();
        editor.putString(KEY_ENVIRONMENT_INFO, environmentInfo);
        editor.apply();
    }

    public static Environment getEnvironment(Context context) {
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        var environmentInfo = sharedPreferences.getString(KEY_ENVIRONMENT_INFO, "");
        // Empty or absent text counts as nothing saved and returns null before any parsing.
        if (StringUtils.isNullOrEmpty(environmentInfo))
            return null;

        return JsonUtils.fromJson(environmentInfo, Environment.class);
    }

}
