/*
 * Builds the app's working directories under getFilesDir(), getCacheDir() or the external files
 * dir, returning either a File or an absolute-path String depending on the method. getTempDir
 * picks the online or offline temp folder from AppSP.isOfflineMode(), so its answer can change
 * between calls. These methods do not create the subfolders they name; callers create them before
 * writing.
 */
package cn.com.garrolix.oneapps.common.util;

import android.content.Context;

import java.io.File;

import cn.com.garrolix.oneapps.common.sharedpreferences.AppSP;

/**
 * 应用使用的目录，均位于应用私有的 files / cache 目录下
 */
public class PathUtils {

    /**
     * 推送提示音目录，相对于 Context.getFilesDir()，以 / 结尾
     */
    private static final String JPUSH_SOUND_RELATIVE_DIR = "jpush/sound/";

    public static String combine(String parent, String child) {
        // new File joins the parts with one separator, so combine("a/", "b") and combine("a", "b")
        // both give a/b.
        return new File(parent, child).getPath();
    }

    /**
     * 缓存目录
     */
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * 在线模式的临时文件目录
     */
    public static File getDefaultTempDir(Context context) {
        return new File(context.getFilesDir(), "temp");
    }

    /**
     * 离线模式的临时文件目录（离线数据同步前保留）
     */
    public static File getOfflineTempDir(Context context) {
        return new File(context.getFilesDir(), "offline/temp");
    }

    /**
     * 当前模式（在线/离线）的临时文件目录
     */
    public static File getTempDir(Context context) {
        return AppSP.isOfflineMode() ? getOfflineTempDir(context) : getDefaultTempDir(context);
    }

    public static String getTempDirAbsolutePath(Context context) {
        return getTempDir(context).getAbsolutePath();
    }

    /**
     * 离线 H5 包解压目录
     */
    public static String getOfflineH5Dir(Context context) {
        return new File(context.getFilesDir(), "offline/h5").getAbsolutePath();
    }

    /**
     * 离线 H5 包下载目录
     */
    public static File getOfflineDownloadDir(Context context) {
        return new File(context.getFilesDir(), "offline/download");
    }

    /**
     * 客户中心 H5 包解压目录
     */
    public static String getCrmH5Dir(Context context) {
        return new File(context.getFilesDir(), "crm/h5").getAbsolutePath();
    }

    /**
     * 客户中心在线下载目录
     */
    public static File getCrmOnlineDownloadDir(Context context) {
        return new File(context.getFilesDir(), "crm/download");
    }

    /**
     * 应用外部私有目录下的文件目录
     */
    public static File getGarrolixExternalFile() {
        Context app = Utils.getApp();
        File external = app.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files dir is used instead.
        return new File(external != null ? external : app.getFilesDir(), "garrolix");
    }

    /**
     * The value is relative and ends with /, so a caller prefixes getFilesDir() and can append a
     * file name directly.
     */
    public static String getJPushSoundRelativeDir() {
        return JPUSH_SOUND_RELATIVE_DIR;
    }
}
