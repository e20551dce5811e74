/*
 * Plays a notification sound from the JPush sound directory under the app's files dir, keeping at
 * most one MediaPlayer at a time. start resolves the file with findSoundFile, releases any earlier
 * player, then prepares and starts a new one. The player is released again when playback completes
 * or when any setup step throws.
 */
package cn.com.garrolix.oneapps.push.customize;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import cn.com.garrolix.oneapps.common.util.PathUtils;

import java.io.File;

/**
 * 播放推送通知的自定义声音：声音文件已下载到 JPush 声音目录，文件名为 soundId + 后缀
 */
public class RtNotificationSound {
    private static final String TAG = "RtNotificationSound";

    private final Context mContext;
    private MediaPlayer mMediaPlayer;

    public RtNotificationSound(Context context) {
        // Holds the application context, so an instance does not keep a passed-in Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * @param sound 声音的 soundId，或带后缀的文件名
     */
    public void start(String sound) {
        File file = findSoundFile(sound);
        if (file == null) {
            Log.w(TAG, "sound file not found: " + sound);
            return;
        }
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        // Stored before setup so that the catch block and the completion listener release this
        // same player.
        mMediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(file.getAbsolutePath());
            // 播放结束后释放
            player.setOnCompletionListener(mp -> releaseMediaPlayer());
            // prepare() is synchronous and blocks the calling thread while the local file is
            // opened.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseMediaPlayer();
        }
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // 未开始播放
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private File findSoundFile(String sound) {
        File[] files = new File(mContext.getFilesDir(), PathUtils.getJPushSoundRelativeDir()).listFiles();
        // A missing directory makes listFiles return null, so a null sound and a missing directory
        // both mean no file.
        if (sound == null || files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            // Matches the exact name or the name plus any suffix: for sound "ding", both "ding"
            // and "ding.mp3" match, but "dingdong.mp3" does not. The first match in listFiles
            // order wins.
            if (name.equals(sound) || name.startsWith(sound + ".")) {
                return file;
            }
        }
        return null;
    }
}
