/*
 * Fetches the code list from the server and hands it to a BaseView as a List of CodeInfo. The code
 * field is read with getString, which coerces values to text, so both 200 and "200" in the JSON
 * match. On success each element of data.rows is mapped with Gson, and every failure path reports
 * an empty message.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CodeInfo;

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

public class CodePresenter {

    /**
     * 获取编码列表
     * @param baseView
     * */
    public void getCodeRead(Map<String,String> map,final BaseView baseView){
        Call<ResponseBody> call = HttpService.getApiService().getCodeRead(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body, as Retrofit gives for a non-2xx HTTP status, skips parsing and
                // calls neither method of the view.
                if(response.body()!=null){
                    try {
                        String body=new String(response.body().bytes());
                        if(new JSONObject(body).getString("code").equals("200")){
                            JSONArray jsonArray =new JSONObject(body).getJSONObject("data").getJSONArray("rows");
                            List<CodeInfo> list =new ArrayList<>();
                            for(int i=0;i<jsonArray.length();i++) {
                                // Each row is turned back into a JSON string and parsed by a new
                                // Gson instance; an empty rows array yields an empty list passed
                                // to onSuccess.
                                CodeInfo bean = new Gson().fromJson(jsonArray.getString(i), CodeInfo.class);
                                list.add(bean);
                            }
                            baseView.onSuccess(list);
                        }else{
                            baseView.onFailed("");
                        }
                    } catch (IOException | JSONException e) {
                        baseView.onFailed("");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                baseView.onFailed("");
            }
        });
    }
}
