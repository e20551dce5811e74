/*
 * Tests the page's voice handlers through PageBridge.call, which returns the handler's JSON reply
 * as a string for call to parse. The first test records, stops, and then plays, pauses, resumes
 * and stops the saved clip, tracking each MediaPlayer shadow as it is created. The second checks
 * the error code returned when there is nothing to act on.
 */
package cn.com.garrolix.oneapps.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.ui.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceHandlersTest {

    static JsonObject call(MainActivity main, String handler, String data) {
        return JsonParser.parseString(PageBridge.call(main, handler, data)).getAsJsonObject();
    }

    @Test
    public void recordingStopsIntoLocalIdThatPlays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source reports a duration of 3000 ms, so the shadow player can prepare any
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so the last one belongs to the player that
        // playVoice created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = PageBridge.openMain();

        assertEquals(0, call(main, "startRecord", "{}").get("code").getAsInt());
        String localId = call(main, "stopRecord", "{}").getAsJsonObject("data").get("localId").getAsString();
        AppMedia media = AppMediaHelper.queryByMediaId(localId);
        assertTrue(localId.startsWith("appvoice://"));
        assertEquals("voice", media.getType());

        String voice = "{\"localId\":\"" + localId + "\"}";
        assertEquals(localId, call(main, "playVoice", voice).getAsJsonObject("data").get("localId").getAsString());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The player's source is the file at the media record's stored path.
        assertEquals(DataSource.toDataSource(media.getPath()), player.getDataSource());
        assertEquals(STARTED, player.getState());
        call(main, "pauseVoice", voice);
        assertEquals(PAUSED, player.getState());
        // Checked on the same shadow object, so playVoice after a pause resumes the existing
        // player.
        call(main, "playVoice", voice);   // resumes the same player
        assertEquals(STARTED, player.getState());
        call(main, "stopVoice", voice);
        // END means stopVoice released the player.
        assertEquals(END, player.getState());
    }

    @Test
    public void stopWithoutRecordingAndUnknownVoiceAnswerErrors() {
        MainActivity main = PageBridge.openMain();
        // With no recording started, stopRecord answers -1, and so does playVoice for an id with
        // no media record.
        assertEquals(-1, call(main, "stopRecord", "{}").get("code").getAsInt());
        assertEquals(-1, call(main, "playVoice", "{\"localId\":\"appvoice://none\"}").get("code").getAsInt());
    }
}
