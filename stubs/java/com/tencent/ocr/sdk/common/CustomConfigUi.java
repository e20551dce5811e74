// Stand-in for the Tencent Cloud OCR SDK's CustomConfigUi (screen settings; the stand-in has no screen of its own).
package com.tencent.ocr.sdk.common;

public class CustomConfigUi {
    public boolean isShowTitleBar = true;
}
