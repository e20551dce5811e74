// Stand-in for the Tencent Cloud OCR SDK's BusinessCardOcrResult.
package com.tencent.ocr.sdk.entity;

import java.util.List;

public class BusinessCardOcrResult {
    private final List<BusinessCardItems> businessCardInfos;

    public BusinessCardOcrResult(List<BusinessCardItems> businessCardInfos) {
        this.businessCardInfos = businessCardInfos;
    }

    public List<BusinessCardItems> getBusinessCardInfos() {
        return businessCardInfos;
    }
}
