// Stand-in for the Tencent Cloud OCR SDK's OcrSDKConfig and its builder.
package com.tencent.ocr.sdk.common;

public class OcrSDKConfig {
    /**
     * The credentials are only held; nothing here signs a request with them, unlike the SDK.
     */
    final String secretId;
    final String secretKey;
    final String tempToken;
    OcrType ocrType;
    OcrModeType modeType;
    int autoTimeout;

    private OcrSDKConfig(String secretId, String secretKey, String tempToken) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.tempToken = tempToken;
    }

    public static Builder newBuilder(String secretId, String secretKey, String tempToken) {
        return new Builder(new OcrSDKConfig(secretId, secretKey, tempToken));
    }

    public static class Builder {
        private final OcrSDKConfig config;

        Builder(OcrSDKConfig config) {
            this.config = config;
        }

        public Builder ocrType(OcrType type) {
            config.ocrType = type;
            return this;
        }

        public Builder setAutoTimeout(int timeout) {
            config.autoTimeout = timeout;
            return this;
        }

        public Builder setModeType(OcrModeType type) {
            config.modeType = type;
            return this;
        }

        public OcrSDKConfig build() {
            return config;
        }
    }
}
