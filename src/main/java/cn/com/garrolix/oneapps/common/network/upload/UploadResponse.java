/*
 * Generic upload reply envelope with a code, a message and typed data.
 */
package cn.com.garrolix.oneapps.common.network.upload;

/**
 * 上传接口返回：errorCode 为 0 表示成功
 */
public class UploadResponse<T> {
    public int errorCode;
    public String message;
    public T data;
}
