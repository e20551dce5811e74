package cn.com.garrolix.oneapps.common.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * 主线程 Handler，弱引用持有回调，避免 Activity 泄漏
 */
public class WeakReferenceHandler extends Handler {

    private final WeakReference<Handler.Callback> mCallback;

    public WeakReferenceHandler(Handler.Callback callback) {
        super(Looper.getMainLooper());
        mCallback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        Handler.Callback callback = mCallback.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
