/*
 * Process-wide static holder for the current environment, tenant, user and both tokens, readable
 * from anywhere. getCrmApiVersion derives the version from the environment.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

import cn.com.garrolix.oneapps.common.network.api.ApiConstants;
import cn.com.garrolix.oneapps.common.network.token.TokenModel;

/**
 * 运行时信息：当前环境、租户、用户与令牌
 */
public class RunningObj implements Serializable {

    public static Environment environment;

    public static Corp corp;

    public static UserInfo user;

    public static TokenModel bizToken;

    public static TokenModel portalToken;

    /**
     * 当前环境的 CRM 接口版本，未配置时使用默认版本
     */
    public static String getCrmApiVersion() {
        // A null environment, a null version and an empty string all fall back to the default.
        if (environment != null && environment.crmApiVersion != null && !environment.crmApiVersion.isEmpty()) {
            return environment.crmApiVersion;
        }
        return ApiConstants.CRM_API_VERSION_DEFAULT;
    }
}
