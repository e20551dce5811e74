/*
 * Tests push handling end to end. push builds a NotificationMessage, broadcasts it with the JPush
 * receive action limited to this app's package, and idles the looper so the app's receiver handles
 * it before the asserts. The first test signs in, waits until main has synced the sound file,
 * registers that file's duration with the MediaPlayer shadow and records the players created. It
 * then checks that an arrival plays the sound, an open releases it, and the screen the app starts
 * routes main's web view to the link. The second test checks what the click activity forwards to
 * splash.
 */
package cn.com.garrolix.oneapps.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.TestEnv;
import cn.com.garrolix.oneapps.common.util.PathUtils;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.ui.SplashActivity;
import cn.com.garrolix.oneapps.ui.StartFlowTest;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Issue 4: push notifications reach MessageReceiver through JPush; a click reaches Splash through OpenClickActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String type, String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationContent = "New order";
        message.notificationExtras = extras;
        // setPackage makes the broadcast explicit, so it reaches only this app's receivers.
        app.sendBroadcast(new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, type).putExtra(JPushMessageReceiver.EXTRA_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationPlaysItsSoundAndOpensItsLinkInMain() {
        TestEnv.signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PageBridge.finishLoading(main.get());
        // Main syncs the server's notification sounds into the JPush sound folder
        File sound = new File(app.getFilesDir(), PathUtils.getJPushSoundRelativeDir() + "order.wav");
        StartFlowTest.until(sound::exists);
        // Registering an 800 ms duration for the file lets the shadow player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(800, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        String extras = "{\"sound\":\"order\",\"link\":\"orders/1\"}";
        push(JPushMessageReceiver.TYPE_NOTIFICATION_ARRIVED, extras);
        // One arrival creates exactly one player, and it must really be playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());

        push(JPushMessageReceiver.TYPE_NOTIFICATION_OPENED, extras);
        // Opening the notification stops the sound and releases its player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The screen the app starts on open is delivered to the running main as a new intent.
        main.newIntent(StartFlowTest.nextScreen());
        String url = shadowOf(PageBridge.webView(main.get())).getLastLoadedUrl();
        // The "link" extra, orders/1, becomes the hash route after index.html.
        assertTrue(url, url.endsWith("index.html#/orders/1"));
    }

    @Test
    public void openClickForwardsExtrasToSplash() {
        Intent click = new Intent(app, OpenClickActivity.class)
                .putExtra("JMessageExtra", "{\"msg_id\":\"1\",\"n_extras\":{\"link\":\"orders\"}}");
        Robolectric.buildActivity(OpenClickActivity.class, click).setup();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Bundle bundle = splash.getBundleExtra("extra_bundle");
        assertEquals("action_direct_to_notification", bundle.getString("key_rt_intent_action"));
        assertEquals("{\"link\":\"orders\"}", bundle.getString("key_notification_message"));
    }
}
