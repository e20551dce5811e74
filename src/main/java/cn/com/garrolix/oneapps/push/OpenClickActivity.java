/*
 * Activity opened when a notification is tapped. It shows an empty TextView, reads the push
 * payload from the intent's data URI or else its JMessageExtra extra, forwards it to
 * SplashActivity and then finishes. If the payload parses as a non-empty JSON object, its n_extras
 * field is also packed into a Bundle together with the notification action.
 */
package cn.com.garrolix.oneapps.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.com.garrolix.oneapps.app.Constants;
import cn.com.garrolix.oneapps.common.base.BaseHeadActivity;
import cn.com.garrolix.oneapps.ui.SplashActivity;

import org.json.JSONObject;

public class OpenClickActivity extends BaseHeadActivity {

    private static final String TAG = "OpenClickActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "---onCreate----->");
        super.onCreate(savedInstanceState);
        setContentView(new TextView(this));
        disableSwitchActivityAnimation();
        handleOpenClick();
    }

    /**
     * 处理点击事件
     */
    private void handleOpenClick() {
        Log.d(TAG, "用户点击打开了通知");
        // 获取点击通知栏的intent 在此intent里面取出附加字段的message
        String data = null;
        // The data URI takes priority, and the extra is read only when the URI is absent or empty.
        if (getIntent().getData() != null) {
            data = getIntent().getData().toString();
        }
        if (TextUtils.isEmpty(data) && getIntent().getExtras() != null) {
            data = getIntent().getExtras().getString("JMessageExtra");
        }
        Log.d(TAG, "通知消息数据：" + data);

        Intent intent = new Intent(this, SplashActivity.class);
        Bundle bundle = new Bundle();
        try {
            // A null or non-JSON payload throws here. The catch still lets SplashActivity start,
            // just without the bundle.
            JSONObject json = new JSONObject(data);
            if (json.length() > 0) {
                String nExtras = json.getString("n_extras");
                bundle.putString(Constants.KEY_RT_INTENT_ACTION, Constants.ACTION_DIRECT_TO_NOTIFICATION);
                bundle.putString(Constants.KEY_NOTIFICATION_MESSAGE, nExtras);
                intent.putExtra(Constants.EXTRA_BUNDLE, bundle);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The raw payload is forwarded in every case, even when parsing failed.
        intent.putExtra("JMessageExtra", data);
        startActivity(intent);
        finish();
    }

}
