/*
 * Static accessors for app-wide values kept in the preferences file named by PREFERENCES_NAME:
 * privacy consent, the environment-switch flag, language, the offline switches and sync time, H5
 * package versions, business token expiry data, MFA login time and app id. The privacy,
 * environment and language values go through a Context and Android's SharedPreferences directly.
 * The rest go through SPUtils.getInstance with the same file name, so their callers pass no
 * Context. Each setter writes one key and the matching getter reads it back; no method here checks
 * or converts the value.
 */
package cn.com.garrolix.oneapps.common.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.garrolix.oneapps.common.util.SPUtils;

/**
 * SharedPreferences 管理 轻量化存储
 */
public class AppSP {

    /**
     * Both access paths use this name; renaming it opens a different file and leaves earlier
     * values unread in the old one.
     */
    static final String PREFERENCES_NAME = "preferences.application";

    /**
     * These key strings are what is stored on disk: changing one makes its stored value
     * unreachable, and two constants with the same string would overwrite each other.
     */
    static final String KEY_IS_OFFLINE_MODE = "isOfflineMode";
    static final String KEY_SYNC_OFFLINE_TIME = "syncOfflineTime";
    static final String KEY_BIZ_REFRESH_TOKEN = "bizRefreshToken";
    static final String KEY_BIZ_ACCESS_TOKEN_EXPIRES = "bizAccessTokenExpiresIn";
    static final String KEY_BIZ_ACCESS_TOKEN_EXPIRES_TIME_STAMP = "bizAccessTokenExpiresTimeStamp";
    static final String KEY_LAST_MFA_LOGIN_TIME = "lastMFALoginTime";
    static final String KEY_APP_ID = "appId";
    static final String KEY_OFFLINE_H5_VERSION = "h5ZipVersion";
    /**
     * 客户中心 h5 版本
     */
    static final String KEY_CRM_H5_VERSION = "crmH5ZipVersion";
    static final String KEY_OFFLINE_MODE_ENABLED = "offlineModeEnabled";
    static final String KEY_IS_CHANGE_ENVIRONMENT = "isChangeEnvironment";
    static final String KEY_LANGUAGE_CODE = "languageCode";
    static final String KEY_JPUSH_SOUND_TIME = "jPushSoundTime";

    /**
     * 隐私政策是否已同意
     */
    static final String KEY_PRIVACY_AGREED = "isPrivacyAgreed";

