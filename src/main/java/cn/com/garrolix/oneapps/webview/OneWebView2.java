/*
 * Wraps an Android WebView behind IWebView and adds a two-way message bridge. Page calls reach
 * JsInterface on the JavaBridge thread and are posted to the main thread, where handleCall looks
 * up a registered BridgeHandler and queues its reply. Messages for the page, both calls from
 * callHandler and replies, are appended to mOutbox, and queueMessage asks the page to pull them;
 * fetchMessages hands over the whole outbox as one JSON array and empties it. Replies from the
 * page to callHandler arrive through respond and are matched to their stored callback by id.
 */
package cn.com.garrolix.oneapps.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.garrolix.oneapps.common.util.JsonUtils;
import cn.com.garrolix.oneapps.webview.view.IWebView;
import cn.com.garrolix.oneapps.webview.webkit.RtConsoleMessage;
import cn.com.garrolix.oneapps.webview.webkit.RtValueCallback;
import cn.com.garrolix.oneapps.webview.webkit.RtWebChromeClient;
import cn.com.garrolix.oneapps.webview.webkit.RtWebResourceRequest;
import cn.com.garrolix.oneapps.webview.webkit.RtWebResourceResponse;
import cn.com.garrolix.oneapps.webview.webkit.RtWebSettings;
import cn.com.garrolix.oneapps.webview.webkit.RtWebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * 基于系统 WebView 的 IWebView，带 JavaScript Bridge。
 * 页面 -> App: 注入的脚本调用 JS_INTERFACE_NAME 对象的 callHandler / respond；
 * App -> 页面: 消息进入队列，通知页面调用 fetchMessages 取走（assets/WebViewJavascriptBridge.js）。
 */
public class OneWebView2 implements IWebView {
    public static final String JS_INTERFACE_NAME = "OneAppsBridge";
    public static final int ERROR_NO_HANDLER = -1;
    private static final String BRIDGE_SCRIPT = "WebViewJavascriptBridge.js";
    /**
     * One main-thread handler, shared by all instances, for moving work off the JavaBridge thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Script text loaded once per process from assets and reused by every instance.
     */
    private static String sBridgeScript;

    private final WebView mWebView;
    private final RtWebSettings mSettings;
    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    /**
     * Callbacks for callHandler calls awaiting a reply, keyed by callbackId; each one is removed
     * when its reply arrives.
     */
    private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<>();
    /**
     * Messages waiting for the page to fetch. Guarded by its own monitor because the JavaBridge
     * thread drains it.
     */
    private final JsonArray mOutbox = new JsonArray();
    private long mUniqueId;

