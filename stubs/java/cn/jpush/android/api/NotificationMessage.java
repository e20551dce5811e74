// Stand-in for the JPush SDK's cn.jpush.android.api.NotificationMessage: a notification shown or opened.
package cn.jpush.android.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    public String notificationContent;
    /** the notification's extras as a JSON object string */
    public String notificationExtras;
}