    /**
     * 隐私政策是否已同意
     *
     * @return true已同意 false未同意
     */
    public static boolean isPrivacyAgreed(Context context) {
        // Reads with default false, so after a fresh install or cleared data the policy counts as
        // not agreed until setPrivacyAgreed(true) has run.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    /**
     * 设置隐私政策同意状态
     *
     * @param isPrivacyAgreed true已同意
     */
    public static void setPrivacyAgreed(Context context, boolean isPrivacyAgreed) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_PRIVACY_AGREED, isPrivacyAgreed);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following isPrivacyAgreed in this process sees the new value before the write finishes.
        editor.apply();
    }


    /**
     * 获取环境切换标记，true为切换过环境，false为未切换过环境
     *
     * @return true为切换过环境
     */
    public static boolean isChangeEnvironment(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so until setIsChangeEnvironment(true) runs the environment counts as
        // never switched.
        return preferences.getBoolean(KEY_IS_CHANGE_ENVIRONMENT, false);
    }

    /**
     * 设置是否选择过环境的标记
     *
     * @param bChange true为切换过环境
     */
    public static void setIsChangeEnvironment(Context context, boolean bChange) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_CHANGE_ENVIRONMENT, bChange);
        editor.apply();
    }

    /**
     * 设置语言标识
     *
     * @param languageCode 语言标识
     */
    public static void setLanguageCode(Context context, String languageCode) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LANGUAGE_CODE, languageCode);
        editor.apply();
    }

    /**
     * 获取语言标识符
     */
    public static String getLanguageCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no code has been stored, so callers must treat that result
        // as unset.
        return preferences.getString(KEY_LANGUAGE_CODE, "");
    }

    /**
     * 获取jpush 语音上次播放时间
     */
    public static String getJPushSoundTime() {
        // The time is kept as a string, not a number, so any comparison needs the caller to parse
        // it.
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_JPUSH_SOUND_TIME);
    }

    /**
     * 设置JPUSH 语音上次播放时间
     *
     * @param jPushSoundTime 上次播放时间
     */
    public static void setJPushSoundTime(String jPushSoundTime) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_JPUSH_SOUND_TIME, jPushSoundTime);
    }

    /**
     * 获取移动 H5 包当前版本
     *
     * @return mobile h5 version
     */
    public static String getOfflineH5Version() {
        // Kept under a different key from the customer-center version, so saving one package's
        // version leaves the other unchanged.
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_OFFLINE_H5_VERSION);
    }

    /**
     * 设置移动 H5 版本
     *
     * @param offlineH5Version mobile h5 version
     */
    public static void setOfflineH5Version(String offlineH5Version) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_OFFLINE_H5_VERSION, offlineH5Version);
    }

    /**
     * 获取客户中心 H5 包当前版本
     *
     * @return crm h5 version
     */
    public static String getCrmH5Version() {
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_CRM_H5_VERSION);
    }

    /**
     * 设置客户中心 H5 版本
     *
     * @param offlineH5Version crm h5 version
     */
    public static void setCrmH5Version(String offlineH5Version) {
        // Despite the parameter name, this writes KEY_CRM_H5_VERSION, not the mobile H5 version.
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_CRM_H5_VERSION, offlineH5Version);
    }

    /**
     * desc: 获取是否开启离线缓存
     *
     */
    public static boolean isOfflineModeEnabled() {
        // Reads KEY_OFFLINE_MODE_ENABLED, a different key from the one isOfflineMode reads, so
        // changing one switch leaves the other as it was.
        return SPUtils.getInstance(PREFERENCES_NAME).getBoolean(KEY_OFFLINE_MODE_ENABLED);
    }

    /**
     * 设置离线缓存开关
     *
     */
    public static void setOfflineModeEnabled(boolean isCache) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_OFFLINE_MODE_ENABLED, isCache);
    }

    /**
     * 获取离线模式开关
     *
     */
    public static boolean isOfflineMode() {
        return SPUtils.getInstance(PREFERENCES_NAME).getBoolean(KEY_IS_OFFLINE_MODE);
    }

    /**
     * 设置离线模式开关
     *
     */
    public static void setIsOfflineMode(boolean isOfflineMode) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_IS_OFFLINE_MODE, isOfflineMode);
    }

    /**
     * 获取最后一次同步离线数据时间
     *
     */
    public static String getSyncOfflineDataLastTime() {
        // Defaults to the string "0" when no sync has been recorded, so parsing the result as a
        // number gives 0 rather than failing on a missing value.
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_SYNC_OFFLINE_TIME, "0");
    }

    /**
     * 设置最后一次同步离线数据时间
     *
     */
    public static void setSyncOfflineTime(String syncOfflineTime) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_SYNC_OFFLINE_TIME, syncOfflineTime);
    }

    /**
     * 获取业务 refresh token 用于刷新token
     *
     * @return refresh token
     */
    public static String getBizRefreshToken() {
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_BIZ_REFRESH_TOKEN);
    }

    /**
     * 设置业务 refresh token 用于刷新token
     *
     */
    public static void setBizRefreshToken(String refreshToken) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_BIZ_REFRESH_TOKEN, refreshToken);
    }

    /**
     * 获取业务 access token 过期时间
     *
     * @return expires in
     */
    public static long getBizAccessTokenExpires() {
        // Defaults to -1 when no expiry has been saved, which tells "never set" apart from a
        // stored 0; the timestamp getter below passes no default of its own.
        return SPUtils.getInstance(PREFERENCES_NAME).getLong(KEY_BIZ_ACCESS_TOKEN_EXPIRES, -1L);
    }

    /**
     * 设置业务 access token 过期时间
     *
     */
    public static void setBizAccessTokenExpires(long expiresIn) {
        // Stores only the given duration; the absolute expiry time is saved separately through
        // setBizAccessTokenExpiresTimeStamp, and nothing here keeps the two in step.
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_BIZ_ACCESS_TOKEN_EXPIRES, expiresIn);
    }

    /**
     * 获取业务 access token 过期时间 时间戳
     *
     * @return expires in time stamp
     */
    public static long getBizAccessTokenExpiresTimeStamp() {
        // No explicit default is passed, so the value for a missing key is whatever
        // SPUtils.getLong(key) returns.
        return SPUtils.getInstance(PREFERENCES_NAME).getLong(KEY_BIZ_ACCESS_TOKEN_EXPIRES_TIME_STAMP);
    }

    /**
     * 设置业务 access token 过期时间 时间戳
     */
    public static void setBizAccessTokenExpiresTimeStamp(long timeStamp) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_BIZ_ACCESS_TOKEN_EXPIRES_TIME_STAMP, timeStamp);
    }

    /**
     * 获取最后一次 MFA 登录时间戳
     *
     * @return last MFA login time stamp
     */
    public static long getLastMFALoginTimeStamp() {
        // As with the token timestamp, the result for a missing key is left to SPUtils.
        return SPUtils.getInstance(PREFERENCES_NAME).getLong(KEY_LAST_MFA_LOGIN_TIME);
    }

    /**
     * 设置最后一次 MFA 登录时间戳
     *
     */
    public static void setLastMFALoginTimeStamp(long loginTime) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_LAST_MFA_LOGIN_TIME, loginTime);
    }

    /**
     * 获取 App Id
     *
     * @return app id
     */
    public static String getAppId() {
        return SPUtils.getInstance(PREFERENCES_NAME).getString(KEY_APP_ID);
    }

    /**
     * 设置 App Id
     *
     */
    public static void setAppId(String appId) {
        SPUtils.getInstance(PREFERENCES_NAME).put(KEY_APP_ID, appId);
    }
}
