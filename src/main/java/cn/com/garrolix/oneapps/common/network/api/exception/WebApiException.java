/*
 * Unchecked exception for failed interface calls, built from either a message text or a wrapped
 * cause.
 */
package cn.com.garrolix.oneapps.common.network.api.exception;

/**
 * 接口调用失败
 */
public class WebApiException extends RuntimeException {
    public WebApiException(String message) {
        super(message);
    }

    public WebApiException(Throwable cause) {
        super(cause);
    }
}
