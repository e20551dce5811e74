/*
 * Records microphone audio as AAC in an MPEG-4 container, writing it to a .m4a file with a random
 * UUID name in a voice folder under the temp directory. One static recorder and its file are kept.
 * start discards any recording in progress, stop finishes the recording and hands over the file,
 * and reset stops the recording and deletes its file. All methods synchronize on the class.
 */
package cn.com.garrolix.oneapps.corelib.voice;

import android.content.Context;
import android.media.MediaRecorder;

import cn.com.garrolix.oneapps.common.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 录音（同一时间只有一个录音），录成 AAC（.m4a）文件
 */
public class VoiceRecorder {
    private static MediaRecorder sRecorder;
    private static File sFile;

    /**
     * 开始录音；正在进行的录音被丢弃
     */
    public static synchronized void start(Context context) throws IOException {
        // Any earlier recording is stopped and its file deleted first, so it is neither left
        // running nor left on disk.
        reset();
        File dir = new File(PathUtils.getTempDir(context), "voice");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, UUID.randomUUID().toString() + ".m4a");
        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start. Any other order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // On failure the recorder and the file are both removed and the static fields stay
            // null.
            recorder.release();
            file.delete();
            throw e;
        }
        sRecorder = recorder;
        sFile = file;
    }

    /**
     * 结束录音并返回录音文件；没有在录音或录音无效（如太短）时返回 null
     */
    public static synchronized File stop() {
        if (sRecorder == null) {
            return null;
        }
        File file = sFile;
        try {
            // stop throws RuntimeException when no valid audio was captured, for example when it
            // is called right after start. The file is then deleted and null is returned.
            sRecorder.stop();
        } catch (RuntimeException e) {
            file.delete();
            file = null;
        } finally {
            // Release happens in both outcomes, so the next start begins with both fields null.
            sRecorder.release();
            sRecorder = null;
            sFile = null;
        }
        return file;
    }

    /**
     * 释放录音资源，未结束的录音文件被删除
     */
    public static synchronized void reset() {
        // reset goes through stop, so even a recording that finished correctly is deleted. A
        // caller that wants the file must call stop instead.
        File file = stop();
        if (file != null) {
            file.delete();
        }
    }
}
