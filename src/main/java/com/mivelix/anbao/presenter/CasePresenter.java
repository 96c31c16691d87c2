/*
 * Sends case data to the server asynchronously and reports the outcome to a BaseView. The reply is
 * read as JSON: a code of 200 yields a fixed success message, any other code passes the server's
 * message field to onFailed, and read, parse or network errors pass the exception text instead.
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

public class CasePresenter {
    /**
     * @param map 保存的信息
     * @param baseView 视图回调
     * 保存案件信息
     */
    public void saveCase(Map<String,Object> map, final BaseView baseView){
        // The map goes to the API service unchanged; enqueue returns at once, and the result
        // arrives later in one of the two callbacks below.
        Call<ResponseBody> call = HttpService.getApiService().saveCase(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String body=new String(response.body().bytes());
                    JSONObject object=new JSONObject(body);
                    // Success is decided by the integer code field in the JSON body, so a reply
                    // like {"code":500,"message":"x"} sends "x" to onFailed, and a missing message
                    // key falls into the JSONException branch.
                    if(object.getInt("code")==200){
                        if(baseView!=null){
                            baseView.onSuccess("保存成功");
                        }
                    }else{
                        if(baseView!=null){
                            baseView.onFailed(new JSONObject(body).getString("message"));
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if(baseView!=null){
                        baseView.onFailed(e.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(baseView!=null){
                        baseView.onFailed(e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(baseView!=null){
                    baseView.onFailed(t.toString());
                }
            }
        });
    }
}
