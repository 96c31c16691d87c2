/*
 * Saves a case through the pfCase endpoint and reports the result to a BaseView that may be null.
 */
package com.mivelix.anbao.presenter;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PfPresenter {
    public void pfCase(Map<String, Object> map, BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().pfCase(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String body = new String(response.body().bytes());
                    int code = new JSONObject(body).getInt("code");
                    if (code == 200) {
                        // On code 200 the view receives the fixed text meaning "saved
                        // successfully", not any reply data.
                        if (view != null) view.onSuccess("保存成功");
                    } else {
                        // Otherwise the server message is reported; if message is missing,
                        // getString throws and the catch sends the exception text.
                        if (view != null) view.onFailed(new JSONObject(body).getString("message"));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (view != null) view.onFailed(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures pass the Throwable's toString.
                if (view != null) view.onFailed(t.toString());
            }
        });
    }
}
