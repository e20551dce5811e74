package cn.com.garrolix.oneapps.jsbridge;

/**
 * uploadVoice：localId（appvoice://）对应的录音上传，返回 serverId
 */
public class UploadVoiceHandler extends UploadFileHandler {
}
