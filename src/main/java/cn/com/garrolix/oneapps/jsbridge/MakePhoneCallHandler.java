/*
 * Opens the dialer with a number from the page, prefilled through a tel: URI; ACTION_DIAL only
 * shows the number and does not place the call.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * makePhoneCall：打开拨号盘并填入号码
 */
public class MakePhoneCallHandler extends AbstractBridgeHandler<MakePhoneCallHandler.InputParameter, Object> {
    private final Context mContext;

    public MakePhoneCallHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        // A missing parameter object and an empty number both end in error -1 before any intent is
        // built.
        if (inputParameter == null || TextUtils.isEmpty(inputParameter.phoneNumber)) {
            callback.onError(-1, "phoneNumber参数不能为空");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + inputParameter.phoneNumber));
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        callback.onSuccess(null);
    }

    static class InputParameter {
        public String phoneNumber;
    }
}
