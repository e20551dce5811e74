/*
 * Serializable portal app record; config carries the app's settings as string key-value pairs.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 应用信息，config 为应用配置（读入 AppConfig）
 */
public class AppInfo implements Serializable {

    public String appId;

    public String name;

    public String logo;

    public Map<String, String> config;
}
