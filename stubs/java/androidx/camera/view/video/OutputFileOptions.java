// Stand-in for CameraX's older androidx.camera.view.video.OutputFileOptions (gone from the served 1.5.3):
// the file a recording is written to.
package androidx.camera.view.video;

import androidx.annotation.NonNull;

import java.io.File;

public class OutputFileOptions {
    private final File mFile;

    private OutputFileOptions(File file) {
        mFile = file;
    }

    @NonNull
    public static Builder builder(@NonNull File file) {
        return new Builder(file);
    }

    @NonNull
    public File getFile() {
        return mFile;
    }

    public static class Builder {
        private final File mFile;

        Builder(File file) {
            mFile = file;
        }

        @NonNull
        public OutputFileOptions build() {
            return new OutputFileOptions(mFile);
        }
    }
}
