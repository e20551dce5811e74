/*
 * Wraps an android.webkit WebResourceRequest passed to RtWebViewClient.shouldInterceptRequest, and
 * exposes only the requested URL.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.net.Uri;
import android.webkit.WebResourceRequest;

public class RtWebResourceRequest {
    private final WebResourceRequest mRequest;

    public RtWebResourceRequest(WebResourceRequest request) {
        mRequest = request;
    }

    public Uri getUrl() {
        return mRequest.getUrl();
    }
}
