/*
 * Pairs a local file with the file name sent for it in a multipart upload.
 */
package cn.com.garrolix.oneapps.common.network.upload;

import java.io.File;

/**
 * 待上传的一个文件
 */
public class UploadItem {
    public String fileName;
    public File file;

    public UploadItem(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
    }
}
