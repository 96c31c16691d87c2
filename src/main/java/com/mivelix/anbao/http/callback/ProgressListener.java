/*
 * Callbacks for a download's start, integer progress, finished path and error.
 */
package com.mivelix.anbao.http.callback;

/**
 *描述  下载进度回调接口
 **/
public interface ProgressListener {
    void onStart();

    void onProgress(int progress);

    void onFinish(String path);

    void onError(String error);
}
