/*
 * Loads a page of news items and gives the view a List<NewInfo>, each carrying the server's
 * data.count value.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.NewInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewPresenter {

    /**
     * view is used without a null check and must not be null; a response with no body produces no
     * callback at all.
     */
    public void readNews(Map<String, String> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readNews(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseBody = new String(response.body().bytes());
                        // code is read as a string; Android's org.json turns a numeric 200 into
                        // "200", so the comparison works whether the server sends a number or a
                        // string.
                        String code = new JSONObject(responseBody).getString("code");
                        if (code.equals("200")) {
                            JSONArray array = new JSONObject(responseBody).getJSONObject("data").getJSONArray("rows");
                            // With five rows and count 42, all five NewInfo objects get 42; empty
                            // rows give an empty list.
                            int count = new JSONObject(responseBody).getJSONObject("data").getInt("count");
                            List<NewInfo> newInfos = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                NewInfo info = new Gson().fromJson(array.getString(i), NewInfo.class);
                                info.setCount(count);
                                newInfos.add(info);
                            }
                            view.onSuccess(newInfos);
                        } else {
                            // Non-200 codes, read or parse errors and transport failures all
                            // report an empty message.
                            view.onFailed("");
                        }
                    } catch (IOException | JSONException e) {
                        view.onFailed("");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                view.onFailed("");
            }
        });
    }
}
