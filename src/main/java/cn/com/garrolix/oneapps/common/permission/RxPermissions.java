/*
 * Checks runtime permissions and, when some are missing and the context is a ComponentActivity,
 * asks the user for just the missing ones through RTActivityResult. It then emits one Boolean and
 * completes. The check runs inside Observable.create, so it is repeated on each subscription, and
 * each subscription can launch its own prompt.
 */
package cn.com.garrolix.oneapps.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import cn.com.garrolix.oneapps.common.widget.activityresult.RTActivityResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;

/**
 * 运行时权限申请：request 发出 true（全部已授予）或 false，只发一次。需在主线程订阅。
 */
public class RxPermissions {
    /**
     * Shared by all instances, so prompts from any instance get distinct registry keys such as
     * rx_permissions#1 and rx_permissions#2.
     */
    private static final AtomicInteger sRequestSeq = new AtomicInteger();
    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    public static RxPermissions withContext(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // 已全部授予，或无法向用户申请（非 Activity）时直接给出结果
            if (missing.isEmpty() || !(mContext instanceof ComponentActivity)) {
                emitter.onNext(missing.isEmpty());
                emitter.onComplete();
                return;
            }
            RTActivityResult.launch(mContext, "rx_permissions#" + sRequestSeq.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(), missing.toArray(new String[0]), result -> {
                        // An empty result map counts as denied; otherwise every requested
                        // permission must be true, so {CAMERA=true, RECORD_AUDIO=false} emits
                        // false.
                        emitter.onNext(!result.isEmpty() && !result.containsValue(false));
                        emitter.onComplete();
                    });
        });
    }
}
