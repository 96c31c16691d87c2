/*
 * Callback pair that delivers either a typed result or a failure message string.
 */
package com.mivelix.anbao.http.callback;

/**
 *描述  数据处理统一回调接口
 **/
public interface BaseView<T> {
    void onSuccess(T t);

    void onFailed(String failString);
}
