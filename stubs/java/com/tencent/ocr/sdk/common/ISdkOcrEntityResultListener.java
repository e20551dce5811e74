// Stand-in for the Tencent Cloud OCR SDK's ISdkOcrEntityResultListener.
package com.tencent.ocr.sdk.common;

public interface ISdkOcrEntityResultListener<T> {
    void onProcessSucceed(T result, String requestId);

    void onProcessFailed(String requestId, String errorCode, String errorMessage);
}
