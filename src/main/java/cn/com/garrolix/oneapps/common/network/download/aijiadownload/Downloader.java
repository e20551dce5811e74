/*
 * DownloadManager calls this on each attempt, and any exception thrown counts as a failed attempt.
 */
package cn.com.garrolix.oneapps.common.network.download.aijiadownload;

import java.io.File;
import java.io.IOException;

/**
 * 把一个地址的内容下载到文件
 */
public interface Downloader {
    void download(String url, File target) throws IOException;
}
