/*
 * Starts business-card recognition through RtOCR with the stored Activity and ignores input. On
 * success the result object goes to the page. On failure the page gets error -1 whose message
 * joins the error code and message with a colon. The request id from a failure is not forwarded.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.app.Activity;

import cn.com.garrolix.oneapps.common.ocr.OcrResultListener;
import cn.com.garrolix.oneapps.common.ocr.RtOCR;
import cn.com.garrolix.oneapps.common.ocr.entity.BusinessCardResult;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * scanBusinessCard：名片识别，返回 BusinessCardResult 的各字段；失败时返回错误信息。
 */
public class ScanBusinessCardHandler extends AbstractBridgeHandler<Object, BusinessCardResult> {
    private final Activity mActivity;

    public ScanBusinessCardHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<BusinessCardResult> callback) {
        RtOCR.startOCR(mActivity, new OcrResultListener<BusinessCardResult>() {
            @Override
            public void onProcessSucceed(BusinessCardResult result) {
                callback.onSuccess(result);
            }

            @Override
            public void onProcessFailed(String requestId, String errorCode, String errorMessage) {
                // For example, code E1 and message timeout become "E1: timeout"; a null part
                // appears as the text null.
                callback.onError(-1, errorCode + ": " + errorMessage);
            }
        });
    }
}
