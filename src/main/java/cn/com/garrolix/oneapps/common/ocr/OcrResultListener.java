/*
 * Delivers a typed OCR result, or a failure's request id, code and message.
 */
package cn.com.garrolix.oneapps.common.ocr;

public interface OcrResultListener<T> {
    void onProcessSucceed(T result);

    void onProcessFailed(String requestId, String errorCode, String errorMessage);
}
