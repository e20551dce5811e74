/*
 * Bridge handler that takes any payload, ignores it, stops playback through VoicePlayer.stop and
 * then reports success with a null result.
 */
package cn.com.garrolix.oneapps.jsbridge;

import cn.com.garrolix.oneapps.corelib.voice.VoicePlayer;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * 停止播放录音
 */
public class StopVoiceHandler extends AbstractBridgeHandler<Object, Object> {

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object input, Callback<Object> callback) {
        VoicePlayer.stop();
        callback.onSuccess(null);
    }
}