    public OneWebView2(Context context) {
        mWebView = new WebView(context);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the injected bridge script and the interface object to work.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        mSettings = new RtWebSettings(settings);
        // Exposes JsInterface to page scripts as window.OneAppsBridge.
        mWebView.addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    @Override
    public View getView() {
        return mWebView;
    }

    @Override
    public RtWebSettings getSettings() {
        return mSettings;
    }

    @Override
    public void setWebViewClient(RtWebViewClient client) {
        // Each call installs a new adapter that forwards to client with this wrapper as the view,
        // replacing any earlier client.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(OneWebView2.this, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(OneWebView2.this, url);
            }

            // 新版 onReceivedError 对主框架的错误会转到这里
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(OneWebView2.this, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null response from client lets the WebView load the request itself.
                RtWebResourceResponse response = client.shouldInterceptRequest(OneWebView2.this, new RtWebResourceRequest(request));
                return response == null ? null : response.toWebResourceResponse();
            }
        });
    }

    @Override
    public void setWebChromeClient(RtWebChromeClient client) {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(OneWebView2.this, title);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(new RtConsoleMessage(consoleMessage));
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // The chooser parameters are not passed on; only the result callback is forwarded.
                return client.onShowFileChooser(OneWebView2.this, filePathCallback::onReceiveValue);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void reload() {
        mWebView.reload();
    }

    @Override
    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    @Override
    public void goBack() {
        mWebView.goBack();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearHistory() {
        mWebView.clearHistory();
    }

    @Override
    public void evaluateJavascript(String script, RtValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback == null ? null : callback::onReceiveValue);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        mWebView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void destroy() {
        mWebView.destroy();
    }

    public void setWebContentsDebuggingEnabled(boolean enabled) {
        // A static WebView setting, so it applies to every WebView in the process, not just this
        // one.
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    /**
     * 注册供页面调用的处理器
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        // Registering the same name again replaces the earlier handler.
        mHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面注册的处理器，callback 可为 null
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        if (callback != null) {
            // Ids combine a counter with the current time, so ids stay distinct within this
            // instance. For example, the third call with a callback produces java_cb_3_ followed
            // by the millisecond time.
            String callbackId = "java_cb_" + (++mUniqueId) + "_" + System.currentTimeMillis();
            mResponseCallbacks.put(callbackId, callback);
            message.addProperty("callbackId", callbackId);
        }
        queueMessage(message);
    }

    /**
     * 页面加载完成后注入 bridge 脚本，脚本会取走此前排队的消息
     */
    void injectBridge() {
        if (sBridgeScript == null) {
            try (InputStream in = mWebView.getContext().getAssets().open(BRIDGE_SCRIPT)) {
                // The \\A delimiter matches only at the start of input, so next() returns the
                // whole asset as one string.
                sBridgeScript = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } catch (IOException e) {
                // A missing or unreadable asset becomes an unchecked exception, thrown to the
                // caller such as BridgeWebViewClient.onPageFinished.
                throw new IllegalStateException(e);
            }
        }
        // Runs on every finished page, because navigation discards the scripts of the previous
        // page.
        mWebView.evaluateJavascript(sBridgeScript, null);
    }

    private void queueMessage(JsonObject message) {
        synchronized (mOutbox) {
            mOutbox.add(message);
        }
        // Before the bridge script is injected, the window check is false, so the message waits in
        // mOutbox until the script fetches it. evaluateJavascript must run on the main thread.
        runOnMain(() -> mWebView.evaluateJavascript(
                "window.WebViewJavascriptBridge && WebViewJavascriptBridge._fetchQueue();", null));
    }

    private void handleCall(String handlerName, String data, String callbackId) {
        // Reply path for this call: the handler's result is queued as a responseId/responseData
        // message.
        CallBackFunction function = responseData -> {
            // A null callbackId means the page expects no reply, so the result is dropped.
            if (callbackId == null) {
                return;
            }
            JsonObject message = new JsonObject();
            message.addProperty("responseId", callbackId);
            message.addProperty("responseData", responseData);
            queueMessage(message);
        };
        BridgeHandler handler = mHandlers.get(handlerName);
        if (handler == null) {
            // An unknown name still gets a reply: code -1 with the message "no handler: " plus the
            // name, for example "no handler: scan".
            function.onCallBack(JsonUtils.toJsonString(BridgeResult.error(ERROR_NO_HANDLER, "no handler: " + handlerName)));
        } else {
            handler.handler(data, function);
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, without an extra post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    /**
     * 注入页面的原生对象，JavaBridge 线程调用，处理转到主线程
     */
    public class JsInterface {
        @JavascriptInterface
        public void callHandler(String handlerName, String data, String callbackId) {
            // Posted so that handleCall and every BridgeHandler run on the main thread.
            MAIN.post(() -> handleCall(handlerName, data, callbackId));
        }

        @JavascriptInterface
        public void respond(String responseId, String data) {
            MAIN.post(() -> {
                // remove makes each callback fire at most once; an unknown or repeated id is
                // ignored.
                CallBackFunction callback = mResponseCallbacks.remove(responseId);
                if (callback != null) {
                    callback.onCallBack(data);
                }
            });
        }

        @JavascriptInterface
        public String fetchMessages() {
            synchronized (mOutbox) {
                // Serialized and emptied under one lock, so each queued message is returned by
                // exactly one fetch; an empty outbox yields "[]".
                String messages = mOutbox.toString();
                while (mOutbox.size() > 0) {
                    mOutbox.remove(0);
                }
                return messages;
            }
        }
    }
}
