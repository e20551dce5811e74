/*
 * Launches another app for the page, by package name when one is given and otherwise by viewing
 * the url. A missing launch intent and an ActivityNotFoundException both go to onNotInstalled.
 * That method shows a short toast and fails the call with the same localized text.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.util.ToastUtils;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * openApp：按包名或 URL（scheme）打开其他应用，未安装时提示
 */
public class OpenThirdAppHandler extends AbstractBridgeHandler<OpenThirdAppHandler.InputParameter, Object> {
    private final Context mContext;

    public OpenThirdAppHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        // At least one of the two must be non-empty; when both are given, the package name wins
        // and url is ignored.
        if (inputParameter == null || (TextUtils.isEmpty(inputParameter.packageName) && TextUtils.isEmpty(inputParameter.url))) {
            callback.onError(-1, "packageName或url参数不能为空");
            return;
        }
        // 按包名查找启动页需在清单 <queries> 中声明（Android 11 起）；URL 直接交给系统
        Intent intent = TextUtils.isEmpty(inputParameter.packageName)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(inputParameter.url))
                : mContext.getPackageManager().getLaunchIntentForPackage(inputParameter.packageName);
        // Only the package path can yield null here, when the package has no launchable activity
        // or is not visible to this app.
        if (intent == null) {
            onNotInstalled(callback);
            return;
        }
        // Added in both paths so the start also works from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
            callback.onSuccess(null);
        } catch (ActivityNotFoundException e) {
            onNotInstalled(callback);
        }
    }

    private void onNotInstalled(Callback<Object> callback) {
        String message = mContext.getString(R.string.tips_app_not_installed);
        ToastUtils.shortToast(mContext, message);
        callback.onError(-1, message);
    }

    static class InputParameter {
        public String packageName;
        public String url;
    }
}
