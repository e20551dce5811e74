/*
 * Serializable Gson binding for an authentication reply, mapping the snake_case access_token,
 * refresh_token and expires_in keys onto camelCase fields.
 */
package cn.com.garrolix.oneapps.common.network.token;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 认证服务返回的 token
 */
public class TokenModel implements Serializable {
    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    /**
     * 有效期，单位秒（文本）
     */
    @SerializedName("expires_in")
    public String expiresIn;
}
