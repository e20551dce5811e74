/*
 * Wraps an android.webkit ConsoleMessage so chrome clients get console output without engine
 * types; only the message text is exposed.
 */
package cn.com.garrolix.oneapps.webview.webkit;

import android.webkit.ConsoleMessage;

public class RtConsoleMessage {
    private final ConsoleMessage mMessage;

    public RtConsoleMessage(ConsoleMessage message) {
        mMessage = message;
    }

    public String message() {
        return mMessage.message();
    }
}
