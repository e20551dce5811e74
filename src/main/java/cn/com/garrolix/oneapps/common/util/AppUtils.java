/*
 * Reads facts about the running app from PackageManager: its label, package name, version name and
 * application meta-data. The overloads without a Context use the Application from Utils.getApp().
 */
package cn.com.garrolix.oneapps.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 应用信息：名称、版本、包名、清单 meta-data
 */
public class AppUtils {

    public static String getAppName() {
        Context app = Utils.getApp();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    public static String getAppPackageName() {
        return Utils.getApp().getPackageName();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName() {
        return getAppVersionName(Utils.getApp());
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives an empty string rather than null.
            return "";
        }
    }

    /**
     * 读取清单中 application 的 meta-data，不存在时返回 null
     */
    public static String getMetadataValue(Context context, String name) {
        try {
            // GET_META_DATA is required; without it info.metaData is not filled in.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // Any value type is turned into text, so an integer meta-data entry of 3 comes back as
            // "3". A missing key, or no meta-data at all, gives null.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetadataValue(String name) {
        return getMetadataValue(Utils.getApp(), name);
    }
}
