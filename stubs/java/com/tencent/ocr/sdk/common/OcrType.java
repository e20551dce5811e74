// Stand-in for the Tencent Cloud OCR SDK's OcrType (only business cards are recognised here).
package com.tencent.ocr.sdk.common;

public enum OcrType {
    BusinessCardOCR
}
