package cn.com.garrolix.oneapps.jsbridge;

/**
 * uploadImage：localId（appimg://）对应的图片上传，返回 serverId
 */
public class UploadImageHandler extends UploadFileHandler {
}
