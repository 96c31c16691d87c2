/*
 * Uploads and queries GPS positions through the API service and reports results to a BaseView. The
 * two saveGps overloads post a JSON request body: one sends a caller-built string as it is, the
 * other builds the body from one latitude/longitude pair plus device details. Both pass the raw
 * reply text to onSuccess and an empty string to onFailed on network failure. The two readGps
 * overloads query by a parameter map and turn the msg array of the reply into GpsBean objects.
 */
package com.mivelix.anbao.presenter;

import android.content.Context;
import android.widget.Toast;

import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.GpsBean;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GpsPresenter {

    /**
     * 保存GPS信息
     * @param baseView
     * */
    public void saveGps(String jsonStr,final BaseView baseView){
        // The string is sent verbatim as the JSON body; it is not parsed or checked here.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonStr);
        Call<ResponseBody> call = HttpService.getApiService().saveGps(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                //返回保存成功
                if(baseView!=null&&response.body()!=null){
                    try {
                        baseView.onSuccess(new String(response.body().bytes()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(baseView!=null){
                    baseView.onFailed("");
                }
            }
        });
    }
    /**
    @params lat:纬度;lon:经度;
    保存GPS信息
     */
    public void saveGps(Context context,String lat,String lon, final BaseView baseView){
        // If either coordinate is null, the method shows a toast and returns without sending a
        // request, so the view gets neither callback.
        if(lat==null||lon==null){
            Toast.makeText(context,"位置信息不正确",Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Builds a payload shaped like
            // {"data":[{"EventTime":…,"lat":…,"lon":…}],"DeviceUID":…,"DeviceTypeCode":"PHONE","gpsType":"Baidu"},
            // with a single entry in data for this one position.
            JSONObject jsonObject=new JSONObject();
            JSONArray jsonArray=new JSONArray();
            JSONObject object=new JSONObject();
            object.put("EventTime", DateUtils.getCurrentDate());
            object.put("lat",lat);
            object.put("lon",lon);
            jsonArray.put(object);
            jsonObject.put("data",jsonArray);
            // The device identifier is read through the application instance rather than the
            // context argument, which is used only for the toast.
            jsonObject.put("DeviceUID", Util.getIMEI(BaseApplication.getInstance()));
            jsonObject.put("DeviceTypeCode","PHONE");
            jsonObject.put("gpsType","Baidu");
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            Call<ResponseBody> call = HttpService.getApiService().saveGps(body);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    //返回保存成功
                    if(baseView!=null&&response.body()!=null){
                        try {
                            baseView.onSuccess(new String(response.body().bytes()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(baseView!=null){
                        baseView.onFailed("");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query map from a time range and optional filters, then fetches positions. A null
     * deviceUID or ChatGroupId leaves that key out of the query instead of sending an empty value.
     */
    public void readGps(String startTime,String endTime,String deviceUID,String ChatGroupId,final BaseView baseView){
        Map<String,String> map=new HashMap<>();
        map.put("StartTime",startTime);
        map.put("EndTime",endTime);
        if(deviceUID!=null){
            map.put("DeviceUID",deviceUID);
        }
        if(ChatGroupId!=null){
            map.put("ChatGroupId",ChatGroupId);
        }
        Call<ResponseBody> call = HttpService.getApiService().getReadGps(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String mess=new String(response.body().bytes());
                    // An empty body string is treated as no data: nothing is parsed and no
                    // callback is made.
                    if(!mess.equals("")){
                        // The positions are the array under msg. Each element must have BaiduLat,
                        // BaiduLng, UserName, DisplayName and AccountType, or getDouble or
                        // getString throws, the partly built list is dropped and no callback
                        // follows.
                        JSONArray jsonArray=new JSONObject(mess).getJSONArray("msg");
                        List<GpsBean> list=new ArrayList<>();
                        for(int i=0;i<jsonArray.length();i++){
                            GpsBean bean=new GpsBean();
                            // The Baidu coordinate pair is stored as lat and lon, and AccountType
                            // goes into the bean's type.
                            bean.setLat(jsonArray.getJSONObject(i).getDouble("BaiduLat"));
                            bean.setLon(jsonArray.getJSONObject(i).getDouble("BaiduLng"));
                            bean.setUserName(jsonArray.getJSONObject(i).getString("UserName"));
                            bean.setDisplayName(jsonArray.getJSONObject(i).getString("DisplayName"));
                            bean.setType(jsonArray.getJSONObject(i).getString("AccountType"));
                            list.add(bean);
                        }
                        if(baseView!=null){
                            baseView.onSuccess(list);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(baseView!=null){
                    baseView.onFailed("");
                }
            }
        });
    }

    /**
     * Works like the overload above but takes a ready-made query map, so the caller chooses the
     * keys; the reply is parsed the same way.
     */
    public void readGps(Map<String,String> map,final BaseView baseView){
        Call<ResponseBody> call = HttpService.getApiService().getReadGps(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String mess=new String(response.body().bytes());
                    if(!mess.equals("")){
                        JSONArray jsonArray=new JSONObject(mess).getJSONArray("msg");
                        List<GpsBean> list=new ArrayList<>();
                        for(int i=0;i<jsonArray.length();i++){
                            GpsBean bean=new GpsBean();
                            bean.setLat(jsonArray.getJSONObject(i).getDouble("BaiduLat"));
                            bean.setLon(jsonArray.getJSONObject(i).getDouble("BaiduLng"));
                            bean.setUserName(jsonArray.getJSONObject(i).getString("UserName"));
                            bean.setDisplayName(jsonArray.getJSONObject(i).getString("DisplayName"));
                            bean.setType(jsonArray.getJSONObject(i).getString("AccountType"));
                            list.add(bean);
                        }
                        if(baseView!=null){
                            baseView.onSuccess(list);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(baseView!=null){
                    baseView.onFailed("");
                }
            }
        });
    }
}
