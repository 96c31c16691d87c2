/*
 * Sends photo transfer records, with optional photo files, to the backend and reads them back,
 * through the API that HttpService returns. Both methods enqueue a Retrofit call and return at
 * once, so results arrive later in callbacks. Each callback reads the body as JSON and treats code
 * 200 as success; any other code passes the server's "message" to onFailed. Read, parse and
 * network errors all become the fixed text "请求失败". Every BaseView call is guarded, so a caller may
 * pass null and ignore the outcome.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.PhotoBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoPresenter {

    //保存转存信息和照片
    public void savePhotoTran(Map<String, String> params, List<MultipartBody.Part> parts, BaseView baseView) {
        Call<ResponseBody> call;
        // The multipart overload is used only when at least one part exists; a null or empty list
        // sends the form fields alone.
        if (parts != null && parts.size() > 0) {
            call = HttpService.getApiService().savePhotoTran(params, parts);
        } else {
            call = HttpService.getApiService().savePhotoTran(params);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // bytes() consumes the body, so the text is kept in returnData and parsed
                    // again from there instead of being read twice.
                    String returnData = new String(response.body().bytes());
                    JSONObject json = new JSONObject(returnData);
                    // A missing or non-numeric "code" throws JSONException and ends in the catch
                    // below, not in the else branch.
                    if (json.getInt("code") == 200) {
                        if (baseView != null) {
                            baseView.onSuccess(new JSONObject(returnData).getString("data"));
                        }
                    } else {
                        if (baseView != null) {
                            baseView.onFailed(new JSONObject(returnData).getString("message"));
                        }
                    }
                } catch (IOException | JSONException e) {
                    // The caller gets only the generic text here; the exception itself is printed
                    // and not passed on.
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed("请求失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (baseView != null) {
                    // Transport failures use the same text, so callers cannot tell them apart from
                    // parse errors.
                    baseView.onFailed("请求失败");
                }
            }
        });
    }

    //读取照片转存信息
    public void readPhotoTran(Map<String, String> params, BaseView baseView) {
        Call<ResponseBody> call = HttpService.getApiService().readPhotoTran(params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String returnData = new String(response.body().bytes());
                    JSONObject json = new JSONObject(returnData);
                    if (json.getInt("code") == 200) {
                        // The page total comes from data.count and is copied into every bean, so a
                        // consumer can read it from any element; count 35 with 10 rows gives ten
                        // beans that each hold 35, while zero rows leave no bean to carry it.
                        int total = new JSONObject(returnData).getJSONObject("data").getInt("count");
                        JSONArray jPager = new JSONObject(returnData).getJSONObject("data").getJSONArray("rows");
                        List<PhotoBean> list = new ArrayList<>();
                        for (int i = 0; i < jPager.length(); i++) {
                            PhotoBean bean = new Gson().fromJson(jPager.getString(i), PhotoBean.class);
                            bean.setCount(total);
                            // Each bean's attachments value is parsed as a JSON array into its own
                            // list; one malformed entry throws and fails the whole response.
                            JSONArray attachments = new JSONArray(bean.getAttachments());
                            List<PhotoBean.Attachments> attachmentList = new ArrayList<>();
                            for (int j = 0; j < attachments.length(); j++) {
                                attachmentList.add(new Gson().fromJson(attachments.getString(j), PhotoBean.Attachments.class));
                            }
                            bean.setAttachmentList(attachmentList);
                            list.add(bean);
                        }
                        if (baseView != null) {
                            // Here onSuccess gets a List of PhotoBean, while savePhotoTran passes
                            // a String, so the view must cast to suit the call it made.
                            baseView.onSuccess(list);
                        }
                    } else {
                        if (baseView != null) {
                            baseView.onFailed(new JSONObject(returnData).getString("message"));
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed("请求失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (baseView != null) {
                    baseView.onFailed("请求失败");
                }
            }
        });
    }
}
