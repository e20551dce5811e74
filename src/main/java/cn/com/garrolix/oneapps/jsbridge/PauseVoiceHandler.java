/*
 * Pauses the shared VoicePlayer through its static pause method and reports success with a null
 * result; it does not check whether anything is playing, and input is ignored.
 */
package cn.com.garrolix.oneapps.jsbridge;

import cn.com.garrolix.oneapps.corelib.voice.VoicePlayer;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * 暂停播放录音，再次 playVoice 同一 localId 时继续播放
 */
public class PauseVoiceHandler extends AbstractBridgeHandler<Object, Object> {

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object input, Callback<Object> callback) {
        VoicePlayer.pause();
        callback.onSuccess(null);
    }
}
