/*
 * Builds an android.webkit WebResourceResponse from a MIME type, an encoding and a body stream,
 * for shouldInterceptRequest overrides to return. toWebResourceResponse hands back the built
 * platform object unchanged.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public class RtWebResourceResponse {
    private final WebResourceResponse mResponse;

    public RtWebResourceResponse(String mimeType, String encoding, InputStream data) {
        mResponse = new WebResourceResponse(mimeType, encoding, data);
    }

    public WebResourceResponse toWebResourceResponse() {
        return mResponse;
    }
}
