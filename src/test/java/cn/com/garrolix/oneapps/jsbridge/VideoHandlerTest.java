/*
 * Drives the page's "chooseVideo" bridge call end to end under Robolectric. Setup grants camera
 * and audio permissions, opens the main screen, invokes the handler with a one-second limit and
 * keeps the activity-for-result intent the handler launched. Each test builds the recorder
 * activity from that intent, clicks through it, and then hands the recorder's result back to main
 * through answer, which scans the messages sent to the page for the "video_cb" reply. With
 * CameraStandIn registered as a shadow, a recording yields a one-byte file; without it, the real
 * controller runs on a device that has no camera.
 */
package cn.com.garrolix.oneapps.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.RtCameraController;
import androidx.camera.view.video.OnVideoSavedCallback;
import androidx.camera.view.video.OutputFileOptions;
import androidx.camera.view.video.OutputFileResults;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.corelib.R;
import cn.com.garrolix.oneapps.corelib.video.RtVideoRecorderActivity;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.webview.OneWebView2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoHandlerTest {
    private MainActivity main;
    private IntentForResult started;

    /** Test stand-in for the camera: a recording writes one byte to its file, stopping it reports the file saved. */
    @Implements(RtCameraController.class)
    public static class CameraStandIn {
        /**
         * Held from startRecording until stopRecording, so a stop can only report a recording that
         * was started.
         */
        private OnVideoSavedCallback callback;
        private Executor executor;

        @Implementation
        protected void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) throws IOException {
            // Writing exactly one byte gives the saved file length 1, which the confirm test later
            // checks through the stored media path.
            try (FileOutputStream out = new FileOutputStream(options.getFile())) {
                out.write(1);
            }
            this.executor = executor;
            this.callback = callback;
        }

        @Implementation
        protected void stopRecording() {
            // The callback is read and cleared before dispatch, so a second stop finds null and
            // each recording reports saved at most once.
            OnVideoSavedCallback saved = callback;
            callback = null;
            if (saved != null) {
                // Runs on the executor the recorder passed in, so the save callback arrives where
                // the recorder expects it.
                executor.execute(() -> saved.onVideoSaved(new OutputFileResults(null)));
            }
        }
    }

    @Before
    public void openRecorderFromPage() {
        // as the app configures CameraX (camera-camera2's provider); this device has no camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        main = PageBridge.openMain();
        // "video_cb" is the response id that answer matches, and maxDuration 1 reaches the
        // recorder as the "max_second" extra.
        bridge().callHandler("chooseVideo", "{\"maxDuration\":1}", "video_cb");
        // Idling runs the handler's posted work, so the recorder start is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(main).getNextStartedActivityForResult();
    }

    private OneWebView2.JsInterface bridge() {
        return (OneWebView2.JsInterface) shadowOf(PageBridge.webView(main)).getJavascriptInterface(OneWebView2.JS_INTERFACE_NAME);
    }

    private JsonObject answer(Activity recorder) {
        // Delivers the recorder's result code and data to main as the reply to the original
        // request, then idles so main's answer reaches the page.
        shadowOf(main).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first "video_cb" reply, or null if the page never got one.
        for (JsonObject message : PageBridge.pageMessages(main)) {
            if ("video_cb".equals(message.get("responseId").getAsString())) {
                // responseData holds JSON as a string, so it is parsed a second time.
                return JsonParser.parseString(message.get("responseData").getAsString()).getAsJsonObject();
            }
        }
        return null;
    }

    /** Capture until max_second ends the recording, then wait for its preview and confirm bar. */
    private static void capture(Activity recorder) throws InterruptedException {
        recorder.findViewById(R.id.capture_button).performClick();
        // Advancing the looper clock by 2 seconds passes the 1-second max_second, so the
        // recorder's time limit ends the recording.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Polls up to 200 times at 10 ms each for the preview to show; if it never does, the loop
        // ends silently and the caller's visibility assertion fails.
        for (int i = 0; i < 200 && recorder.findViewById(R.id.video_texture_view).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(shadows = CameraStandIn.class)
    public void captureIsDiscardedThenConfirmedToThePage() throws InterruptedException {
        assertEquals(1, started.intent.getIntExtra("max_second", 0));
        RtVideoRecorderActivity recorder = Robolectric.buildActivity(RtVideoRecorderActivity.class, started.intent).setup().get();
        // The directory named by output_path, which must be emptied again when a take is
        // discarded.
        File dir = new File(started.intent.getStringExtra("output_path"));
        ViewGroup confirmBar = recorder.findViewById(R.id.bottom_confirm_Layout);

        capture(recorder);
        assertEquals(View.VISIBLE, confirmBar.getVisibility());
        // Child 0 of the confirm bar discards the take and child 1 confirms it.
        confirmBar.getChildAt(0).performClick();                 // discard this take
        // Discarding deletes the take's file, leaving the directory empty.
        assertEquals(0, dir.list().length);
        // The bottom controls come back so a second take can be made.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.bottom).getVisibility());

        capture(recorder);
        confirmBar.getChildAt(1).performClick();
        assertTrue(recorder.isFinishing());
        String localId = answer(recorder).getAsJsonObject("data").get("localId").getAsString();
        assertTrue(localId.startsWith("appvideo://"));
        assertEquals("video", AppMediaHelper.queryByMediaId(localId).getType());
        // Length 1 is the byte written by CameraStandIn, so the stored path points at the captured
        // file.
        assertEquals(1, new File(AppMediaHelper.queryByMediaId(localId).getPath()).length());
    }

    @Test
    public void cameraLessCaptureFailsSoftlyAndCancelAnswersEmpty() {
        // No shadow is configured here, so the real camera controller runs.
        RtVideoRecorderActivity recorder = Robolectric.buildActivity(RtVideoRecorderActivity.class, started.intent).setup().get();
        // the real controller: CameraX has no camera, the recording reports an error and nothing is saved
        recorder.findViewById(R.id.capture_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The failed recording leaves no file behind.
        assertEquals(0, new File(started.intent.getStringExtra("output_path")).list().length);
        recorder.findViewById(R.id.cancel_tv).performClick();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        JsonObject answer = answer(recorder);
        // Cancelling still answers the page with code 0, but its data object has no localId.
        assertEquals(0, answer.get("code").getAsInt());
        assertNull(answer.getAsJsonObject("data").get("localId"));
    }
}
