/*
 * Returns the business access token to the page, after TokenManager has had the chance to refresh
 * it if it expired. The check runs on an io thread and the reply is posted back on the main
 * thread. An empty token is reported as a not-logged-in error, and any exception from the check as
 * an error carrying its message.
 */
package cn.com.garrolix.oneapps.jsbridge;

import android.text.TextUtils;

import cn.com.garrolix.oneapps.common.network.token.TokenManager;
import cn.com.garrolix.oneapps.webview.callback.Callback;
import cn.com.garrolix.oneapps.webview.handler.AbstractBridgeHandler;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * getAccessToken：业务 access token，过期时先刷新
 */
public class GetAccessTokenHandler extends AbstractBridgeHandler<Object, GetAccessTokenHandler.OutputParameter> {
    /**
     * One static object, passed to every expiry check made by any instance of this handler.
     */
    private static final Object LOCK = new Object();

    @Override
    public Class<Object> getInputParameterType() {
        return Object.class;
    }

    @Override
    public void handle(Object inputParameter, Callback<OutputParameter> callback) {
        // 刷新会阻塞，放到 io 线程，结果回到主线程
        Single.fromCallable(() -> {
                    TokenManager.checkBizTokenExpires(LOCK);
                    OutputParameter out = new OutputParameter();
                    out.accessToken = TokenManager.getBizAccessToken();
                    return out;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(out -> {
                    // A null or an empty token both count as not logged in.
                    if (TextUtils.isEmpty(out.accessToken)) {
                        callback.onError(-1, "未登录");
                    } else {
                        callback.onSuccess(out);
                    }
                }, e -> callback.onError(-1, e.getMessage()));
    }

    static class OutputParameter {
        public String accessToken;
    }
}
