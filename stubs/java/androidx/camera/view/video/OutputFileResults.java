// Stand-in for CameraX's older androidx.camera.view.video.OutputFileResults (gone from the served 1.5.3):
// where a finished recording was saved.
package androidx.camera.view.video;

import android.net.Uri;

import androidx.annotation.Nullable;

public class OutputFileResults {
    private final Uri mSavedUri;

    public OutputFileResults(@Nullable Uri savedUri) {
        mSavedUri = savedUri;
    }

    @Nullable
    public Uri getSavedUri() {
        return mSavedUri;
    }
}
