/*
 * Writes a whole string to a path as UTF-8, replacing any existing content and creating missing
 * parent directories first. Failures are reported as false instead of being thrown.
 */
package cn.com.garrolix.oneapps.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写
 */
public class FileIOUtils {

    /**
     * 以 UTF-8 写入字符串（覆盖），必要时创建父目录
     *
     * @return true 写入成功
     */
    public static boolean writeFileFromString(String filePath, String content) {
        if (filePath == null || content == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        // A parent directory that cannot be created stops the write before any stream is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
