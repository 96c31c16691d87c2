/*
 * Wraps the chat server's HTTP calls for one user: fetching messages, sending a message,
 * downloading file and voice attachments, listing the members who have read a message, and adding
 * or removing group members. Each public method starts an asynchronous Retrofit call and reports
 * back only through the given BaseView's onSuccess or onFailed, so callers must not expect a
 * return value. readMessage turns each raw server row into a typed message with a direction, a
 * body object and a sender contact. The downloads run in two stages: the bytes are fetched first,
 * then written on an AsyncTask into an app directory, after a check that the resolved path stays
 * inside that directory. The presenter keeps no fields, so any instance can serve any call.
 */
package com.mivelix.anbao.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelix.anbao.adapters.EBMsgAdapter;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.AudioMessageBody;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.LocationMessageBody;
import com.mivelix.anbao.model.MessageBody;
import com.mivelix.anbao.model.Result;
import com.mivelix.anbao.model.RowsBean;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.VideoMessageBody;
import com.mivelix.anbao.model.XFContact;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Has no state of its own; the only shared data are the XFMessage objects and the adapter that
 * callers pass in, and the methods change those directly.
 */
public class XFMessagePresenter {

    /**
     * 拉取消息
     */
    public void readMessage(Map<String, String> parameter,final BaseView baseView){
        // The body is read as raw bytes and parsed here, not by a Retrofit converter. Each
        // returned row is changed in place before the same list is handed to the view.
        HttpService.getApiService().readMessage(parameter).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body()!=null){
                        // Reading bytes() uses up the body, and new String uses the platform
                        // default charset.
                        String result= new String(response.body().bytes());
                        // An anonymous TypeToken subclass keeps the nested generic type, so Gson
                        // builds XFMessage rows instead of untyped maps.
                        Type type = new TypeToken<Result<RowsBean<XFMessage>>>(){}.getType();
                        Result<RowsBean<XFMessage>> messageList= new Gson().fromJson(result,type);
                        if (messageList.getCode()==200){
                            List<XFMessage> messages= messageList.getData().getRows();
                            for (XFMessage message:messages){
                                // Direction comes from comparing the sender id with the logged-in
                                // user's id. For example, if both are "u1", the row is drawn as
                                // sent; otherwise it is drawn as received.
                                if(message.getSenderId().equals(BaseApplication.getInstance().getUserInfo().getUserId())){
                                    message.setDirect(XFMessage.Direct.SEND);
                                }else{
                                    message.setDirect(XFMessage.Direct.RECEIVE);
                                }
                                MessageBody body=null;
                                // Content types are matched case-sensitively, so a value such as
                                // "text" falls through to the final plain-text branch.
                                if(message.getContentType().equals("TEXT")){
                                    body=new TextMessageBody(message.getMsgContent());
                                    message.setType(XFMessage.Type.TXT);
                                }else if(message.getContentType().equals("PIC")
                                        || message.getContentType().equals("ZIP")
                                        || message.getContentType().equals("WORD")
                                        || message.getContentType().equals("PPT")
                                        || message.getContentType().equals("EXCEL")
                                        || message.getContentType().equals("TXT")
                                        || message.getContentType().equals("PDF")
                                        || message.getContentType().equals("FILE")
                                    ){
                                    // Pictures and every document kind (ZIP, WORD, PDF and the
                                    // rest) share ImageMessageBody and type IMAGE, which carries
                                    // the stored name, the original name and the file URL. A PDF
                                    // row is therefore typed IMAGE, and downloadMessage later
                                    // depends on this body class.
                                    body=new ImageMessageBody();
                                    ((ImageMessageBody)body).setEncodedFileName(message.getEncodedFileName());
                                    ((ImageMessageBody)body).setOriginFileName(message.getOriginFileName());
                                    ((ImageMessageBody)body).setImageUrl(message.getFileUrl());
                                    message.setType(XFMessage.Type.IMAGE);
                                }else if(message.getContentType().equals("GPS")){
                                    // A location row takes its coordinates from the Baidu latitude
                                    // and longitude fields and its address from the sender's
                                    // address.
                                    body=new LocationMessageBody();
                                    body.setLat(message.getBaiduLat());
                                    body.setLon(message.getBaiduLng());
                                    body.setAddress(message.getSenderAddress());
                                    message.setType(XFMessage.Type.LOCATION);
                                }else if(message.getContentType().equals("AUDIO")){
                                    // For audio, the file URL becomes the body URL that the voice
                                    // download later reads.
                                    body=new AudioMessageBody();
                                    message.setType(XFMessage.Type.VOICE);
                                    ((AudioMessageBody)body).setUrl(message.getFileUrl());
                                    // Seconds are set only when a duration is present; otherwise
                                    // the body keeps its default.
                                    if(message.getDuartion()!=null)((AudioMessageBody)body).setSeconds(message.getDuartion());

                                }else if(message.getContentType().equals("VIDEO")){
                                    // For video, the thumbnail goes into the image URL and the
                                    // server file URL goes into encodedFileName. saveMessage reads
                                    // that same field as a local path when a video is sent.
                                    body=new VideoMessageBody();
                                    ((VideoMessageBody)body).setImageUrl(message.getThumbnailUrl());
                                    ((VideoMessageBody)body).setSeconds(message.getDuartion());
                                    ((VideoMessageBody)body).setEncodedFileName(message.getFileUrl());
                                    message.setType(XFMessage.Type.VIDEO);
                                }else if(message.getContentType().equals("LIVE")){
                                    // A LIVE row is shown as text, and its attributes carry an
                                    // is_video flag and the HLS recording address so the list can
                                    // offer playback.
                                    body=new TextMessageBody(message.getMsgContent());
                                    HashMap<String, Object> attr = new HashMap<>();
                                    attr.put("is_video", true);
                                    attr.put("videoUrl", message.getHlsUrl());//录播地址
                                    message.setAttributes(attr);//给消息见好友视频地址附件
                                    message.setType(XFMessage.Type.TXT);
                                }
                                else{
                                    // Any other content type falls back to a plain text body built
                                    // from msgContent.
                                    body=new TextMessageBody(message.getMsgContent());
                                    message.setType(XFMessage.Type.TXT);
                                }
                                message.setCreatedTime(message.getCreatedTime());
                                message.setMessageBody(body);
                                // Each row gets a sender contact built from its sender fields: id,
                                // name, organisation, phone, title and icon.
                                XFContact from=new XFContact();
                                from.setEid(message.getSenderId());
                                from.setNick(message.getSenderName());
                                from.setJgjc(message.getSenderOrg());
                                from.setUserPhone(message.getSenderPhone());
                                from.setTitle(message.getSenderTitle());
                                from.setIcon(message.getSenderIcon());
                                message.setFrom(from);
                            }
                            // The rows list passed here is the same list changed in the loop
                            // above, so the view receives the filled-in messages.
                            baseView.onSuccess(messageList.getData().getRows());
                        }else{
                            // A non-200 code reports the server's message. A null body reaches
                            // the view with no callback.
                            baseView.onFailed(messageList.getMessage());
                        }
                    }
                } catch (IOException e) {
                    // An IOException while reading the body is only printed, and the view gets no
                    // callback.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure reports the Throwable's text.
                baseView.onFailed(t.toString());
            }

        });
    }

    /**
     * 拉取历史消息
     */
    public void readHisMessage(Map<String, String> parameter, final BaseView baseView){
        // Calls the same endpoint and parses it the same way as readMessage, but returns the rows
        // untouched. No direction, type, body or sender is set, so the caller must fill these in
        // itself if it needs them.
        HttpService.getApiService().readMessage(parameter).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body()!=null){
                        String result= new String(response.body().bytes());
                        Type type = new TypeToken<Result<RowsBean<XFMessage>>>(){}.getType();
                        Result<RowsBean<XFMessage>> messageList= new Gson().fromJson(result,type);
                        if (messageList.getCode()==200){
                            baseView.onSuccess(messageList.getData().getRows());
                        }else{
                            baseView.onFailed(messageList.getMessage());
                        }
                    }
                } catch (IOException e) {
                    // As in readMessage, a read error is printed and the view hears nothing.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                baseView.onFailed(t.toString());
            }
        });
    }

    /**
     * 下载文件
     */
    public void downloadMessage(final BaseView baseView, final XFMessage xfMessage){
        // The body is cast to ImageMessageBody, so this overload needs an IMAGE message; any other
        // body class throws ClassCastException. Nothing happens when there is no body or no URL.
        if(xfMessage.getMessageBody()!=null&&((ImageMessageBody)xfMessage.getMessageBody()).getImageUrl()!=null){
            // The local name is the original file name, so two attachments with the same original
            // name end up at the same path and the later one overwrites the earlier.
            final String path=((ImageMessageBody)xfMessage.getMessageBody()).getOriginFileName();
            // The task only enqueues the call; enqueue itself returns at once, so the background
            // step finishes immediately and the real work happens in the callback.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The request URL is the base from getHttpUrl(false) with the stored URL
                    // appended directly, so the stored URL must be a relative path that fits the
                    // base's trailing slash.
                    HttpService.getApiService().downloadFile(HttpService.getHttpUrl(false)+((ImageMessageBody)xfMessage.getMessageBody()).getImageUrl()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Non-2xx responses are ignored, and so are transport failures below,
                            // so the view gets no callback in either case.
                            if(response.isSuccessful()){
                                writeResponseBodyToDisk(baseView, response.body(),path);
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * write to disk
     */
    private void writeResponseBodyToDisk(final BaseView baseView, final ResponseBody body, final String path) {
        // The disk write runs on its own AsyncTask, and the result is reported from onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The name is appended to the directory string with no separator added, so the
                    // constant's own ending decides the join.
                    File file = new File(Constants.DIR_DOC_APP + path);
                    // Rejects names that resolve outside the document directory. For example, a
                    // name such as "../x" canonicalises above it, so the method returns false
                    // before anything is created.
                    if (!isInsideDir(Constants.DIR_DOC_APP, file)) {
                        return false;
                    }
                    // Parent directories are created first because FileOutputStream creates the
                    // file but not missing parent folders.
                    if (!file.exists()) {//如果不存在，那就建立这个文件夹
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        // Copies in 4096-byte chunks until read returns -1, writing only the count
                        // actually read. For example, 10000 bytes are written as 4096, 4096 and
                        // 1808.
                        byte[] fileReader = new byte[4096];
                        inputStream = body.byteStream();
                        outputStream = new FileOutputStream(file);
                        while (true) {
                            int read = inputStream.read(fileReader);
                            if (read == -1) {
                                break;
                            }
                            outputStream.write(fileReader, 0, read);
                        }
                        outputStream.flush();
                        return true;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        // Both streams are closed in finally. If a close throws, that exception
                        // replaces the pending true and the outer catch returns false.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } catch (IOException e) {
                    // The outer catch covers errors from canonicalising the path, creating the
                    // file and closing the streams.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                // Only success is reported, with the full local path; a failed write gives no
                // callback.
                if(isSuccess){
                    if(baseView!=null)baseView.onSuccess(Constants.DIR_DOC_APP + path);
                }
            }
        }.execute();
    }

    /**
     * 下载语音
     */
    public void downloadMessage(final BaseView baseView, final XFMessage xfMessage, final EBMsgAdapter<XFMessage> adapter, final boolean notice, final Context mContext){
        // Voice overload: the body is cast to AudioMessageBody, so it needs a VOICE message with a
        // URL set.
        if(xfMessage.getMessageBody()!=null&&((AudioMessageBody)xfMessage.getMessageBody()).getUrl()!=null){
            // The local name is the text after the last slash. For example, a URL ending in
            // "/voice/abc.amr" gives "abc.amr". A URL with no slash gives lastIndexOf -1, plus 1
            // makes 0, so the whole string is used.
            final String path=((AudioMessageBody)xfMessage.getMessageBody()).getUrl().substring(((AudioMessageBody)xfMessage.getMessageBody()).getUrl().lastIndexOf("/")+1);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Unlike the file download, the URL is used as stored, with no base prefix, so
                    // it must already be absolute.
                    HttpService.getApiService().downloadFile(((AudioMessageBody)xfMessage.getMessageBody()).getUrl()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response.isSuccessful()){
                                writeResponseBodyToDisk(baseView, response.body(), path,xfMessage,adapter,notice,mContext);
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                    return null;
                }
            }.execute();
        }
    }

    /**
     * write to disk
     */
    private void writeResponseBodyToDisk(final BaseView baseView, final ResponseBody body, final String path, final XFMessage xfMessage, final EBMsgAdapter<XFMessage> adapter, final boolean notice, final Context mContext) {
        // Uses the same containment check and chunked copy as the file writer, but writes into the
        // voice directory and updates the message and list when it finishes.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File file = new File(Constants.DIR_VOICE_APP + path);
                    if (!isInsideDir(Constants.DIR_VOICE_APP, file)) {
                        return false;
                    }
                    if (!file.exists()) {//如果不存在，那就建立这个文件夹
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        byte[] fileReader = new byte[4096];
                        inputStream = body.byteStream();
                        outputStream = new FileOutputStream(file);
                        while (true) {
                            int read = inputStream.read(fileReader);
                            if (read == -1) {
                                break;
                            }
                            outputStream.write(fileReader, 0, read);
                        }
                        outputStream.flush();
                        return true;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                if(isSuccess){
                    // Marking the message SUCCESS and refreshing the adapter lets the list show
                    // the voice as playable.
                    xfMessage.setStatus(XFMessage.Status.SUCCESS);
                    if(adapter!=null)adapter.notifyDataSetChanged();
                    // When notice is true, mContext must be non-null, because the broadcast is
                    // sent through it.
                    if (notice) {
                        //发送收到新的语音消息广播,在界面可以监听到,他已经把消息下载下来了
                        Intent intent = new Intent(Constants.ACTION_NEW_VOICEMESSAGE);
                        intent.putExtra("voice_path", Constants.DIR_VOICE_APP + path);
                        mContext.sendBroadcast(intent);
                    }
                    // The view receives the full local voice path, the same value that the
                    // broadcast carries.
                    if(baseView!=null)baseView.onSuccess(Constants.DIR_VOICE_APP + path);
                }
            }
        }.execute();
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symbolic links. The file must then
     * start with the base path plus a separator, so a sibling such as "docs2/x" does not match a
     * base of "docs", and the base directory itself does not count as inside.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * 发送消息
     */
    public void saveMessage(final XFMessage xfMessage, final BaseView baseView){
        // Form fields are built here; MsgType is "U" for a personal chat and "G" for anything
        // else.
        Map<String, String> parameter=new HashMap<>();
        parameter.put("MsgType",xfMessage.getChatType()== XFMessage.ChatType.PersonageChat?"U":"G");
        String message = null;
        String address = null;
        String Baidulng  = null;
        String Baidulat = null;
        File file=null;
        // The payload depends on the message type. A type with no case here sends only MsgType and
        // TopicId.
        switch (xfMessage.getType()){
            case TXT:
                message=((TextMessageBody)xfMessage.getMessageBody()).getMessage();
                break;
            case IMAGE:
                file = ((ImageMessageBody)xfMessage.getMessageBody()).getFile();
                break;
            case LOCATION:
                address=xfMessage.getMessageBody().getAddress();
                Baidulng=xfMessage.getMessageBody().getLon();
                Baidulat=xfMessage.getMessageBody().getLat();
                break;
            case VOICE:
                file = ((AudioMessageBody)xfMessage.getMessageBody()).getAudioFile();
                break;
            case VIDEO:
                // Before upload, a video's encodedFileName holds a local file path. After a
                // successful save it is replaced with the server URL.
                file=new File(((VideoMessageBody)xfMessage.getMessageBody()).getEncodedFileName());
                break;
        }


        parameter.put("TopicId",xfMessage.getTopicId());
        if(message!=null)parameter.put("MsgContent",message);
        if(address!=null)parameter.put("SenderAddress",address);
        if(Baidulng!=null)parameter.put("BaiduLng",Baidulng);
        if(Baidulat!=null)parameter.put("BaiduLat",Baidulat);

        MultipartBody.Part body = null;
        // The file is attached only if it exists; a missing file does not fail the send but sends
        // the message with no attachment.
        if(file!=null&&file.exists()){
            // The media type is worked out from the file path, and the part is sent under the form
            // field name "common".
            final RequestBody requestBody = RequestBody.create(MediaType.parse(Util.getMediaType(file.getPath())), file);
            body = MultipartBody.Part.createFormData("common", file.getName(), requestBody);
        }

        Call<ResponseBody> call=null;
        // There are two API overloads: a multipart one when there is an attachment, and a plain
        // one otherwise.
        if(body!=null){
            call= HttpService.getApiService().saveMessage(parameter,body);
        }else{
            call= HttpService.getApiService().saveMessage(parameter);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body()!=null){
                        String result= new String(response.body().bytes());
                        Type type = new TypeToken<Result<List<XFMessage>>>(){}.getType();
                        Result<List<XFMessage>> messages= new Gson().fromJson(result,type);
                        // On code 200, the first returned row supplies the server's created time,
                        // message id and file URLs.
                        if (messages.getCode()==200){
                            xfMessage.setStatus(XFMessage.Status.SUCCESS);
                            // Progress is set to 100 on both success and failure, so any progress
                            // display stops either way.
                            xfMessage.progress = 100;
                            // The server time string is parsed to a date and reformatted for
                            // display.
                            xfMessage.setCreatedTime(DateUtils.getNormalTime(DateUtils.getStringToDate(messages.getData().get(0).getCreatedTime())));
                            // The inner try swallows any exception, so a reply missing some fields
                            // still reports success with whatever was copied before the error.
                            try {
                                xfMessage.setMessageId(messages.getData().get(0).getMessageId());
                                if(xfMessage.getType()== XFMessage.Type.IMAGE)
                                    ((ImageMessageBody)xfMessage.getMessageBody()).setImageUrl(messages.getData().get(0).getFileUrl());
                                if(xfMessage.getType()== XFMessage.Type.VOICE){
                                    ((AudioMessageBody)xfMessage.getMessageBody()).setUrl(messages.getData().get(0).getFileUrl());
                                    if(messages.getData().get(0).getDuartion()!=null)((AudioMessageBody)xfMessage.getMessageBody()).setSeconds(messages.getData().get(0).getDuartion());

                                }

                                if(xfMessage.getType()== XFMessage.Type.VIDEO){
                                    //保存视频把上传文件名返回值填时视频缩略图地址
                                    ((VideoMessageBody)xfMessage.getMessageBody()).setImageUrl(messages.getData().get(0).getThumbnailUrl());
                                    if(messages.getData().get(0).getDuartion()!=null)((VideoMessageBody)xfMessage.getMessageBody()).setSeconds(messages.getData().get(0).getDuartion());
                                    ((VideoMessageBody)xfMessage.getMessageBody()).setEncodedFileName(messages.getData().get(0).getFileUrl());//替换上传参数地址为服务器地址

                                }

                            } catch (Exception e) {
                            }
                            // On success the view receives the updated local message object
                            // itself.
                            if(baseView!=null)baseView.onSuccess(xfMessage);
                        }else{
                            // A non-200 code marks the message FAIL so the list can show that the
                            // send failed.
                            xfMessage.setStatus(XFMessage.Status.FAIL);
                            xfMessage.progress = 100;
                            if(baseView!=null)baseView.onFailed(messages.getMessage());
                        }
                    }
                } catch (IOException e) {
                    // A read error is printed, and the message status stays unchanged.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(baseView!=null)baseView.onFailed(t.toString());
            }
        });
    }

    /**
     * 拉取讨论组已读成员
     */
    public void getReadMembers(String parameter,final BaseView baseView){
        // Parsed with org.json instead of Gson; each entry in rows is then turned into a UserInfo
        // with Gson.
        HttpService.getApiService().readMembers(parameter).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result= new String(response.body().bytes());
                    JSONObject object=new JSONObject(result);
                    if(object.getInt("code")==200){
                        // The data field is read as a string and parsed again, which gives a
                        // JSONObject whether the server sent an object or a JSON string.
                        JSONObject dataObj=new JSONObject(new JSONObject(result).getString("data"));
                        JSONArray member=dataObj.getJSONArray("rows");
                        List<UserInfo> members=new ArrayList<>();
                        for(int i=0;i<member.length();i++){
                            UserInfo userInfo=new Gson().fromJson(member.getJSONObject(i).toString(),UserInfo.class);
                            members.add(userInfo);
                        }
                        if(baseView!=null)baseView.onSuccess(members);
                    }else if(baseView!=null){
                        // optString gives an empty string when no message field is present.
                        baseView.onFailed(object.optString("message"));
                    }
                } catch (IOException e) {
                    // Read and JSON errors are only printed, and the view hears nothing.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure reports an empty string.
                if(baseView!=null)baseView.onFailed("");
            }
        });
    }

    /**
     * 删除讨论组成员
     */
    public void deleteGroupUsers(String topicId,String users){
        // Fire-and-forget: both callbacks are empty, so the caller learns nothing about the
        // result.
        HttpService.getApiService().deleteGroupUsers(topicId,users).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * 添加讨论组成员
     */
    public void addGroupUsers(String topicId, String users, final BaseView baseView){
        // The body is parsed with org.json, and only the code and message fields are read.
        HttpService.getApiService().addGroupUsers(topicId,users).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result= new String(response.body().bytes());
                    JSONObject object=new JSONObject(result);
                    if(object.getInt("code")==200){
                        // Success is signalled with an empty string.
                        if(baseView!=null)baseView.onSuccess("");
                    }else if(baseView!=null){
                        baseView.onFailed(object.optString("message"));
                    }
                } catch (IOException e) {
                    // As in getReadMembers, parse and read errors are printed and the view gets no
                    // callback.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure reports an empty string, just as getReadMembers does.
                if(baseView!=null)baseView.onFailed("");
            }
        });
    }
}
