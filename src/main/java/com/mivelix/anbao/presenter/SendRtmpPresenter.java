/*
 * Makes one asynchronous call through HttpService and reports to an optional BaseView: an empty
 * string on code 200, the server's message for other codes. Local failures pass the exception's
 * toString text, so the view sees the exception type and detail.
 */
package com.mivelix.anbao.presenter;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the live stream's group id to the sendRtmp endpoint.
 */
public class SendRtmpPresenter {
    /**
     * Returns at once; the outcome arrives later through the Retrofit callback.
     */
    public void setSendRtmp(String groupId, BaseView baseView) {
        // A null group id is sent as "1".
        if (groupId == null) {
            groupId = "1";
        }
        Call<ResponseBody> call = HttpService.getApiService().setSendRtmp(groupId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String returnData = new String(response.body().bytes());
                    JSONObject json = new JSONObject(returnData);
                    if (json.getInt("code") == 200) {
                        if (baseView != null) {
                            // Success carries no payload, and any data in the body is ignored.
                            baseView.onSuccess("");
                        }
                    } else {
                        String msg = new JSONObject(returnData).getString("message");
                        if (baseView != null) {
                            baseView.onFailed(msg);
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        // Unlike the photo requests, the exception text itself is shown to the
                        // view.
                        baseView.onFailed(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (baseView != null) {
                    // Network failures are reported in the same way, with the Throwable's text.
                    baseView.onFailed(t.toString());
                }
            }
        });
    }
}
