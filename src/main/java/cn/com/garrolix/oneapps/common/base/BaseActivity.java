/*
 * Base for the app's activities. onCreate colors the status bar from the overridable
 * getStatusBarSettings, creates the handler and registers with RtActivityManager, which onDestroy
 * undoes. attachBaseContext routes the context through RTLanguageUtils so the chosen language
 * applies. Subclasses also get a double-back-to-exit helper and processException, which maps
 * network and key errors to toasts.
 */
package cn.com.garrolix.oneapps.common.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.garrolix.oneapps.common.R;
import cn.com.garrolix.oneapps.common.util.RTLanguageUtils;
import cn.com.garrolix.oneapps.common.util.ToastUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.spec.InvalidKeySpecException;

/**
 * 所有Activity的父类
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * 退出应用的重复按键时间间隔
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;

    /**
     * Created in onCreate with this activity, which implements Handler.Callback; null before that.
     */
    protected WeakReferenceHandler mHandler;

    /**
     * 记录上次一次按下 back 键的时间
     */
    private long  currentBackPressedTime = 0;

    /**
     * getStatusBarSettings is called right after super.onCreate, before a subclass's own onCreate
     * body runs, so an override must not rely on state that body sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置状态栏
        setStatusBarColor(getStatusBarSettings());

        mHandler = new WeakReferenceHandler(this);
        RtActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        RtActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RTLanguageUtils.attachBaseContext(newBase));
    }

    /**
     * get status bar setting
     *
     * @return StatusBarSettings
     */
    protected StatusBarSettings getStatusBarSettings() {
        StatusBarSettings setting = new StatusBarSettings();
        setting.backgroundColor = getColor(R.color.white);
        setting.isLight = true;
        return setting;
    }

    /**
     * 在时间间隔内连续两次按下返回键时关闭页面，否则提示再按一次
     */
    protected void onBackDoublePressed() {
        // The test is strict greater-than: after a press at 10000 ms, a press at 11500 or at
        // exactly 12000 finishes the page, while one at 12500 only toasts and restarts the window.
        if ((System.currentTimeMillis() - currentBackPressedTime) > BACK_PRESSED_INTERVAL) {
            currentBackPressedTime = System.currentTimeMillis();
            ToastUtils.shortToast(this, R.string.tips_exit_application);
        } else {
            finish();
        }
    }

    /**
     * 返回键监听，在xml中指定返回键监听方法到该方法上即可，该方法调用finish关闭页面
     * @param view
     */
    public void goBack(View view) {
        finish();
    }

    /**
     * set status bar color
     */
    protected void setStatusBarColor(StatusBarSettings settings) {

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (settings.isLight) { // 亮色，需要设置状态栏文字颜色
            // This replaces the decor view's UI flags with just the light-status-bar flag; when
            // isLight is false, the flags are left untouched.
            window.getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        window.setStatusBarColor(settings.backgroundColor);
    }

    protected void processException(Throwable t){
        if (t == null) {
            return;
        }
        try {
            t.printStackTrace();
            // Checks run in order, so an exception matching none of the three cases falls through
            // to a toast of its own message.
            if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
                ToastUtils.longToast(this, R.string.tips_error_network_unknown_host);

            } else if (t instanceof ConnectException) {
                ToastUtils.longToast(this, R.string.tips_error_server_connection);
            } else if (t instanceof InvalidKeySpecException) {
                ToastUtils.longToast(this, R.string.tips_error_public_key);
            } else {
                ToastUtils.longToast(this, t.getMessage());
            }
        } catch (Throwable throwable) {
            // Failures while logging or toasting are swallowed, so this method does not throw to
            // its caller.
            throwable.printStackTrace();
        }
    }

}
