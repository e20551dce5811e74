/*
 * Starts an activity-result contract without registering it in onCreate. launch registers a
 * one-off callback under a caller-supplied key, launches it, and unregisters when the result
 * arrives. When the caller has no ComponentActivity, the activity last tracked by the lifecycle
 * callbacks is used, so register(Application) must run before such launches.
 */
package cn.com.garrolix.oneapps.common.widget.activityresult;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Activity result 辅助：register 后跟踪当前显示的 Activity（结果由它的 ActivityResultRegistry 接收）
 */
public class RTActivityResult {
    /**
     * Set on create and resume, and cleared only when that same activity is destroyed; the weak
     * reference lets a finished activity be garbage-collected.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    /**
     * 在 context（非 Activity 时为当前 Activity）的 ActivityResultRegistry 上启动一次，结果回调后即注销
     */
    public static <I, O> void launch(Context context, String key, ActivityResultContract<I, O> contract, I input,
                                     ActivityResultCallback<O> callback) {
        ComponentActivity activity = (ComponentActivity) (context instanceof ComponentActivity ? context : sCurrentActivity.get());
        // The holder lets the result callback reach the launcher, which register returns only
        // after the lambda has been built.
        AtomicReference<ActivityResultLauncher<I>> launcher = new AtomicReference<>();
        // This register overload takes no lifecycle owner, so nothing unregisters it
        // automatically; the callback unregisters first and then forwards the result.
        launcher.set(activity.getActivityResultRegistry().register(key, contract, result -> {
            launcher.get().unregister();
            callback.onActivityResult(result);
        }));
        launcher.get().launch(input);
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Example: A resumes, then B is created and later destroyed; the field becomes
                // null and stays null until A's onActivityResumed runs again.
                if (sCurrentActivity.get() == activity) {
                    sCurrentActivity = new WeakReference<>(null);
                }
            }
        });
    }
}
