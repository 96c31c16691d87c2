/*
 * Handles sign-in, sign-out and changes to the signed-in user's password or photo through the
 * shared API service. login and the photo update write the user into the BaseApplication
 * singleton, which is where other code reads the current user; the photo update reads that stored
 * user and changes only its icon, so it relies on a successful login first. Passwords go through
 * Util.shaEncrypt before being put in any request map. Replies are parsed either with Gson into a
 * Result wrapper or key by key with org.json.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.Result;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPresenter {

    /**
     * Builds the sign-in form with the keys userName, password and DeviceUID. view is used without
     * a null check, so callers must pass one.
     */
    public void login(String username, String password, String deviceUid, final BaseView view) {
        final Map<String, String> map = new HashMap<>();
        map.put("userName", username);
        map.put("password", Util.shaEncrypt(password));
        map.put("DeviceUID", deviceUid);
        Call<ResponseBody> call = HttpService.getApiService().login(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A response without a body, as Retrofit gives for an HTTP error status, ends here
                // with no call to the view at all.
                if (response.body() != null) {
                    try {
                        String responseBody = new String(response.body().bytes());
                        // The TypeToken keeps the generic UserInfo type that Result.class alone
                        // would lose to erasure, so getData returns a UserInfo.
                        Result<UserInfo> result = new Gson().fromJson(responseBody, new TypeToken<Result<UserInfo>>() {
                        }.getType());
                        if (result.getCode() == 200) {
                            // The user is stored before the view is told, so code run from
                            // onSuccess already sees it through getUserInfo.
                            BaseApplication.getInstance().setUserInfo(result.getData());
                            view.onSuccess(result.getData());
                        } else {
                            view.onFailed(result.getMessage());
                        }
                    } catch (IOException e) {
                        // Only read errors are caught here; the view gets the exception text.
                        view.onFailed(e.toString());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Any transport failure gets a fixed message meaning: failed to connect to the
                // server, please contact the relevant staff.
                view.onFailed("连接服务器失败,请联系相关工作人员");
            }
        });
    }

    /**
     * Tells the server about sign-out and ignores both the reply and any failure; no local state
     * is cleared here.
     */
    public void logOut() {
        Call<ResponseBody> call = HttpService.getApiService().logout();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Changes the password for userId; the keys here are UserId and Password, capitalised unlike
     * login's.
     */
    public void saveUser(String userId, String password, final BaseView view) {
        Map<String, String> map = new HashMap<>();
        map.put("UserId", userId);
        map.put("Password", Util.shaEncrypt(password));
        Call<ResponseBody> call = HttpService.getApiService().saveUser(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int code = new JSONObject(responseBody).getInt("code");
                    // Only a 200 code reaches the view, with the raw reply text; other codes and
                    // read or parse errors are just printed, and the view gets no callback for
                    // them.
                    if (code == 200) {
                        if (view != null) view.onSuccess(responseBody);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures give an empty message.
                if (view != null) view.onFailed("");
            }
        });
    }

    /**
     * Uploads a new photo for userId. If photo is null or the file does not exist, body stays null
     * and null is what userSave receives as the part.
     */
    public void saveUser(String userId, File photo, final BaseView view) {
        Map<String, String> map = new HashMap<>();
        map.put("UserId", userId);
        MultipartBody.Part body = null;
        if (photo != null && photo.exists()) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), photo);
            // The file is sent as a form part named common, under its own file name.
            body = MultipartBody.Part.createFormData("common", photo.getName(), requestFile);
        }

        Call<ResponseBody> call = HttpService.getApiService().userSave(map, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int code = new JSONObject(responseBody).getInt("code");
                    if (code == 200) {
                        // On success only data.Icon is copied into the stored user, which is then
                        // set back on BaseApplication so the cached user holds the new icon.
                        UserInfo userInfo = BaseApplication.getInstance().getUserInfo();
                        String icon = new JSONObject(responseBody).getJSONObject("data").getString("Icon");
                        userInfo.setIcon(icon);
                        BaseApplication.getInstance().setUserInfo(userInfo);
                        if (view != null) view.onSuccess("");
                    } else if (view != null) {
                        // optString returns an empty string when message is missing, so this
                        // branch does not throw.
                        view.onFailed(new JSONObject(responseBody).optString("message"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (view != null) view.onFailed(t.toString());
            }
        });
    }
}
