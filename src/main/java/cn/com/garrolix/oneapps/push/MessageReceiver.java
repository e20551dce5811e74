/*
 * Handles JPush broadcast callbacks. Custom messages are only logged. A successful alias operation
 * records in UserPreferences whether an alias is set. An arriving notification plays a sound named
 * in its extras, and opening a notification stops that sound and routes the user to the
 * notification screen. The RtNotificationSound is kept in a static field so that a later callback
 * can release the one started on arrival. Opening either starts MainActivity directly or
 * relaunches the app through its launcher intent, depending on whether RunningObj.environment is
 * set.
 */
package cn.com.garrolix.oneapps.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.oneapps.app.Constants;
import cn.com.garrolix.oneapps.common.network.model.RunningObj;
import cn.com.garrolix.oneapps.common.sharedpreferences.UserPreferences;
import cn.com.garrolix.oneapps.common.util.StringUtils;
import cn.com.garrolix.oneapps.push.customize.RtNotificationSound;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONObject;

public class MessageReceiver extends JPushMessageReceiver {

    private final String TAG = "MessageReceiver";

    /**
     * At most one sound is tracked, and only playSound and releaseSound write this field.
     */
    private static RtNotificationSound mRtNotificationSound;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        if (customMessage != null) {
            Log.d(TAG, "---onMessage--->" + customMessage.toString());
        }
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        //根据错误码来判断
        int errorCode = jPushMessage.getErrorCode();
        // A non-zero error code leaves the stored registration flag unchanged. With code 0, an
        // empty alias is still stored as not registered.
        if (errorCode == 0) {
            String alias = jPushMessage.getAlias();
            boolean isSuccessful = false;
            if (!StringUtils.isNullOrEmpty(alias)) {
                isSuccessful = true;
            }
            UserPreferences.setPushRegistered(context, isSuccessful);
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage);
        Log.i(TAG, "---onNotifyMessageArrived---->" + notificationMessage.notificationContent);
        playSound(context, notificationMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {

        Log.w(TAG, "---onNotifyMessageOpened---->" + notificationMessage.notificationExtras);
        // Any sound started when the notification arrived is stopped before navigating.
        releaseSound();

        openNotificationInHome(context, notificationMessage);
    }


    private void openNotificationInHome(Context context, NotificationMessage notificationMessage) {
        // When RunningObj.environment is set, MainActivity is brought forward directly. When it is
        // null, the app is started from its launcher entry, with the same action and extras
        // wrapped in a Bundle.
        if (RunningObj.environment != null) {
            Intent home = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's Context is not an Activity. CLEAR_TOP
            // removes activities stacked above an existing MainActivity.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.putExtra(Constants.KEY_RT_INTENT_ACTION, Constants.ACTION_DIRECT_TO_NOTIFICATION);
            home.putExtra(Constants.KEY_NOTIFICATION_MESSAGE, notificationMessage.notificationExtras);
            context.startActivity(home);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.KEY_RT_INTENT_ACTION, Constants.ACTION_DIRECT_TO_NOTIFICATION);
            bundle.putString(Constants.KEY_NOTIFICATION_MESSAGE, notificationMessage.notificationExtras);
            reboot(context, bundle);
        }
    }

    private void openNotificationInNewPage(Context context, NotificationMessage notificationMessage) {
    }

    private void reboot(Context context, Bundle bundle) {
        // 重新创建 Activity
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action and extras travel nested under EXTRA_BUNDLE here rather than as top-level
        // extras, unlike the direct MainActivity path.
        intent.putExtra(Constants.EXTRA_BUNDLE, bundle);
        context.startActivity(intent);
    }

    private void playSound(Context context, NotificationMessage notificationMessage) {
        // Nothing plays without extras.
        if (notificationMessage == null || TextUtils.isEmpty(notificationMessage.notificationExtras)) {
            return;
        }

        Log.d(TAG, "--playSound--extras--->" + notificationMessage.notificationExtras);
        try {
            JSONObject json = new JSONObject(notificationMessage.notificationExtras);
            // An empty JSON object plays nothing and leaves any current sound running. A non-empty
            // object without a "sound" key makes getString throw, and the catch below releases the
            // current sound.
            if (json.length() > 0) {
                String sound = json.getString("sound");
                // The previous player is released before the new one is created, so only one sound
                // plays at a time.
                releaseSound();
                // Held statically, as each broadcast gets a new receiver, until the notification
                // is opened or the next sound replaces it.
                mRtNotificationSound = new RtNotificationSound(context);
                mRtNotificationSound.start(sound);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A failure to parse or start playback also clears the static field, so no
            // half-started player stays referenced.
            releaseSound();
        }
    }

    private void releaseSound() {
        // A second call finds the field null and does nothing, so both the arrival and the open
        // paths can call this freely.
        if (mRtNotificationSound != null) {
            mRtNotificationSound.releaseMediaPlayer();
            mRtNotificationSound = null;
        }
    }
}
