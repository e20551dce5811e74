/*
 * File helpers for the capture screens. They read the output target from the launching Intent,
 * pick the app-specific Movies or Pictures folder, build MediaStore ContentValues for a new image
 * or video, copy a stream, and delete a result given as a path or a content Uri.
 */
package cn.com.garrolix.oneapps.corelib.video.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.luck.lib.camerax.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 录像/拍照界面的文件工具
 */
public class RtCameraUtils {

    /**
     * 启动 Intent 中 EXTRA_OUTPUT 的路径（file 为文件路径，其余为 Uri 字符串）
     */
    public static String getOutputPath(Intent intent) {
        Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null) {
            return null;
        }
        // A file Uri yields a plain path, while content and other schemes keep the full Uri
        // string, matching the two forms deleteFile accepts.
        return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * 应用自己的存放目录：2 为视频（Movies），其余为图片（Pictures）
     */
    public static File getRootDirFile(Context context, int cameraCase) {
        File dir = context.getExternalFilesDir(cameraCase == 2 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // When there is no external storage, a Movies or Pictures subfolder of the internal files
        // dir is used instead.
        return dir != null ? dir : new File(context.getFilesDir(), cameraCase == 2 ? "Movies" : "Pictures");
    }

    public static ContentValues buildImageContentValues(String displayName, String mimeType) {
        return buildContentValues(displayName, mimeType, "IMG_", Environment.DIRECTORY_PICTURES);
    }

    public static ContentValues buildVideoContentValues(String displayName, String mimeType) {
        return buildContentValues(displayName, mimeType, "VID_", Environment.DIRECTORY_MOVIES);
    }

    private static ContentValues buildContentValues(String displayName, String mimeType, String prefix, String dir) {
        ContentValues values = new ContentValues();
        // An empty name is replaced by one generated from the IMG_ or VID_ prefix through
        // DateUtils.getCreateFileName.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, TextUtils.isEmpty(displayName) ? DateUtils.getCreateFileName(prefix) : displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        // RELATIVE_PATH exists only from Android 10 (API 29), so it is added only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        }
        return values;
    }

    /**
     * 拷贝后关闭两个流，成功返回 true
     */
    public static boolean writeFileFromIS(InputStream is, OutputStream os) {
        if (is == null || os == null) {
            return false;
        }
        // Both streams are closed by try-with-resources even on failure, so callers must not reuse
        // them afterwards.
        try (InputStream in = is; OutputStream out = os) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件路径或 content Uri 所指的文件
     */
    public static void deleteFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (path.startsWith("content://")) {
            context.getContentResolver().delete(Uri.parse(path), null, null);
        } else {
            new File(path).delete();
        }
    }
}
