/*
 * DownloadManager calls this once per request, whether the download succeeded, used up its retries
 * or was interrupted.
 */
package cn.com.garrolix.oneapps.common.network.download.aijiadownload;

/**
 * 一个下载任务结束（成功或重试用尽）时回调，在下载线程上
 */
public interface CompleteCallback {
    void onComplete();
}
