/*
 * Ignores its input, starts MainActivity with a back-to-home action extra, and reports success
 * right after asking for the start, without waiting for the activity.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.oneapps.app.Constants;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * backHomePage：MainActivity（singleTask）经 onNewIntent 回到首页
 */
public class BackToHomeHandler extends AbstractBridgeHandler<Object, Object> {
    private final Context mContext;

    public BackToHomeHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<Object> callback) {
        Intent intent = new Intent(mContext, MainActivity.class);
        // With SINGLE_TOP, an instance already at the top of the task receives the intent instead
        // of a second copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action travels as an extra under KEY_RT_INTENT_ACTION, not as the Intent's own
        // action.
        intent.putExtra(Constants.KEY_RT_INTENT_ACTION, Constants.ACTION_BACK_TO_HOME);
        mContext.startActivity(intent);
        callback.onSuccess(null);
    }
}
