/*
 * Posts a case alarm and reports only whether it worked: the view receives an empty string on
 * success and on every failure path, so it cannot tell a server rejection from a network or parse
 * error.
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

public class MainPresenter {
    /**
     * The map goes to caseAlarm unchanged; only code 200 counts as success.
     */
    public void caseAlarm(Map<String, String> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().caseAlarm(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        if (view != null) view.onSuccess("");
                    } else if (view != null) {
                        view.onFailed("");
                    }
                } catch (IOException | JSONException e) {
                    // Read and parse errors are printed before the empty failure is reported.
                    e.printStackTrace();
                    if (view != null) view.onFailed("");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (view != null) view.onFailed("");
            }
        });
    }
}
