/*
 * Sends group, case, notice, member, speak and call requests through the shared API service and
 * turns each JSON reply into model objects or simple values for a BaseView. Each method builds a
 * Retrofit call, enqueues it and returns at once, so the view hears the outcome later through
 * onSuccess or onFailed, and hears nothing when view is null. Replies are read the same way
 * throughout: an integer code where only 200 means success, a data payload, and a message used as
 * the failure text otherwise. The class has no fields, so calls do not depend on one another and
 * may be made in any order.
 */
package com.mivelix.anbao.presenter;

import com.google.gson.Gson;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.NoticeBean;
import com.mivelix.anbao.model.UserInfo;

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

public class GroupPresenter {
    /**
     * Passes map unchanged to the readGroup endpoint; on success the view receives a
     * List<ChatInfo> built from data.rows.
     */
    public void readGroup(Map<String, Object> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readGroup(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body can be consumed only once, so it is read into a string, and every
                    // later lookup reparses that string instead of touching the response again.
                    String responseBody = new String(response.body().bytes());
                    // A missing or non-numeric code throws JSONException, which lands in the catch
                    // below and becomes an onFailed call.
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        // data.count is read once and stamped onto every item: with count 37 and
                        // ten rows, all ten ChatInfo objects carry 37. If rows is empty the view
                        // gets an empty list, and the count is dropped.
                        int count = new JSONObject(responseBody).getJSONObject("data").getInt("count");
                        JSONArray array = new JSONObject(responseBody).getJSONObject("data").getJSONArray("rows");
                        List<ChatInfo> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Android's org.json returns a nested object from getString as its
                            // JSON text, which Gson then maps onto ChatInfo fields.
                            ChatInfo info = new Gson().fromJson(array.getString(i), ChatInfo.class);
                            info.setCount(count);
                            list.add(info);
                        }
                        if (view != null)
                            view.onSuccess(list);
                    } else {
                        // For any code other than 200 the server's message becomes the failure
                        // text; if message is absent, getString throws and the catch reports the
                        // exception text instead.
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
                    }
                } catch (IOException | JSONException e) {
                    // Read and parse errors are printed and then passed to the view as the
                    // exception's toString, so the view sees a failure rather than no callback.
                    e.printStackTrace();
                    if (view != null)
                        view.onFailed(e.toString());
                }
            }

            // Covers transport failures such as no connection or a timeout, where there is no
            // reply JSON; the Throwable's text is the message.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (view != null)
                    view.onFailed(t.toString());
            }
        });
    }

    /**
     * Same flow as readGroup against the readCase endpoint, yielding a List<ChatInfo> with
     * data.count copied onto each entry.
     */
    public void readCase(Map<String, Object> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readCase(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        int count = new JSONObject(responseBody).getJSONObject("data").getInt("count");
                        JSONArray array = new JSONObject(responseBody).getJSONObject("data").getJSONArray("rows");
                        List<ChatInfo> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            ChatInfo info = new Gson().fromJson(array.getString(i), ChatInfo.class);
                            info.setCount(count);
                            list.add(info);
                        }
                        if (view != null)
                            view.onSuccess(list);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Same parsing as readGroup, but rows become NoticeBean objects, each carrying data.count.
     */
    public void readNotice(Map<String, Object> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readNotice(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        int count = new JSONObject(responseBody).getJSONObject("data").getInt("count");
                        JSONArray array = new JSONObject(responseBody).getJSONObject("data").getJSONArray("rows");
                        List<NoticeBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            NoticeBean info = new Gson().fromJson(array.getString(i), NoticeBean.class);
                            info.setCount(count);
                            list.add(info);
                        }
                        if (view != null)
                            view.onSuccess(list);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Takes a String-valued map, unlike the Object-valued maps above. Rows become UserInfo objects
     * and data.count is never read, so a reply without count still succeeds here.
     */
    public void readMembers(Map<String, String> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readMembers(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        JSONArray array = new JSONObject(responseBody).getJSONObject("data").getJSONArray("rows");
                        List<UserInfo> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            UserInfo info = new Gson().fromJson(array.getString(i), UserInfo.class);
                            list.add(info);
                        }
                        if (view != null)
                            view.onSuccess(list);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Saves a group and hands the view the single ChatInfo the server returns under data.
     */
    public void saveGroup(Map<String, String> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().saveGroup(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        // getString on an object value yields its JSON text, so data can be a
                        // whole object here for Gson to parse; a missing data key fails through
                        // the catch.
                        String data = new JSONObject(responseBody).getString("data");
                        ChatInfo groupBean = new Gson().fromJson(data, ChatInfo.class);
                        if (view != null)
                            view.onSuccess(groupBean);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Asks for the speaking turn for the given id. Success passes the raw reply text unchanged, so
     * the view has to parse anything it needs from it.
     */
    public void requestSpeak(String id, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().requestSpeak(id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        if (view != null)
                            view.onSuccess(responseBody);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Gives the speaking turn back; success carries only an empty string, because no reply data is
     * used.
     */
    public void releaseSpeak(String id, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().releaseSpeak(id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        if (view != null)
                            view.onSuccess("");
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Collects the phone numbers listed for groupId into UserInfo objects that have only the phone
     * number set.
     */
    public void readGroupsLen(String groupId, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().readGroupsLen(groupId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {
                        // Reads the number array inside the first element of data; an empty data
                        // array makes getJSONObject(0) throw, and the view gets onFailed.
                        JSONArray array = new JSONObject(responseBody).getJSONArray("data")
                                .getJSONObject(0).getJSONArray("number");
                        List<UserInfo> data = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Entries that are JSON null (read back as the text "null") or empty
                            // strings are skipped: for ["a", null, ""] only one UserInfo is built.
                            if (array.getString(i) != null && !array.getString(i).equals("null") && !array.getString(i).equals("")) {
                                UserInfo bean = new UserInfo();
                                bean.setPhoneNumber(array.getString(i));
                                data.add(bean);
                            }
                        }
                        if (view != null)
                            view.onSuccess(data);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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

    /**
     * Sends the map to callInFree; success passes the code value itself, which on that branch is
     * always 200.
     */
    public void callInFree(Map<String, String> map, final BaseView view) {
        Call<ResponseBody> call = HttpService.getApiService().callInFree(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String responseBody = new String(response.body().bytes());
                    int result = new JSONObject(responseBody).getInt("code");
                    if (result == 200) {

                        if (view != null)
                            view.onSuccess(result);
                    } else {
                        if (view != null)
                            view.onFailed(new JSONObject(responseBody).getString("message"));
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
