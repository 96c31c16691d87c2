/*
 * Downloads a file from the server, saves it under a local directory and reports the saved path to
 * a BaseView. downloadMessage derives the file name from the URL and starts the request; on a
 * successful HTTP response it hands the body to writeResponseBodyToDisk, which copies it to disk
 * on a background task and then calls onSuccess with the full local path.
 */
package com.mivelix.anbao.presenter;

import android.os.AsyncTask;

import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownLoadFilePresenter {
    /**
     * 下载文件
     */
    public void downloadMessage(String data, final String path, final BaseView baseView){
        // The name is everything after the last slash in data and is appended directly to path, so
        // path must already end with a separator; e.g. path "/sdcard/dl/" and data
        // "files/a/report.pdf" give "/sdcard/dl/report.pdf". With no slash, lastIndexOf is -1 and
        // the whole string is used.
        final String filePath= path+data.substring(data.lastIndexOf("/")+1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // enqueue is itself asynchronous, so this background task only issues the call and
                // returns at once.
                Call<ResponseBody> request = HttpService.getApiService().downloadFile(data);
                request.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()){
                            writeResponseBodyToDisk(response.body(),filePath,baseView);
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


    /**
     * Streams body to the file at path in 4096-byte chunks on a background thread, then calls
     * onSuccess(path) from onPostExecute once the copy has returned true.
     */
    private void writeResponseBodyToDisk(final ResponseBody body, final String path, final BaseView baseView){
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File file = new File(path);
                    if (!file.exists()) {
                        // Missing parent directories are created first so the FileOutputStream
                        // below can open the file; an existing file is opened from the start and
                        // overwritten.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    byte[] fileReader = new byte[4096];
                    InputStream inputStream = body.byteStream();
                    FileOutputStream outputStream = new FileOutputStream(file);
                    while (true){
                        int read = inputStream.read(fileReader);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(fileReader, 0, read);
                    }
                    outputStream.flush();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    outputStream.close();
                    return true;
                }catch (IOException e){
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean flag) {
                super.onPostExecute(flag);
                if (flag) {
                    if(baseView!=null){
                        baseView.onSuccess(path);
                    }
                }
            }
        }.execute();


    }
}
