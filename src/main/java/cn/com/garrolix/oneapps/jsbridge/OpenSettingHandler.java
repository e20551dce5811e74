/*
 * Starts SettingsActivity from the stored context and ignores input. It reports success with a
 * null result right away, without waiting for the settings screen to finish.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.oneapps.ui.SettingsActivity;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * openSetting：打开设置页
 */
public class OpenSettingHandler extends AbstractBridgeHandler<Object, Object> {
    private final Context mContext;

    public OpenSettingHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<Object> callback) {
        // No NEW_TASK flag is added, so this start relies on the context being an Activity.
        mContext.startActivity(new Intent(mContext, SettingsActivity.class));
        callback.onSuccess(null);
    }
}
