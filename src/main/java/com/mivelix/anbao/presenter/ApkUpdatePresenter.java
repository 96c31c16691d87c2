/*
 * Fetches the latest app version, over HTTPS or plain HTTP as the caller picks, and passes the raw
 * response text to the view without looking at its code or data. Unlike the other presenters, this
 * one has no null check, so view must not be null here.
 */
package com.mivelix.anbao.presenter;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 获取最新版本. The whole response body goes to the view, which reads code and data itself.
 */
public class ApkUpdatePresenter {

    public void getLastVersion(boolean isHttps, final BaseView<String> view) {
        // No request parameters are sent; the empty map only fills the API method's argument.
        HttpService.getApiService(isHttps).getLastVersion(new HashMap<>()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    // An empty string is the only failure text for a missing body; other failures
                    // give an exception's toString.
                    view.onFailed("");
                    return;
                }
                try {
                    view.onSuccess(new String(response.body().bytes()));
                } catch (IOException e) {
                    e.printStackTrace();
                    view.onFailed(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                view.onFailed(t.toString());
            }
        });
    }
}
