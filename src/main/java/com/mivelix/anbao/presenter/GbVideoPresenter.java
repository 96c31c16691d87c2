/*
 * Loads two server lists for a BaseView: readDoMain returns domain rows as GbBean objects, and
 * readCataLog returns catalog rows as GbInfoBean objects. Both send a query map, treat a JSON
 * integer code of 200 as success, convert each element of data.rows with Gson and pass the list to
 * onSuccess. A different code sends the reply's msg field to onFailed, while read, parse and
 * network errors send the exception text. Each call to the view is guarded by a null check.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.GbBean;
import com.mivelix.anbao.model.GbInfoBean;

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

public class GbVideoPresenter {
    /**
     * 读取域列表
     *
     * @param map
     */
    public void readDoMain(final Map<String, String> map, final BaseView baseView) {
        // The method returns immediately; the outcome arrives asynchronously in one of the
        // callbacks below.
        Call<ResponseBody> call = HttpService.getApiService().readDoMain(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body, which Retrofit gives for non-2xx HTTP responses, ends the call
                    // without notifying the view.
                    if (response.body() != null) {
                        String data = new String(response.body().bytes());
                        JSONObject jsonObject = new JSONObject(data);
                        // Success is judged by the JSON code field, not the HTTP status; e.g.
                        // {"code":200,"data":{"rows":[]}} gives onSuccess an empty list.
                        if (jsonObject.getInt("code") == 200) {
                            JSONArray jsonArray = new JSONObject(data).getJSONObject("data").getJSONArray("rows");
                            List<GbBean> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                GbBean bean = new Gson().fromJson(jsonArray.getString(i), GbBean.class);
                                list.add(bean);
                            }
                            if (baseView != null) {
                                baseView.onSuccess(list);
                            }
                        } else {
                            // Failure replies carry their text under msg here, unlike the message
                            // key read by saveCase. If msg is absent, getString throws and the
                            // JSONException branch reports instead.
                            String mess = jsonObject.getString("msg");
                            if (baseView != null) {
                                baseView.onFailed(mess);
                            }
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed(e.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (baseView != null) {
                    baseView.onFailed(t.toString());
                }
            }
        });
    }

    /**
     * 读取目录
     */
    public void readCataLog(Map<String, String> map, final BaseView baseView) {
        // Follows the same request and error handling as readDoMain, differing only in the
        // endpoint, the bean type and the count copied onto each row.
        Call<ResponseBody> call = HttpService.getApiService().readCataLog(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        String data = new String(response.body().bytes());
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.getInt("code") == 200) {
                            JSONArray jsonArray = new JSONObject(data).getJSONObject("data").getJSONArray("rows");
                            // count is read once from data and copied onto every bean, so the view
                            // can get it from any element; e.g. count 57 with 10 rows gives ten
                            // beans each holding 57. An empty rows array leaves no bean to carry
                            // the count.
                            int count = new JSONObject(data).getJSONObject("data").getInt("count");
                            List<GbInfoBean> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                GbInfoBean bean = new Gson().fromJson(jsonArray.getString(i), GbInfoBean.class);
                                bean.setCount(count);
                                list.add(bean);
                            }
                            if (baseView != null) {
                                baseView.onSuccess(list);
                            }
                        } else {
                            String mess = jsonObject.getString("msg");
                            if (baseView != null) {
                                baseView.onFailed(mess);
                            }
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed(e.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (baseView != null) {
                        baseView.onFailed(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (baseView != null) {
                    baseView.onFailed(t.toString());
                }
            }
        });
    }
}
