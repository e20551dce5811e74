/*
 * Returns the logged-in user held in the static RunningObj.user and ignores any input; when that
 * field is null the page gets error -1 instead.
 */
package cn.com.garrolix.oneapps.jsbridge;

import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.network.model.UserInfo;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

/**
 * getUserInfo：当前登录用户
 */
public class GetUserInfoHandler extends AbstractBridgeHandler<Object, UserInfo> {

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<UserInfo> callback) {
        // No login state is cached here; each call reads the static field afresh.
        if (RunningObj.user == null) {
            callback.onError(-1, "未登录");
        } else {
            callback.onSuccess(RunningObj.user);
        }
    }
}
