/*
 * Serializable record of one uploaded file: its server id, name and address.
 */
package cn.com.garrolix.oneapps.common.network.upload;

import java.io.Serializable;

/**
 * 上传后服务器保存的文件
 */
public class UploadMobileOneFileResponse implements Serializable {
    public String id;
    public String fileName;
    public String url;
}
