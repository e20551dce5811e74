/*
 * Serializable notification-sound list with a time string; each sound gives its id, attachment id
 * and file suffix.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;
import java.util.List;

/**
 * 推送提示音列表
 */
public class NotificationSoundData implements Serializable {

    public String time;

    public List<Sound> jpushSounds;

    public static class Sound implements Serializable {

        public String soundId;

        public String attachmentId;

        public String suffix;
    }
}
