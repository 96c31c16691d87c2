/*
 * Sends the organisation and user queries through the shared API service and hands each
 * asynchronous reply to one callback, RowsCallback, which turns the JSON reply into a list of
 * beans for the view. The callback carries the target bean class, so the same parsing serves
 * different row types. Every outcome ends in exactly one onSuccess or onFailed call: a missing
 * body, a non-200 code, an I/O or JSON error, or a transport failure. A null view drops the
 * result.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.JGXX_XFJG;
import com.mivelix.anbao.model.UserInfo;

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

/**
 * Address book requests: organisations and users. On code 200 the view gets the rows of
 * "data.rows"; otherwise the server's "message".
 */
public class AddressPresenter {

    /**
     * 机构查询. The view gets a List<JGXX_XFJG>.
     */
    public void readOrg(Map<String, String> map, final BaseView view) {
        // The request runs asynchronously, so readOrg returns at once and the view hears back
        // later on Retrofit's callback thread.
        HttpService.getApiService().readOrg(map).enqueue(new RowsCallback(view, JGXX_XFJG.class));
    }

    /**
     * 人员查询. The view gets a List<UserInfo>.
     */
    public void readUser(Map<String, String> map, final BaseView view) {
        HttpService.getApiService().readUser(map).enqueue(new RowsCallback(view, UserInfo.class));
    }

    /**
     * Parses "data.rows" into a list of the given bean class (CarkPresenter uses it too).
     */
    static class RowsCallback implements Callback<ResponseBody> {
        /**
         * May be null; every delivery checks it first.
         */
        private final BaseView view;
        private final Class<?> beanClass;

        RowsCallback(BaseView view, Class<?> beanClass) {
            this.view = view;
            this.beanClass = beanClass;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // A null body covers non-2xx HTTP answers as well as empty ones, so those never reach
            // the JSON parsing.
            if (response.body() == null) {
                if (view != null)
                    view.onFailed("请求失败");
                return;
            }
            try {
                // bytes() reads the whole body in one go, so it is read only here; the text uses
                // the platform default charset.
                String responseBody = new String(response.body().bytes());
                JSONObject json = new JSONObject(responseBody);
                if (json.getInt("code") == 200) {
                    JSONArray array = json.getJSONObject("data").getJSONArray("rows");
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Each row is taken back as JSON text and parsed by Gson into beanClass.
                        // An empty "rows" array gives an empty list, which still goes to
                        // onSuccess.
                        list.add(new Gson().fromJson(array.getString(i), beanClass));
                    }
                    if (view != null)
                        view.onSuccess(list);
                } else {
                    if (view != null)
                        view.onFailed(json.getString("message"));
                }
            } catch (IOException | JSONException e) {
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
    }
}
