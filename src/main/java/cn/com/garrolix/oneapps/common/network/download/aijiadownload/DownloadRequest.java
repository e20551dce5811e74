/*
 * Immutable description of one download, assembled through the nested builder and read field by
 * field by DownloadManager on its pool threads. Builder values left unset stay at their defaults:
 * null url, path and callback, zero retries and zero interval.
 */
package cn.com.garrolix.oneapps.common.network.download.aijiadownload;

import java.util.concurrent.TimeUnit;

/**
 * 一个下载任务：地址、保存位置（相对于应用 files 目录）、重试次数与间隔、结束回调
 */
public class DownloadRequest {
    /**
     * Package-private and final, so only this package reads these fields and they cannot change
     * after build.
     */
    final String url;
    final String relativeFilepath;
    final int retryTime;
    final long retryIntervalMillis;
    final CompleteCallback completeCallback;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        relativeFilepath = builder.relativeFilepath;
        retryTime = builder.retryTime;
        retryIntervalMillis = builder.retryIntervalMillis;
        completeCallback = builder.completeCallback;
    }

    public static class Builder {
        private String url;
        private String relativeFilepath;
        private int retryTime;
        private long retryIntervalMillis;
        private CompleteCallback completeCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder completeCallback(CompleteCallback completeCallback) {
            this.completeCallback = completeCallback;
            return this;
        }

        /**
         * 失败后再试的次数
         */
        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        /**
         * Stores milliseconds; for example, retryInterval(3, SECONDS) stores 3000, so the manager
         * can sleep without tracking a unit.
         */
        public Builder retryInterval(long interval, TimeUnit unit) {
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder relativeFilepath(String relativeFilepath) {
            this.relativeFilepath = relativeFilepath;
            return this;
        }

        /**
         * Builds without checking any field, so a null url or path is passed to the manager as is.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
