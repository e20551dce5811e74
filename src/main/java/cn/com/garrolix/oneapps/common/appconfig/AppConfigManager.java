package cn.com.garrolix.oneapps.common.appconfig;

/**
 * 当前应用配置，未设置时为默认配置
 */
public class AppConfigManager {

    private static AppConfig sAppConfig = new AppConfig();

    /**
     * @return 当前配置，不为 null
     */
    public static AppConfig getConfig() {
        return sAppConfig;
    }

    /**
     * 设置配置，null 时保留原配置
     */
    public static void setAppConfig(AppConfig appConfig) {
        if (appConfig != null) {
            sAppConfig = appConfig;
        }
    }
}
