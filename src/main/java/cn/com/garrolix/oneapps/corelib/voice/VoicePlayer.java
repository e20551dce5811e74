/*
 * Plays one recording at a time through a single static MediaPlayer, with sPath holding the source
 * it was opened on. play resumes the held player when the same path is paused. Otherwise it
 * releases that player and builds, prepares and starts a new one, and that player is released
 * again when playback completes. Every method synchronizes on the class, so the completion
 * callback and callers on other threads never touch the player at the same time.
 */
package cn.com.garrolix.oneapps.corelib.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * 播放录音（同一时间只播放一个）
 */
public class VoicePlayer {
    private static MediaPlayer sPlayer;
    private static String sPath;

    /**
     * 播放 path；同一录音暂停中时从暂停处继续，播放完毕后释放
     */
    public static synchronized void play(Context context, String path) throws IOException {
        // A path equal to sPath that is already playing does not match here, so it restarts from
        // the beginning on a new player.
        if (sPlayer != null && path.equals(sPath) && !sPlayer.isPlaying()) {
            sPlayer.start();
            return;
        }
        reset();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            if (path.startsWith("content://")) {
                player.setDataSource(context, Uri.parse(path));
            } else {
                player.setDataSource(path);
            }
            player.setOnCompletionListener(VoicePlayer::onCompletion);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        // The fields are set only after start succeeds, so a half-prepared player is never kept.
        sPlayer = player;
        sPath = path;
    }

    private static synchronized void onCompletion(MediaPlayer mp) {
        // Only the current player is reset, so a completion event from a player that has already
        // been replaced cannot release the new one.
        if (mp == sPlayer) {
            reset();
        }
    }

    public static synchronized void pause() {
        if (sPlayer != null && sPlayer.isPlaying()) {
            sPlayer.pause();
        }
    }

    public static synchronized void stop() {
        reset();
    }

    /**
     * 停止播放并释放资源
     */
    public static synchronized void reset() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
            sPath = null;
        }
    }
}
