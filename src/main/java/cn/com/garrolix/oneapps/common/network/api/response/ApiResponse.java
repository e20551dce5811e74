/*
 * Generic envelope binding errorCode, message and a typed data payload for each response.
 */
package cn.com.garrolix.oneapps.common.network.api.response;

/**
 * 接口统一返回：errorCode 为 0 表示成功
 */
public class ApiResponse<T> {
    public int errorCode;
    public String message;
    public T data;
}
