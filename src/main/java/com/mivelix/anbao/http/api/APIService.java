/*
 * Declares the server's HTTP endpoints for Retrofit, which generates the implementation from these
 * annotations. Every method returns a Call of the raw ResponseBody, so callers parse the JSON
 * themselves and must execute or enqueue each Call, and a Call runs only once. Most endpoints are
 * POSTs whose parameters travel in the query string through @QueryMap or @Query rather than in a
 * body. Only saveGps sends a JSON body, and the @Multipart methods add file parts. Paths start
 * with a slash, so they resolve against the root of the base URL and not against its path.
 */
package com.mivelix.anbao.http.api;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface APIService {

    // 下载
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);


    // 登录接口
    @POST("/api/login")
    Call<ResponseBody> login(@QueryMap Map<String, String> options);
    // 登出接口
    @POST("/api/logout")
    Call<ResponseBody> logout();
    // 用户表
    @POST("/api/user/read")
    Call<ResponseBody> readUser(@QueryMap Map<String, String> options);
    // 机构表
    @POST("/api/org/read")
    Call<ResponseBody> readOrg(@QueryMap Map<String, String> options);
    // 用户表根据父机构id查询
    @POST("/api/user/readByOrg")
    Call<ResponseBody> readByOrg(@QueryMap Map<String, String> optins);

    // 上传文件接口
    @Multipart
    @POST("/api/uploadFile")
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part file);

    // 事件上报接口
    @POST("/api/case/save")
    Call<ResponseBody> saveCase(@QueryMap Map<String, Object> options);
    // 拉取消息
    @POST("/api/message/read")
    Call<ResponseBody> readMessage(@QueryMap Map<String, String> options);
    // 事件上报通知
    @POST("/api/message/save")
    Call<ResponseBody> saveMessage(@QueryMap Map<String, String> options);
    /**
     * Same endpoint as the query-only saveMessage, but sent as multipart with one file part; the
     * query map still carries the fields.
     */
    @POST("/api/message/save")
    @Multipart
    Call<ResponseBody> saveMessage(@QueryMap Map<String, String> options,@Part MultipartBody.Part stream);
    // 图像传送接口
    @Multipart
    @POST("/api/PhotoTran/save")
    Call<ResponseBody> savePhotoTran(@QueryMap Map<String, String> options,@Part List<MultipartBody.Part> filePart);
    @POST("/api/PhotoTran/save")
    Call<ResponseBody> savePhotoTran(@QueryMap Map<String, String> options);
    //  GPS坐标信息保存接口
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("/api/gps/save")
    Call<ResponseBody> saveGps(@Body RequestBody gpsList);
    //  人员用户保存接口
    @Multipart
    @POST("/api/user/save")
    Call<ResponseBody> userSave(@QueryMap Map<String, String> options,@Part MultipartBody.Part file);
    /**
     * userSave and saveUser call one endpoint, and the method chosen decides whether a file part
     * is sent.
     */
    @POST("/api/user/save")
    Call<ResponseBody> saveUser(@QueryMap Map<String, String> options);
    //  人员组群保存接口
    @POST("/api/group/save")
    Call<ResponseBody> saveGroup(@QueryMap Map<String, String> options);
    //  组群查询接口
    @POST("/api/group/read")
    Call<ResponseBody> readGroup(@QueryMap Map<String, Object> options);
    //  组群成员查询接口
    @POST("/api/group/readMembers")
    Call<ResponseBody> readMembers(@QueryMap Map<String, String> options);
    /**
     * Single-parameter form of readMembers; Retrofit sends the id as ChatGroupId in the query
     * string.
     */
    @POST("/api/group/readMembers")
    Call<ResponseBody> readMembers(@Query(value = "ChatGroupId") String groupId);

    // 添加组员
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("/api/group/joinMember")
    Call<ResponseBody> addGroupUsers(@Query(value = "ChatGroupId") String groupId, @Query(value = "Users") String userIds);
    // 删除组员
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("/api/group/levelMember")
    Call<ResponseBody> deleteGroupUsers(@Query(value = "ChatGroupId") String groupId, @Query(value = "Users") String userIds);

    //  新闻查询接口
    @POST("/api/news/read")
    Call<ResponseBody> readNews(@QueryMap Map<String, String> options);

    //  编码查询接口
    @POST("/api/code/read")
    Call<ResponseBody> getCodeRead(@QueryMap Map<String, String> options);

    //  GPS查询接口
    @POST("/api/gps/read")
    Call<ResponseBody> getReadGps(@QueryMap Map<String, String> options);

    /**
     * Numbers goes out as one query value, so any list it holds must already be joined into a
     * string by the caller.
     */
    @POST("/api/group/readGroupsLen")
    Call<ResponseBody> readGroupsLen(@Query(value = "Numbers") String numbers);

    /**目录类型查询**/
    @POST("/api/catalog/readCataLog")
    Call<ResponseBody> readCataLog(@QueryMap Map<String, String> options);

    /**专业类型查询**/
    @POST("/api/catalog/readDoMain")
    Call<ResponseBody> readDoMain(@QueryMap Map<String, String> options);

    /*请求实时语音*/
    @POST("/api/group/requestSpeak")
    Call<ResponseBody> requestSpeak(@Query(value = "PttNumber") String groupId);

    /*释放实时语音*/
    @POST("/api/group/releaseSpeak")
    Call<ResponseBody> releaseSpeak(@Query(value = "PttNumber") String groupId);


    //  警情接口
    @POST("/api/case/read")
    Call<ResponseBody> readCase(@QueryMap Map<String, Object> options);

    //  保存日志接口
    @POST("/api/AppLog/save")
    Call<ResponseBody> saveLog(@QueryMap Map<String, String> options);
    // 发送RTMP参数
    @POST("/api/Intercom/sendRtmp")
    Call<ResponseBody> setSendRtmp(
            @Query(value = "groupId") String groupId);

    // 获取最新版本接口
    @POST("/api/appinfo/getLastVersion")
    Call<ResponseBody> getLastVersion(
            @QueryMap Map<String, String> options);
    //  报警接口
    @POST("/api/case/alarm")
    Call<ResponseBody> caseAlarm(@QueryMap Map<String, String> options);

    // 免费呼叫主叫
    @POST("/api/Free/callIn")
    Call<ResponseBody> callInFree(
            @QueryMap Map<String, String> options);

    // 是否开启免费呼叫
    @POST("/api/frequency/toDay")
    Call<ResponseBody> toDayfrequency(
            @QueryMap Map<String, String> options);

    // 免费呼叫被叫
    @POST("/api/frequency/check")
    Call<ResponseBody> frequencyCheck(
            @QueryMap Map<String, String> options);

    //  人员反馈信息保存接口
    @POST("/api/case/pf")
    Call<ResponseBody> pfCase(@QueryMap Map<String, Object> options);

    //  机构（组）通知接口
    @POST("/api/Notice/read")
    Call<ResponseBody> readNotice(@QueryMap Map<String, Object> options);

    //  图传查询接口
    @POST("/api/PhotoTran/read")
    Call<ResponseBody> readPhotoTran(@QueryMap Map<String, String> options);

}
