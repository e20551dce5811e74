// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface (not served on Maven Central).
// Keeps the SDK's state in the process; an alias operation is answered like the push service does:
// a JPushMessage broadcast to the app's JPushMessageReceiver declared in the manifest.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    /** error code of an operation made before init */
    static final int ERROR_NOT_INIT = 6001;

    private static boolean sDebug;
    private static Context sAppContext;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
        if (sDebug) Log.d("JPush", "init " + sAppContext.getPackageName());
    }

    public static void setAlias(Context context, int sequence, String alias) {
        sendAliasResult(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        sendAliasResult(context, sequence, null);
    }

    private static void sendAliasResult(Context context, int sequence, String alias) {
        Context app = context.getApplicationContext();
        JPushMessage message = new JPushMessage();
        message.sequence = sequence;
        message.alias = alias;
        message.errorCode = app == sAppContext ? 0 : ERROR_NOT_INIT;
        Intent intent = new Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_ALIAS)
                .putExtra(JPushMessageReceiver.EXTRA_MESSAGE, message);
        app.sendBroadcast(intent);
    }
}
