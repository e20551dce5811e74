/*
 * Looks up the media record for the page's localId and plays its file through the static
 * VoicePlayer, echoing the input object back on success. A null input, a null localId or an
 * unknown id yields error -1 with a localized message. An exception from play yields error -1 with
 * its message.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.corelib.voice.VoicePlayer;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * 播放 localId 的录音，开始播放时回调 {localId}
 */
public class PlayVoiceHandler extends AbstractBridgeHandler<PlayVoiceHandler.InputParameter, PlayVoiceHandler.InputParameter> {
    private final Context mContext;

    public PlayVoiceHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter input, Callback<InputParameter> callback) {
        AppMedia media = input == null || input.localId == null ? null : AppMediaHelper.queryByMediaId(input.localId);
        if (media == null) {
            callback.onError(-1, mContext.getString(R.string.tips_voice_not_found));
            return;
        }
        try {
            VoicePlayer.play(mContext, media.getPath());
            // Success is sent as soon as play returns, and the same input object comes back, so
            // the page gets {localId}.
            callback.onSuccess(input);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(-1, String.valueOf(e.getMessage()));
        }
    }

    static class InputParameter {
        public String localId;
    }
}
