/*
 * Replies at once, on the calling thread, with the brand, model and OS release from
 * android.os.Build plus the app version name; the input is ignored.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.os.Build;

import cn.com.garrolix.oneapps.common.util.AppUtils;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * getPhoneInformation：品牌、型号、系统版本、应用版本
 */
public class GetDeviceInfoHandler extends AbstractBridgeHandler<Object, GetDeviceInfoHandler.OutputParameter> {

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<OutputParameter> callback) {
        OutputParameter out = new OutputParameter();
        out.brand = Build.BRAND;
        out.model = Build.MODEL;
        // The OS release with "Android " in front, for example "Android 13".
        out.system = "Android " + Build.VERSION.RELEASE;
        out.appVersion = AppUtils.getAppVersionName();
        callback.onSuccess(out);
    }

    static class OutputParameter {
        /**
         * Set by the field initializer, so every reply carries "android".
         */
        public String platform = "android";
        public String brand;
        public String model;
        public String system;
        public String appVersion;
    }
}
