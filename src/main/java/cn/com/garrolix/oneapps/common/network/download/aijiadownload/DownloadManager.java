/*
 * Runs download requests on a fixed thread pool. Each task tries its Downloader up to retryTime +
 * 1 times and pauses before every retry. It then decrements the pending count and calls the
 * request's callback. add creates the pool lazily and recreates it after release, and both methods
 * synchronize on the manager. Targets resolve under the context's files directory.
 */
package cn.com.garrolix.oneapps.common.network.download.aijiadownload;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多线程下载：任务在线程池中执行，失败按请求的次数与间隔重试，结束后回调
 */
public class DownloadManager {
    private final Context context;
    private final Downloader downloader;
    private final Logger logger;
    private final int threadPoolSize;
    private ExecutorService executor;
    /**
     * Shared across pool threads; add increments it before queuing and run decrements it, so it
     * counts both queued and running tasks.
     */
    private final AtomicInteger taskSize = new AtomicInteger();

    public interface Logger {
        void log(String message);
    }

    private DownloadManager(Builder builder) {
        context = builder.context;
        downloader = builder.downloader;
        logger = builder.logger != null ? builder.logger : message -> { };
        // Sizes of zero or below are raised to one, because newFixedThreadPool rejects a size
        // below one.
        threadPoolSize = Math.max(1, builder.threadPoolSize);
    }

    /**
     * 未结束的任务数
     */
    public int getTaskSize() {
        return taskSize.get();
    }

    /**
     * 已 release 时重新建线程池（前面的任务可能在后面的任务加入前就结束并 release 了）
     */
    public synchronized void add(DownloadRequest request) {
        // A shut-down pool rejects new tasks, so a fresh pool is built here, while tasks already
        // in the old pool keep running.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
        }
        taskSize.incrementAndGet();
        executor.execute(() -> run(request));
    }

    /**
     * 不再接收任务，线程池在已有任务结束后退出
     */
    public synchronized void release() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    private void run(DownloadRequest request) {
        File target = new File(context.getFilesDir(), request.relativeFilepath);
        // With retryTime 2, attempts 0, 1 and 2 run, so the download is tried at most three times.
        // A negative retryTime runs no attempt at all.
        for (int attempt = 0; attempt <= request.retryTime; attempt++) {
            try {
                if (attempt > 0) {
                    Thread.sleep(request.retryIntervalMillis);
                }
                downloader.download(request.url, target);
                logger.log("downloaded " + request.url + " -> " + target);
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logger.log("download failed (" + (attempt + 1) + "): " + request.url + ", " + e);
            }
        }
        // Reached after success, exhausted retries or interruption alike, so getTaskSize has
        // already dropped by the time the callback fires.
        taskSize.decrementAndGet();
        if (request.completeCallback != null) {
            request.completeCallback.onComplete();
        }
    }

    public static class Builder {
        private Context context;
        private Downloader downloader;
        private int threadPoolSize = 1;
        private Logger logger;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
