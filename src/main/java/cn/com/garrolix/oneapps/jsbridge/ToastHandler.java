/*
 * Shows the page's message as a toast whose length comes from the handler name given at
 * construction, so one class serves both bridge names. Any name other than exactly longToast gives
 * a short toast. A missing or empty message fails with code -1; otherwise success is reported with
 * a null result right after the toast is shown.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.util.ToastUtils;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * shortToast / longToast
 */
public class ToastHandler extends AbstractBridgeHandler<ToastHandler.InputParameter, Object> {
    private final Context mContext;
    private final String mHandlerName;

    public ToastHandler(Context context, String handlerName) {
        this.mContext = context;
        this.mHandlerName = handlerName;
    }

    @Override
    public Class<InputParameter> getInputParameterType() {
        return InputParameter.class;
    }

    @Override
    public void handle(InputParameter inputParameter, Callback<Object> callback) {
        if (inputParameter == null || TextUtils.isEmpty(inputParameter.message)) {
            callback.onError(-1, "message参数不能为空");
            return;
        }
        if ("longToast".equals(mHandlerName)) {
            ToastUtils.longToast(mContext, inputParameter.message);
        } else {
            ToastUtils.shortToast(mContext, inputParameter.message);
        }
        callback.onSuccess(null);
    }

    static class InputParameter {
        public String message;
    }
}
