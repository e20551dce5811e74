/*
 * Calls the JS bridge handlers of a real MainActivity through PageBridge and checks their JSON
 * replies of the form {code, message, data}. ok asserts code 0 and returns data, fails asserts a
 * non-zero code whose message contains a given text, and callAndAct covers handlers whose reply
 * waits for a user action on the screen. The tests cover the account token and language, toasts,
 * dialogs and intents to other screens and apps, the file download, upload, sync and delete round
 * trip, and the offline SQL database.
 */
package cn.com.garrolix.oneapps.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.TestEnv;
import cn.com.garrolix.oneapps.common.network.token.TokenManager;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.ui.SettingsActivity;
import cn.com.garrolix.oneapps.webview.OneWebView2;
import cn.com.garrolix.oneapps.widget.ImagePreviewDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The handlers of issue 6, called as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeHandlersTest {
    /**
     * Replaced before every test by openMain, so no activity state is carried from one test to the
     * next.
     */
    MainActivity main;

    @Before
    public void openMain() {
        main = PageBridge.openMain();
    }

    JsonObject call(String name, String json) {
        // PageBridge.call returns the handler's reply as a JSON string, which is parsed here into
        // an object.
        return JsonParser.parseString(PageBridge.call(main, name, json)).getAsJsonObject();
    }

    JsonObject ok(String name, String json) {
        JsonObject result = call(name, json);
        // The failure message holds the handler name, its input and the whole reply, so a failing
        // call shows the error the handler gave.
        assertEquals(name + " " + json + ": " + result, 0, result.get("code").getAsInt());
        // Handlers that reply with no "data" field give null, which callers that only check
        // success simply ignore.
        return result.has("data") ? result.getAsJsonObject("data") : null;
    }

    void fails(String name, String json, String message) {
        JsonObject result = call(name, json);
        assertNotEquals(name + " " + json, 0, result.get("code").getAsInt());
        // Matching part of the message lets a test check which field or id caused the failure
        // without depending on the full wording.
        assertTrue(result.toString(), result.get("message").getAsString().contains(message));
    }

    /** A call whose answer waits for the user: sent, then answered once act has run. */
    JsonObject callAndAct(String name, String json, Runnable act) {
        ((OneWebView2.JsInterface) shadowOf(PageBridge.webView(main)).getJavascriptInterface(OneWebView2.JS_INTERFACE_NAME))
                .callHandler(name, json, "cb_act");
        // The first idle runs the handler on the main looper so that its dialog exists before act
        // touches it; the second idle delivers the reply that act triggered.
        shadowOf(main.getMainLooper()).idle();
        act.run();
        shadowOf(main.getMainLooper()).idle();
        // Replies are matched by the "cb_act" callback id given above; null means no reply arrived
        // even after act ran.
        for (JsonObject m : PageBridge.pageMessages(main)) {
            if ("cb_act".equals(m.get("responseId").getAsString())) {
                return JsonParser.parseString(m.get("responseData").getAsString()).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void accountAndLanguage() {
        // The token held before any bridge call; the first getAccessToken must return it unchanged
        // because it has not expired yet.
        String token = TokenManager.getBizAccessToken();
        assertEquals(token, ok("getAccessToken", null).get("accessToken").getAsString());
        // an expired token is refreshed before it is handed out
        AppSP.setBizAccessTokenExpiresTimeStamp(0);
        String refreshed = ok("getAccessToken", "{}").get("accessToken").getAsString();
        assertNotEquals(token, refreshed);
        // The refreshed token is also stored in TokenManager, not just handed to the page.
        assertEquals(TokenManager.getBizAccessToken(), refreshed);
        assertEquals(TestEnv.USER_REAL_NAME, ok("getUserInfo", null).get("realName").getAsString());

        assertEquals("en-US", ok("setLanguage", "{\"languageCode\":\"en-US\"}").get("languageCode").getAsString());
        // setLanguage switches the activity's resources as well, so "en-US" must come back as
        // Locale.US.
        assertEquals(Locale.US, main.getResources().getConfiguration().getLocales().get(0));
        assertEquals("en-US", ok("getLanguage", null).get("languageCode").getAsString());
        // A call without languageCode fails, and its message names the missing field.
        fails("setLanguage", "{}", "languageCode");
    }

    @Test
    public void screenAndOtherApps() throws Exception {
        ok("shortToast", "{\"message\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        ok("showProgress", "{\"message\":\"Saving\"}");
        // The dialog captured here is the one closeProgress has to dismiss, so the same object is
        // checked afterwards.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        ok("closeProgress", null);
        assertFalse(progress.isShowing());
        ok("hideNavigation", null);
        assertEquals(View.GONE, main.findViewById(R.id.navbar).getVisibility());
        ok("showNavigation", null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navbar).getVisibility());
        // The image URLs point at the test server; "current" is the second entry of "urls", so the
        // pager has to open on index 1.
        String image = TestEnv.server.baseUrl() + "api/files/";
        ok("previewImage", "{\"current\":\"" + image + "b\",\"urls\":[\"" + image + "a\",\"" + image + "b\"]}");
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof ImagePreviewDialog && preview.isShowing());
        assertEquals(1, ((ViewPager2) preview.findViewById(R.id.view_pager)).getCurrentItem());
        JsonObject device = ok("getPhoneInformation", null);
        assertEquals("1.0.0", device.get("appVersion").getAsString());
        assertTrue(device.has("brand") && device.has("model") && device.has("system"));

        // getNextStartedActivity removes intents in the order they were started, so each check
        // below consumes exactly the intent its own call started.
        ShadowActivity activity = shadowOf(main);
        ok("backHomePage", null);
        Intent intent = activity.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Going home restarts MainActivity with this action extra instead of just finishing the
        // current screen.
        assertEquals("action_back_to_home", intent.getStringExtra("key_rt_intent_action"));
        ok("openSetting", null);
        assertEquals(SettingsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        ok("makePhoneCall", "{\"phoneNumber\":\"10086\"}");
        intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
        // another app with a launcher activity is installed
        shadowOf(main.getApplication()).checkActivities(true);
        ComponentName crm = new ComponentName("com.example.crm", "com.example.crm.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(crm);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(crm, launcher);
        ok("openApp", "{\"packageName\":\"com.example.crm\"}");
        assertEquals(crm, activity.getNextStartedActivity().getComponent());

        // For a package that is not installed, the same "not installed" text is both the failure
        // message and a toast shown to the user.
        fails("openApp", "{\"packageName\":\"com.example.absent\"}", main.getString(R.string.tips_app_not_installed));
        assertEquals(main.getString(R.string.tips_app_not_installed), ShadowToast.getTextOfLatestToast());
        fails("makePhoneCall", "{}", "phoneNumber");
        // An empty "urls" list is rejected, and the message names the field.
        fails("previewImage", "{\"urls\":[]}", "urls");
    }

    @Test
    public void filesGoUpAndDown() throws Exception {
        // The test server serves serverId "apk", and the given fileName becomes the local file's
        // name.
        String localId = ok("downloadFile", "{\"serverId\":\"apk\",\"fileName\":\"GarroLixXmobile.apk\"}").get("localId").getAsString();
        JsonObject info = ok("getLocalFileInfo", "{\"localId\":\"" + localId + "\"}");
        assertEquals("GarroLixXmobile.apk", info.get("name").getAsString());
        // The size is the byte length of the served body, 12 bytes here, and the MIME type comes
        // from the ".apk" extension.
        assertEquals("stand-in apk".length(), info.get("size").getAsLong());
        assertEquals("application/vnd.android.package-archive", info.get("type").getAsString());
        ok("previewFile", "{\"localId\":\"" + localId + "\"}");
        // previewFile opens a viewer through a content URI typed with the file's MIME type, not a
        // raw file path.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", view.getType());

        String idJson = "{\"localId\":\"" + localId + "\"}";
        String serverId = ok("uploadFile", idJson).get("serverId").getAsString();
        for (String name : new String[]{"uploadImage", "uploadVoice"}) {
            // Every upload of the same local file gets its own new serverId, whatever the handler
            // name.
            assertNotEquals(serverId, ok(name, idJson).get("serverId").getAsString());
        }
        // Downloading by the returned serverId creates a second local record, whose bytes must
        // match the original.
        String copyId = ok("downloadFile", "{\"serverId\":\"" + serverId + "\"}").get("localId").getAsString();
        File copy = new File(AppMediaHelper.queryByMediaId(copyId).getPath());
        assertEquals("stand-in apk", new String(Files.readAllBytes(copy.toPath())));
        // already uploaded files keep their serverId; the others are uploaded
        JsonObject synced = ok("syncFiles", "{\"localIds\":[\"" + copyId + "\",\"" + localId + "\"]}");
        // serverIds come back in the same order as localIds; the copy keeps the serverId it was
        // downloaded by.
        assertEquals(serverId, synced.getAsJsonArray("serverIds").get(0).getAsString());
        // The original was uploaded several times above, so the expected value is whatever
        // serverId its record now holds.
        assertEquals(AppMediaHelper.queryByMediaId(localId).getServerId(), synced.getAsJsonArray("serverIds").get(1).getAsString());

        // deleteFile removes both the file on disk and its database record.
        ok("deleteFile", "{\"localId\":\"" + copyId + "\"}");
        assertFalse(copy.exists());
        assertNull(AppMediaHelper.queryByMediaId(copyId));
        fails("getLocalFileInfo", "{\"localId\":\"" + copyId + "\"}", copyId);
        fails("uploadFile", "{\"localId\":\"\"}", "localId");
        // One unknown id in the list fails the whole sync, and the message names that id.
        fails("syncFiles", "{\"localIds\":[\"" + localId + "\",\"" + copyId + "\"]}", copyId);
        // The server's 404 status shows up in the failure message.
        fails("downloadFile", "{\"serverId\":\"absent\"}", "404");
    }

    @Test
    public void offlineDatabase() {
        // executeCommand runs statements that return no rows, such as CREATE TABLE; insertId is
        // SQLite's new rowid, 1 and then 2.
        ok("executeCommand", "{\"sql\":\"CREATE TABLE visit(id INTEGER PRIMARY KEY, name TEXT, score REAL)\"}");
        assertEquals(1, ok("executeInsert", "{\"sql\":\"INSERT INTO visit(name, score) VALUES(?, ?)\",\"params\":[\"a\",1.5]}").get("insertId").getAsLong());
        assertEquals(2, ok("executeInsert", "{\"sql\":\"INSERT INTO visit(name, score) VALUES(?, ?)\",\"params\":[\"b\",2]}").get("insertId").getAsLong());
        // Parameters bind in order: b's score 2 plus 1 becomes 3, and exactly one row matches.
        assertEquals(1, ok("executeNonQuery", "{\"sql\":\"UPDATE visit SET score = score + ? WHERE name = ?\",\"params\":[1,\"b\"]}").get("rowsAffected").getAsInt());
        assertEquals(3.0, ok("executeScalar", "{\"sql\":\"SELECT score FROM visit WHERE id = ?\",\"params\":[2]}").get("value").getAsDouble(), 0);
        // Each row becomes an object keyed by column name, and REAL values stay numbers (1.5 and
        // 3.0); "score > 1" keeps both rows, ordered by id.
        assertEquals("[{\"name\":\"a\",\"score\":1.5},{\"name\":\"b\",\"score\":3.0}]",
                ok("executeQuery", "{\"sql\":\"SELECT name, score FROM visit WHERE score > ? ORDER BY id\",\"params\":[1]}").get("rows").toString());
        // The SQLite error text ("no such table") is passed through to the page in the message.
        fails("executeQuery", "{\"sql\":\"SELECT * FROM absent\"}", "no such table");

        // The time travels as a string and is returned exactly as it was stored.
        ok("setLastSyncOfflineDataTime", "{\"time\":\"1717000000000\"}");
        assertEquals("1717000000000", ok("getLastSyncOfflineDataTime", null).get("time").getAsString());
        // The reply is only sent once the dialog is answered; clicking the positive button must
        // give confirm true.
        JsonObject answer = callAndAct("confirmSyncOfflineDataDialog", null,
                () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(answer.getAsJsonObject("data").get("confirm").getAsBoolean());
    }
}
