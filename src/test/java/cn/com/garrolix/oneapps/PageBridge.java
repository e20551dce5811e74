package cn.com.garrolix.oneapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.webview.OneWebView2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test glue: acts as the page in a screen's web view (no JavaScript runs under Robolectric).
 * The page reaches the app through the object OneWebView2 adds with addJavascriptInterface,
 * and takes the app's messages (answers, calls of page handlers) with its fetchMessages().
 */
public final class PageBridge {
    private static int sCallId;

    private PageBridge() {
    }

    /** TestEnv.signIn(), then startMain with a plain intent. */
    public static MainActivity openMain() {
        TestEnv.signIn();
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Starts MainActivity with the intent (no sign-in; extras such as is_offline_mode) and finishes its first page load. */
    public static MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        finishLoading(activity);
        return activity;
    }

    /** The WebView in the screen's web_view_container. */
    public static WebView webView(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.web_view_container);
        return (WebView) container.getChildAt(0);
    }

    /** The last loaded URL finishes loading: the screen's WebViewClient.onPageFinished, then the main looper idles. */
    public static void finishLoading(Activity activity) {
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        idle();
    }

    /**
     * The page calls WebViewJavascriptBridge.callHandler(handlerName, dataJson, callback).
     * Returns what the callback receives (the BridgeResult JSON), or null if no answer came within 10 s.
     */
    public static String call(MainActivity activity, String handlerName, String dataJson) {
        String callbackId = "test_cb_" + (++sCallId);
        bridge(activity).callHandler(handlerName, dataJson, callbackId);
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            idle();
            for (JsonObject message : pageMessages(activity)) {
                if (message.has("responseId") && callbackId.equals(message.get("responseId").getAsString())) {
                    JsonElement data = message.get("responseData");
                    return data == null || data.isJsonNull() ? null : data.getAsString();
                }
            }
            sleep();
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /**
     * Takes the app's queued messages to the page: answers {responseId, responseData} and
     * calls of page handlers {handlerName, data, callbackId}.
     */
    public static List<JsonObject> pageMessages(Activity activity) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(bridge(activity).fetchMessages()).getAsJsonArray()) {
            messages.add(e.getAsJsonObject());
        }
        return messages;
    }

    private static OneWebView2.JsInterface bridge(Activity activity) {
        return (OneWebView2.JsInterface) shadowOf(webView(activity)).getJavascriptInterface(OneWebView2.JS_INTERFACE_NAME);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
