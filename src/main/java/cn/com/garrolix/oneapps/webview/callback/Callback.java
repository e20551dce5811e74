/*
 * Generic result callback that gets either one value of type T or an integer error code with a
 * message.
 */
package cn.com.garrolix.oneapps.webview.callback;

public interface Callback<T> {
    void onSuccess(T data);

    void onError(int errorCode, String errorMessage);
}
