// Stand-in for CameraX's older androidx.camera.view.video.OnVideoSavedCallback (gone from the served 1.5.3):
// the answer of RtCameraController.startRecording once the video file is written or failed.
package androidx.camera.view.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface OnVideoSavedCallback {
    int ERROR_UNKNOWN = 0;

    void onVideoSaved(@NonNull OutputFileResults outputFileResults);

    void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
}
