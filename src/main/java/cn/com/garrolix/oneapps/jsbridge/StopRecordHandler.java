package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.corelib.voice.VoiceRecorder;
import cn.com.garrolix.oneapps.db.AppMedia;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import java.io.File;
import java.util.UUID;

/**
 * 结束录音，录音存入媒体库，返回其 localId（appvoice://uuid）
 */
public class StopRecordHandler extends AbstractBridgeHandler<Object, StopRecordHandler.OutputParameter> {
    private final Context mContext;

    public StopRecordHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<OutputParameter> callback) {
        File file = VoiceRecorder.stop();
        if (file == null) {
            callback.onError(-1, mContext.getString(R.string.tips_voice_record_failed));
            return;
        }
        // Id, type, path and file name are stored so that playVoice can later find the file by
        // this id through AppMediaHelper.queryByMediaId and play its path.
        AppMedia media = new AppMedia();
        media.setId("appvoice://" + UUID.randomUUID().toString());
        media.setType("voice");
        media.setPath(file.getAbsolutePath());
        media.setName(file.getName());
        AppMediaHelper.insert(media);
        OutputParameter out = new OutputParameter();
        out.localId = media.getId();
        callback.onSuccess(out);
    }

    static class OutputParameter {
        public String localId;
    }
}
