/*
 * Holds the remote app configuration as a Gson-mapped, Serializable bean. Each field binds to a
 * literal dotted JSON key such as "global.offline", not a nested path. Every value, including the
 * on/off flags, is kept as a String rather than parsed, and the getters and setters only read and
 * write fields, so callers must interpret text such as "true" themselves.
 */
package cn.com.garrolix.oneapps.common.appconfig;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * App Config
 */
public class AppConfig implements Serializable {

    /**
     * 用户协议
     */
    @SerializedName("system.useragreement.url")
    private String systemUserAgreementUrl;

    /**
     * 隐私政策
     */
    @SerializedName("system.privacypolicies.url")
    private String systemPrivacyPoliciesUrl;

    /**
     * 照片水印
     */
    @SerializedName("global.photo.watermark")
    private String globalPhotoWatermark;

    /**
     * 主题颜色参数
     */
    @SerializedName("theme.color.primary")
    private String themeColorPrimary;

    /**
     * 是否开启离线模式
     */
    @SerializedName("global.offline")
    private String isOfflineEnable;

    /**
     * 是否支持多语言，目前默认是支持的
     */
    @SerializedName("global.i18n")
    private String supportMultiLanguage = "true";

    public String getSystemUserAgreementUrl() {
        return systemUserAgreementUrl;
    }

    public void setSystemUserAgreementUrl(String systemUserAgreementUrl) {
        this.systemUserAgreementUrl = systemUserAgreementUrl;
    }

    public String getSystemPrivacyPoliciesUrl() {
        return systemPrivacyPoliciesUrl;
    }

    public void setSystemPrivacyPoliciesUrl(String systemPrivacyPoliciesUrl) {
        this.systemPrivacyPoliciesUrl = systemPrivacyPoliciesUrl;
    }

    public String getGlobalPhotoWatermark() {
        return globalPhotoWatermark;
    }

    public void setGlobalPhotoWatermark(String globalPhotoWatermark) {
        this.globalPhotoWatermark = globalPhotoWatermark;
    }

    public String getThemeColorPrimary() {
        return themeColorPrimary;
    }

    public void setThemeColorPrimary(String themeColorPrimary) {
        this.themeColorPrimary = themeColorPrimary;
    }

    /**
     * Returns the raw global.offline text, or null when the key was absent; no boolean conversion
     * happens here.
     */
    public String getIsOfflineEnable() {
        return isOfflineEnable;
    }

    public void setIsOfflineEnable(String isOfflineEnable) {
        this.isOfflineEnable = isOfflineEnable;
    }

    /**
     * Unlike the other fields, this one starts as "true", so it keeps that value when the JSON
     * omits global.i18n and Gson builds the object through its no-argument constructor.
     */
    public String getSupportMultiLanguage() {
        return supportMultiLanguage;
    }

    public void setSupportMultiLanguage(String supportMultiLanguage) {
        this.supportMultiLanguage = supportMultiLanguage;
    }
}
