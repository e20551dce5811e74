/*
 * Asks for microphone permission and, once granted, starts the shared VoiceRecorder, which
 * stopRecord later ends. A denial fails the call with a localized prompt and, when the context is
 * an Activity, also shows the permission dialog. An exception from start fails the call with its
 * message.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.permission.PermissionUtils;
import cn.com.garrolix.oneapps.common.permission.RxPermissions;
import cn.com.garrolix.oneapps.corelib.voice.VoiceRecorder;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * 开始录音，录音由 stopRecord 结束
 */
public class StartRecordHandler extends AbstractBridgeHandler<Object, Object> {
    private final Context mContext;

    public StartRecordHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<Object> callback) {
        RxPermissions.withContext(mContext).request(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (!granted) {
                callback.onError(-1, mContext.getString(R.string.tips_privilege_require_record_audio));
                // The dialog needs an Activity, so a non-Activity context gets only the error.
                if (mContext instanceof Activity) {
                    PermissionUtils.alertPermissionRequestDialog((Activity) mContext, R.string.tips_privilege_require_record_audio);
                }
                return;
            }
            try {
                VoiceRecorder.start(mContext);
                // Success means recording has begun; the recorded file is obtained only when
                // stopRecord calls VoiceRecorder.stop.
                callback.onSuccess(null);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(-1, String.valueOf(e.getMessage()));
            }
        });
    }
}
