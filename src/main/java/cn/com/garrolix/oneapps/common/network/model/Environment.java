/*
 * Serializable business-environment record from the portal's environment list. A non-empty
 * crmApiVersion overrides the default CRM version.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

/**
 * 业务环境
 */
public class Environment implements Serializable {

    public String environmentId;

    public String name;

    /**
     * 业务（CRM）服务地址
     */
    public String url;

    public String homeUrl;

    public String loginUrl;

    public String tokenEndpoint;

    public String crmApiVersion;

    /**
     * Boxed, so it stays null when the reply omits it.
     */
    public Boolean enableMFA;

    /**
     * 登录方式，2 为客户中心在线
     */
    public int loginType;

    public boolean isDefault;
}
