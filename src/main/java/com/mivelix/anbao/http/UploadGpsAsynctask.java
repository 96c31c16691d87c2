/*
 * Sends a snapshot of the buffered GPS points in SysInfo.listGeoIfos to the server as one JSON
 * request on a background thread, through GpsPresenter.saveGps. When the reply carries code 200,
 * the callback removes exactly the sent points from the shared list and appends a line to the
 * SD-card log. Every other outcome posts empty message 258 to the optional Handler: a payload that
 * can't be built, a failed call, or a reply that is not 200 or can't be parsed. doInBackground
 * always returns null, so results reach callers only through the Handler and the shared list.
 */
package com.mivelix.anbao.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.GeoInfo;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.LogSDCard;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *描述  上传GPS点的异步任务
 **/
public class UploadGpsAsynctask extends AsyncTask<String, Integer, String> {
    Context mContext;

    /**
     * May be null. Every failure path checks it before posting message 258, so a task built
     * without a Handler fails silently.
     */
    private Handler handler;

    public UploadGpsAsynctask(Context context, Handler handler) {
        mContext = context;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // This shallow snapshot lets the payload and the later removeAll work on the same
            // points, even while new fixes are added to the shared list.
            final ArrayList<GeoInfo> mlistGeoIfos = (ArrayList<GeoInfo>) SysInfo.listGeoIfos.clone();
            JSONObject sendObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (GeoInfo info : mlistGeoIfos) {
                JSONObject point = new JSONObject();
                // Each point becomes an object of EventTime, lat and lon. An empty list still
                // sends an empty "data" array along with the device fields.
                point.put("EventTime", info.getEventTime());
                point.put("lat", info.getLatitude());
                point.put("lon", info.getLongitude());
                array.put(point);
            }
            sendObject.put("data", array);
            sendObject.put("DeviceUID", Util.getIMEI(BaseApplication.getInstance()));
            sendObject.put("DeviceTypeCode", "PHONE");
            sendObject.put("gpsType", "Baidu");
            Log.i("封装后的JsonArray--------", array.toString());

            new GpsPresenter().saveGps(sendObject.toString(), new BaseView<String>() {
                @Override
                public void onSuccess(String result) {//取到结果回调，进行解析
                    try {
                        //成功的话
                        JSONObject jsonObject = new JSONObject(result);
                        // getInt throws if "code" is missing or not a number, and the catch below
                        // turns that into message 258 as well.
                        if (jsonObject.getInt("code") == 200) {
                            // Points leave the shared list only after the server has accepted the
                            // upload, and only those it was sent: points recorded meanwhile stay.
                            SysInfo.listGeoIfos.removeAll(mlistGeoIfos);

                            // 将详细内容写入日志文件
                            LogSDCard.writeToFile(DateUtils.getUserTime()+
                                    "|1▁◆|"
                                    + "RQUEST:" + sendObject.toString()+"|2"
                                    + "|RESPONSE_BATCHID:" + SysInfo.batchId+"|3"
                                    + "|UPGPS_SIZE:" + mlistGeoIfos.size()
                                    + "\r\n");

                        } else {
                            if (handler != null) {
                                handler.sendEmptyMessage(258);
                            }
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(258);
                        }
                    }

                }

                @Override
                public void onFailed(String failString) {
                    if (handler != null) {
                        handler.sendEmptyMessage(258);
                    }
                }
            });
        } catch (JSONException e) {
            if (handler != null) {
                handler.sendEmptyMessage(258);
            }
            e.printStackTrace();
        }

        return null;
    }

}
