/*
 * Runs once per process to wire up shared services. It first reads the auth and API base URLs from
 * manifest metadata into BaseURL. It then starts the third-party SDKs only when AppSP records
 * privacy consent, installs a global RxJava error handler that toasts the error message, and
 * registers RTActivityResult. onConfigurationChanged reapplies the app locale whenever the device
 * configuration changes.
 */
package cn.com.garrolix.oneapps.app;

import android.app.Application;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import cn.com.garrolix.oneapps.common.network.BaseURL;
import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;
import cn.com.garrolix.oneapps.common.util.AppUtils;
import cn.com.garrolix.oneapps.common.util.RTLanguageUtils;
import cn.com.garrolix.oneapps.common.util.ToastUtils;
import cn.com.garrolix.oneapps.common.widget.activityresult.RTActivityResult;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * application 入口，主要完成第三方SDK的初始化工作
 */
public class OneAppsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String authUrl = AppUtils.getMetadataValue(this, "BASE_URL_AUTH");
        String apiUrl = AppUtils.getMetadataValue(this, "BASE_URL_API");

        BaseURL.setAuthURL(authUrl);
        BaseURL.setApiURL(apiUrl);

        // 根据隐私协议的同意状态，如果未同意，必须等待用户同意后才能进行第三方SDK的初始化
        // 如果已同意，才能进行第三方的初始化步骤
        if (AppSP.isPrivacyAgreed(this)) {
            // This only queues the SDK startup on a main-thread idle callback. Without recorded
            // consent, nothing here starts the SDKs at all.
            SDKInitializer.init(getApplicationContext());
        }
        // RxJava全局异常处理方法
        RxJavaPlugins.setErrorHandler(e -> ToastUtils.longToast(getApplicationContext(), e.getMessage()));
        // 注册activity result
        RTActivityResult.register(this);
    }

    /**
     * 当设备配置发生改变时，该方法就会被调用。
     * 此处主要用于监听系统设置中应用语言修改情况
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RTLanguageUtils.setLanguage(this, RTLanguageUtils.getLocale(this));
    }
}
