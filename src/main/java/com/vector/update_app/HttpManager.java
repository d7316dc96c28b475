/*
 * Network interface that UpdateAppManager uses for the version check and for the package download.
 * Implementations report their results asynchronously through Callback or FileCallback.
 */
package com.vector.update_app;

import java.io.File;
import java.util.Map;

/**
 * 检查更新用的网络接口，回调在主线程
 */
public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /**
     * 下载文件到 path 目录下的 fileName
     */
    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        /**
         * progress is the fraction from 0 to 1 of total bytes, and UpdateAppManager multiplies it
         * by 100 for display.
         */
        void onProgress(float progress, long total);

        void onResponse(File file);

        void onError(String error);
    }
}
