/*
 * Both methods pass their arguments straight to OCRHelper. The listener then receives a
 * BusinessCardResult on success or the error details on failure.
 */
package cn.com.garrolix.oneapps.common.ocr;

import android.app.Activity;

import cn.com.garrolix.oneapps.common.ocr.entity.BusinessCardResult;
import cn.com.garrolix.oneapps.ocr.OCRHelper;

/**
 * OCR 入口：初始化和名片识别交给 OCRHelper。
 */
public class RtOCR {
    public static void init() {
        OCRHelper.init();
    }

    public static void startOCR(Activity activity, OcrResultListener<BusinessCardResult> listener) {
        OCRHelper.startOCR(activity, listener);
    }
}
