/*
 * Local file helpers: existence checks, recursive delete and size, copying from a path or Uri into
 * a file through one shared stream copy, and mapping a media Uri to its DATA path. Uri copies and
 * path lookups go through the ContentResolver of the Application from Utils.getApp().
 */
package cn.com.garrolix.oneapps.common.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 文件操作工具
 */
public class FileUtils {

    public static boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    public static boolean delete(String filePath) {
        return filePath != null && delete(new File(filePath));
    }

    /**
     * 删除文件或目录（含子文件），不存在时视为成功
     */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return true;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. Child
        // results are ignored, so a failure shows up only as the final delete returning false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * 文件或目录（递归）的字节数，不存在时返回 -1
     */
    public static long getLength(File file) {
        if (file == null || !file.exists()) {
            return -1;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long length = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child that vanishes between listing and measuring returns -1 and is counted as
                // 0, so a folder holding a 100-byte and a 200-byte file totals 300.
                length += Math.max(getLength(child), 0);
            }
        }
        return length;
    }

    public static boolean copy(String srcPath, String destPath) {
        try {
            return copy(new FileInputStream(srcPath), new File(destPath));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 从 content、file 或 http(s) 地址复制到目标文件
     */
    public static boolean copy(Uri uri, File dest) {
        try {
            String scheme = uri.getScheme();
            // Only http and https are fetched with URL.openStream; any other scheme, including
            // content and file, goes to the ContentResolver.
            InputStream is = "http".equals(scheme) || "https".equals(scheme)
                    ? new URL(uri.toString()).openStream()
                    : Utils.getApp().getContentResolver().openInputStream(uri);
            return is != null && copy(is, dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes ownership of the given stream: try-with-resources closes it and the output whether the
     * copy succeeds or throws, and the 8 KB buffer is copied until read returns -1.
     */
    private static boolean copy(InputStream is, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if it fails, FileOutputStream throws and the
            // public caller returns false.
            parent.mkdirs();
        }
        try (InputStream in = is; OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        }
    }

    /**
     * 媒体库 content uri 对应的本地路径，查不到时返回 null
     */
    public static String getRealPathFromURI(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = Utils.getApp().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
