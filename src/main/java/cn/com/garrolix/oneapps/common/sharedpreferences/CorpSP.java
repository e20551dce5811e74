/*
 * Persists the current corp in a private Android preferences file under two independent keys: the
 * corp id as a raw string and the full Corp object as JSON text. Each getter opens the file on
 * demand and returns null when its key is absent. Each setter saves with apply, so reads in the
 * same process see the new value at once while the disk write finishes in the background.
 */
package cn.com.garrolix.oneapps.common.sharedpreferences;

import android.content.Context;

import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.common.util.StringUtils;
import cn.com.garrolix.oneapps.common.network.model.Corp;

public class CorpSP {

    static final String PREFERENCES_NAME = "preferences.corp";

    static final String KEY_CORP_ID = "corpId";
    static final String KEY_CORP_INFO = "corpInfo";

    public static String getCorpId(Context context) {
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_CORP_ID, null);
    }

    public static void setCorpId(Context context, String corpId) {
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        var editor = sharedPreferences.edit();
        editor.putString(KEY_CORP_ID, corpId);
        editor.apply();
    }

    public static Corp getCorp(Context context) {
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        var corpString = sharedPreferences.getString(KEY_CORP_INFO, "");
        // A missing key falls back to the empty default, so a corp that was never saved and one
        // saved as empty text both give null without reaching the JSON parser.
        if (StringUtils.isNullOrEmpty(corpString))
            return null;

        return JsonUtils.fromJson(corpString, Corp.class);
    }

    public static void setCorp(Context context, Corp corp) {
        // A null corp is ignored, so any previously stored corp info stays in place.
        if (corp == null)
            return;

        var corpString = JsonUtils.toJsonString(corp);
        var sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        var editor = sharedPreferences.edit();
        editor.putString(KEY_CORP_INFO, corpString);
        editor.apply();
    }
}
