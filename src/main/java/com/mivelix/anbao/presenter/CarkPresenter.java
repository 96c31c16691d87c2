/*
 * Fetches today's check points and submits a check-in, both asynchronously through the shared API
 * service. The list request reuses AddressPresenter.RowsCallback, so it follows the same code-200
 * and "data.rows" rules; the check-in parses a single object instead. Each reply ends in one
 * onSuccess or onFailed call, which is skipped when the view is null.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CarkDayBean;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 考勤打卡: today's check points and the check-in itself.
 */
public class CarkPresenter {

    /**
     * 当天打卡点. On code 200 the view gets the List<CarkDayBean> of "data.rows"; otherwise the
     * server's "message".
     */
    public void toDayfrequency(Map<String, String> map, final BaseView view) {
        // Passing CarkDayBean.class makes the shared callback build each row as a CarkDayBean.
        HttpService.getApiService().toDayfrequency(map).enqueue(new AddressPresenter.RowsCallback(view, CarkDayBean.class));
    }

    /**
     * 打卡. On code 200 "data" is the updated check point, given to the view as a CarkDayBean.
     */
    public void frequencyCheck(Map<String, String> map, final BaseView view) {
        HttpService.getApiService().frequencyCheck(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    if (view != null)
                        view.onFailed("请求失败");
                    return;
                }
                try {
                    // The body is read once and decoded with the platform default charset.
                    JSONObject json = new JSONObject(new String(response.body().bytes()));
                    if (json.getInt("code") == 200) {
                        // "data" is taken as text and handed to Gson; for an object, getString
                        // yields its JSON form. A missing "data" throws JSONException and ends in
                        // onFailed.
                        CarkDayBean bean = new Gson().fromJson(json.getString("data"), CarkDayBean.class);
                        if (view != null)
                            view.onSuccess(bean);
                    } else {
                        if (view != null)
                            view.onFailed(json.getString("message"));
                    }
                } catch (IOException | JSONException e) {
                    // Here the view gets the exception text, not a server message.
                    e.printStackTrace();
                    if (view != null)
                        view.onFailed(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (view != null)
                    view.onFailed(t.toString());
            }
        });
    }
}
