/*
 * Uploads one local file as a multipart request and reports the server's answer to the view. The
 * file is wrapped into a request body, then into a named part, and sent asynchronously. The reply
 * is unwrapped by the usual code check. On failure the view gets the server message, an exception
 * text or a fixed upload-failed string; a null view skips delivery.
 */
package com.mivelix.anbao.presenter;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 上传文件. The file goes as the multipart part "common"; on code 200 the view gets "data", the
 * stored file's URL.
 */
public class UploadFilePresenter {

    public void uploadFile(String path, final BaseView view) {
        // No existence check is made on the path before the request is built.
        File file = new File(path);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The server sees the part name "common" and the file's own name. The content type is the
        // generic multipart one, not one derived from the file.
        MultipartBody.Part body = MultipartBody.Part.createFormData("common", file.getName(), requestFile);
        HttpService.getApiService().uploadFile(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    if (view != null)
                        view.onFailed("上传失败");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(new String(response.body().bytes()));
                    if (json.getInt("code") == 200) {
                        if (view != null)
                            view.onSuccess(json.getString("data"));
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
        });
    }
}
