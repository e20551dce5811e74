/*
 * Robolectric tests for the screens that show a web page and for the image preview dialog.
 * HtmlActivity and FeedbackActivity load a URL passed in the intent. AboutActivity shows the
 * version and loads an introduction URL fetched from the TestEnv server, and reacts to a refused
 * request or a missing network. The tests reach the WebView through PageBridge and use Robolectric
 * shadows to read loaded URLs, dialogs and toasts. They drain the main looper with idle() before
 * each check.
 */
package cn.com.garrolix.oneapps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.TestEnv;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.widget.ImagePreviewDialog;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The Robolectric application, used here to build intents, read strings, find the files
     * directory and reach the connectivity service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so that posted UI work such as showing a dialog
     * or toast has happened before a test asserts on it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlAndFeedbackPagesShowTheirUrlWhileLoading() {
        String url = "https://pages.example.com/#/feedback";
        // Both screens read the same "extra.url" extra and are checked in the same way. The name
        // of each screen goes into the last assertion's message, so a failure shows which screen
        // broke.
        for (Class<? extends Activity> screen : List.of(HtmlActivity.class, FeedbackActivity.class)) {
            Activity a = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("extra.url", url)).setup().get();
            WebView webView = PageBridge.webView(a);
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
            // The looper is drained before the latest dialog is read, so that any show posted to
            // the main looper has already run.
            idle();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Calling the WebViewClient's onPageFinished directly stands in for the page
            // finishing, and that call must close the loading dialog.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            assertFalse(screen.getSimpleName(), loading.isShowing());
        }
    }

    @Test
    public void aboutShowsVersionAndLoadsTheIntroductionAgainstTheApiHost() throws Exception {
        // The test signs in so that the server answers the introduction request; the next test
        // shows that without signing in it is refused.
        TestEnv.signIn();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version: 1.0.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());
        WebView webView = PageBridge.webView(a);
        // The introduction URL only arrives after a request to the test server. The loop idles and
        // sleeps 20 ms up to 500 times, about 10 seconds, until a URL has been loaded.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // the server's introduction URL is relative: "/#/introduction"
        assertEquals(TestEnv.server.baseUrl() + "#/introduction", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.findViewById(R.id.web_view_container).getVisibility());
    }

    @Test
    public void aboutLoadFailingBeforeTheLoadingShowsLeavesNoLoading() throws Exception {
        TestEnv.startServer();  // not signed in: the introduction request is refused
        // Only create() runs here. The refused request's toast is awaited before start, resume and
        // visible, so the failure is handled before the loading dialog would be shown.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).create();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        about.start().resume().visible();
        idle();
        // Once the activity is visible, the loading dialog must not be left showing, because the
        // load had already failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutWithoutNetworkShowsTheMessage() {
        // A null active network makes the screen treat the device as offline. It then shows the
        // unknown-host message and loads no URL.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.tips_error_network_unknown_host), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(PageBridge.webView(a)).getLastLoadedUrl());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void imagePreviewLoadsHttpAndStoredAppimgImages() throws Exception {
        // The file stays empty; only its path matters, because the check reads the path out of the
        // Glide request.
        File png = new File(app.getFilesDir(), "p.png");
        assertTrue(png.createNewFile());
        AppMedia media = new AppMedia();
        media.setId("appimg://p1");
        media.setPath(png.getAbsolutePath());
        AppMediaHelper.insert(media);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePreviewDialog dialog = new ImagePreviewDialog(activity);
        dialog.setUrls(Arrays.asList("https://img.example.com/a.png", "appimg://p1", "appimg://missing"));
        dialog.setSelectedIndex(1);
        dialog.show();
        ViewPager2 pager = dialog.findViewById(R.id.view_pager);
        // The pager shows position 1, the stored image, so the dialog applied setSelectedIndex
        // before show.
        assertEquals(1, pager.getCurrentItem());

        RecyclerView.Adapter adapter = pager.getAdapter();
        Request[] requests = new Request[3];
        // Each of the three positions is bound into a fresh holder taken straight from the
        // adapter, without scrolling the pager. Glide's request for it is then read back through a
        // DrawableImageViewTarget wrapped around the ImageView.
        for (int i = 0; i < 3; i++) {
            // The parent given is the pager's first child, which is the RecyclerView the pager
            // holds.
            RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) pager.getChildAt(0), 0);
            adapter.bindViewHolder(holder, i);
            requests[i] = new DrawableImageViewTarget((ImageView) holder.itemView).getRequest();
        }
        assertTrue(requests[0].toString().contains("https://img.example.com/a.png"));
        assertTrue(requests[1].toString().contains(png.getAbsolutePath()));
        // An appimg id with no stored record starts no Glide request at all.
        assertNull(requests[2]);
    }
}
