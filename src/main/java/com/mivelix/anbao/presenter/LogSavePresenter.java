/*
 * Uploads one stored crash record as form fields. Only after the server answers code 200 does it
 * clear the record from preferences. A missing body, another code, an unreadable reply or a
 * transport error all leave the record in place and report nothing, since no view is involved.
 */
package com.mivelix.anbao.presenter;

import android.content.Context;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.model.BeanError;
import com.mivelix.anbao.preferences.PreferencesManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogSavePresenter {
    /**
     * Uploads a saved crash record. Once the server accepts it (code 200) the record is removed
     * from the "errorinfo" preferences, so it is sent only once; otherwise it is kept for the next
     * start.
     */
    public void setLogSave(Context context, BeanError error) {
        // Each getter value goes in as given; a null field becomes a null map value.
        Map<String, String> map = new HashMap<>();
        map.put("UserName", error.getUserName());
        map.put("DeviceUID", error.getDeviceUID());
        map.put("AppVersion", error.getAppVersion());
        map.put("PhoneModel", error.getPhoneModel());
        map.put("OsVersion", error.getOsVersion());
        map.put("ErrorTime", error.getErrorTime());
        map.put("ErrorInfo", error.getErrorInfo());
        Call<ResponseBody> call = HttpService.getApiService().saveLog(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    return;
                }
                try {
                    String body = new String(response.body().bytes());
                    if (new JSONObject(body).getInt("code") == 200) {
                        // Overwrites the object stored under key "errorinfo" in the "errorinfo"
                        // preferences with null. The callback captures context, so the caller's
                        // context stays referenced until the reply arrives.
                        PreferencesManager.getInstance(context, "errorinfo").setObjectValue("errorinfo", null);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            // Nothing to do: the record stays stored, as with every other non-200 outcome.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
