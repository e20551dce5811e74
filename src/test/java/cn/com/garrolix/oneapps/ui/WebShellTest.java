/*
 * Robolectric tests of MainActivity as a WebView shell. They cover which URL it loads in offline
 * mode, in the normal environment and in the CRM environment, and calls from the page reaching
 * native handlers by name. They also cover the error view with its reload button, going back in
 * page history, serving stored media for appimg and appvideo URLs, notification links and
 * broadcast messages passed on to the page. State comes from TestEnv's server and sign-in.
 * PageBridge opens the activity, finishes loading and calls handlers. The helpers loaded() and
 * request() read the last URL and build fake requests.
 */
package cn.com.garrolix.oneapps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.TestEnv;
import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The last URL the shadow WebView was asked to load, or null if none was loaded.
     */
    private static String loaded(MainActivity a) {
        return shadowOf(PageBridge.webView(a)).getLastLoadedUrl();
    }

    private Intent mainIntent() {
        return new Intent(app, MainActivity.class);
    }

    @Test
    public void opensHomeOfflineAndCrmPages() {
        // offline before any environment is stored: the page still finishes loading, and the page's backHomePage
        TestEnv.startServer();
        // The server is running but nobody is signed in, and "is_offline_mode" starts the activity
        // in offline mode.
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class,
                mainIntent().putExtra("is_offline_mode", true)).setup();
        MainActivity a = offline.get();
        PageBridge.finishLoading(a);
        // A new intent with the back-to-home action reloads the offline package's index.html#main
        // from the offline H5 directory.
        offline.newIntent(mainIntent().putExtra("key_rt_intent_action", "action_back_to_home"));
        assertEquals("file://" + PathUtils.getOfflineH5Dir(app) + "/index.html#main", loaded(a));

        // Without the offline flag, the activity loads the stored environment's home URL as it
        // stands.
        a = PageBridge.openMain();
        assertEquals(RunningObj.environment.homeUrl, loaded(a));

        TestEnv.signIn();
        // Even after signing in, the offline flag still sends the activity to the offline package
        // rather than to the environment's home URL.
        a = PageBridge.startMain(mainIntent().putExtra("is_offline_mode", true));
        assertEquals("file://" + PathUtils.getOfflineH5Dir(app) + "/index.html#main", loaded(a));

        // the CRM environment's home URL is "vue@index.html#/home": its page in the downloaded CRM package
        TestEnv.signIn(TestEnv.ENV_CRM, TestEnv.USER, TestEnv.PASSWORD);
        a = PageBridge.startMain(mainIntent());
        assertEquals("file://" + PathUtils.getCrmH5Dir(app) + "/index.html#/home", loaded(a));
    }

    @Test
    public void pageCallReachesHandlerByNameAndUnknownNameIsAnError() {
        MainActivity a = PageBridge.openMain();
        // the bridge script was injected when the page finished
        assertTrue(shadowOf(PageBridge.webView(a)).getLastEvaluatedJavascript().contains("registerHandler"));

        // A call answers with a JSON string. Code 0 means success, and the answer must carry the
        // signed-in user's real name.
        String answer = PageBridge.call(a, "getUserInfo", null);
        assertEquals(0, JsonParser.parseString(answer).getAsJsonObject().get("code").getAsInt());
        assertTrue(answer, answer.contains(TestEnv.USER_REAL_NAME));

        // A handler name that is not registered answers code -1, with a message that names the
        // missing handler.
        JsonObject error = JsonParser.parseString(PageBridge.call(a, "noSuchHandler", "{}")).getAsJsonObject();
        assertEquals(-1, error.get("code").getAsInt());
        assertTrue(error.get("message").getAsString().contains("noSuchHandler"));
    }

    @Test
    public void loadErrorShowsErrorViewAndReloadLoadsAgain() {
        MainActivity a = PageBridge.openMain();
        WebView webView = PageBridge.webView(a);
        View errorView = a.findViewById(R.id.error_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The four-argument onReceivedError is called directly with error code -1 and the
        // unknown-host description. The error view must show the unknown-host text.
        client.onReceivedError(webView, -1, "net::ERR_NAME_NOT_RESOLVED", loaded(a));
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(a.getString(R.string.tips_error_network_unknown_host),
                ((TextView) a.findViewById(R.id.error_text)).getText().toString());

        // Reload hides the error view and calls WebView.reload exactly once.
        a.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backArrowGoesBackInPageHistory() {
        MainActivity a = PageBridge.openMain();
        ShadowWebView web = shadowOf(PageBridge.webView(a));
        // Two history entries are pushed so that going back has somewhere to go: from "two" back
        // to "one".
        web.pushEntryToHistory("https://h/one");
        web.pushEntryToHistory("https://h/two");
        ViewGroup navbar = a.findViewById(R.id.navbar);
        // The back arrow is taken as the navbar's child at index 1, so this depends on the navbar
        // layout's child order.
        navbar.getChildAt(1).performClick();
        assertEquals("https://h/one", PageBridge.webView(a).getUrl());
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void appimgAndAppvideoAreServedFromStoredMedia() throws Exception {
        MainActivity a = PageBridge.openMain();
        WebView webView = PageBridge.webView(a);
        // One file with the content "media" backs both ids; reading it back checks that the file's
        // bytes are what gets served.
        File file = new File(app.getFilesDir(), "m.bin");
        Files.write(file.toPath(), "media".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[]{"appimg://i1", "appvideo://v1"}) {
            AppMedia media = new AppMedia();
            media.setId(id);
            media.setPath(file.getAbsolutePath());
            AppMediaHelper.insert(media);
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse image = client.shouldInterceptRequest(webView, request("appimg://i1"));
        assertEquals("image/jpeg", image.getMimeType());
        assertEquals("media", new String(image.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The MIME type follows the scheme, appimg giving image/jpeg and appvideo giving
        // video/mp4, whatever the file holds.
        assertEquals("video/mp4", client.shouldInterceptRequest(webView, request("appvideo://v1")).getMimeType());
        // An id with no stored record gives null, which lets the WebView load the request itself.
        assertNull(client.shouldInterceptRequest(webView, request("appimg://unknown")));
    }

    /**
     * A dynamic proxy that only answers getUrl. Every other method returns null, so a call to one
     * returning a primitive, such as isForMainFrame, would throw NullPointerException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebShellTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void notificationLinkOpensInThePage() {
        TestEnv.signIn();
        Bundle bundle = new Bundle();
        // The notification action and message travel in a bundle nested under "extra_bundle", not
        // as top-level extras.
        bundle.putString("key_rt_intent_action", "action_direct_to_notification");
        bundle.putString("key_notification_message", "{\"link\":\"orders/1\"}");
        MainActivity a = PageBridge.startMain(mainIntent().putExtra("extra_bundle", bundle));
        // The link "orders/1" replaces "#main" in the home URL, giving ".../#/orders/1".
        assertEquals(RunningObj.environment.homeUrl.replace("#main", "#/orders/1"), loaded(a));
    }

    @Test
    public void broadcastMessageReachesThePage() {
        MainActivity a = PageBridge.openMain();
        PageBridge.pageMessages(a);
        // The broadcast is limited to the app's package. Idling then delivers it, and exactly one
        // message must reach the page under the handler "receiveMessage", with its data passed on
        // as the same string.
        a.sendBroadcast(new Intent("cn.com.garrolix.jsbridge.RECEIVE_MESSAGE")
                .setPackage(app.getPackageName()).putExtra("message", "{\"unread\":3}"));
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonObject> messages = PageBridge.pageMessages(a);
        assertEquals(1, messages.size());
        assertEquals("receiveMessage", messages.get(0).get("handlerName").getAsString());
        assertEquals("{\"unread\":3}", messages.get(0).get("data").getAsString());
    }
}
