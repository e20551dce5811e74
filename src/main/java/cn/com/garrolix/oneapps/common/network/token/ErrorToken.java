/*
 * Gson binding for the error and error_description fields of a failed authentication reply.
 */
package cn.com.garrolix.oneapps.common.network.token;

import com.google.gson.annotations.SerializedName;

/**
 * 认证失败时的错误内容
 */
public class ErrorToken {
    @SerializedName("error")
    public String error;

    @SerializedName("error_description")
    public String errorDescription;
}
