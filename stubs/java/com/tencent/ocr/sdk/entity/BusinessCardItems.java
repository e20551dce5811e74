// Stand-in for the Tencent Cloud OCR SDK's BusinessCardItems: one recognised field (Chinese label and value).
package com.tencent.ocr.sdk.entity;

public class BusinessCardItems {
    private final String name;
    private final String value;

    public BusinessCardItems(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
