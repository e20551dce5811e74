/*
 * Returns the display width and height in pixels from the Application's resources DisplayMetrics,
 * read again on each call.
 */
package cn.com.garrolix.oneapps.common.util;

import android.util.DisplayMetrics;

/**
 * 屏幕尺寸（像素）
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        DisplayMetrics dm = Utils.getApp().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = Utils.getApp().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
