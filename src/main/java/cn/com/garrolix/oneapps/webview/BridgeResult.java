/*
 * Response envelope that handlers serialize to JSON for the page. ok() sets code 0 and message
 * "ok"; error() leaves data null.
 */
package cn.com.garrolix.oneapps.webview;

/**
 * 返回给页面的结果: {"code":0,"message":"ok","data":...}，code 非0表示错误
 */
public class BridgeResult<T> {
    public static final int CODE_OK = 0;

    public int code;
    public String message;
    public T data;

    public static <T> BridgeResult<T> ok(T data) {
        BridgeResult<T> result = new BridgeResult<>();
        result.code = CODE_OK;
        result.message = "ok";
        result.data = data;
        return result;
    }

    /**
     * OneWebView2 uses this with ERROR_NO_HANDLER (-1) when no handler matches.
     */
    public static <T> BridgeResult<T> error(int code, String message) {
        BridgeResult<T> result = new BridgeResult<>();
        result.code = code;
        result.message = message;
        return result;
    }
}
