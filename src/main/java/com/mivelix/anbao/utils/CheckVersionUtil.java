/*
 * Checks the server for a newer build, asks the user to update, downloads the package with a
 * progress dialog and a notification, and can launch the system installer. checkVersion compares
 * the server's AppVersion with the caller's code and posts a dialog message, and the OK button
 * posts START_DOWNLOAD. downloadApk streams the body to app storage on a worker thread, whose
 * listener posts progress, INSTALL or TYPE_ERROR_ADK back. All dialog and toast work runs in
 * mHandler, so neither the network callbacks nor the worker thread touch views. The fields
 * downloadUrl, versionName, releaseNotes and installUrl carry data between these steps and are set
 * in that order.
 */
package com.mivelix.anbao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.mivelix.anbao.R;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.http.callback.ProgressListener;
import com.mivelix.anbao.presenter.ApkUpdatePresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CheckVersionUtil {
    /**
     * Must be an Activity: it hosts the dialogs and is passed to requestDismissKeyguard.
     */
    private Activity context;
    public static final int TYPE_APP_VERSION = 1;
    public static final int TYPE_START_ADK = 2;
    public static final int TYPE_PROGRESS_ADK = 3;
    public static final int START_DOWNLOAD = 4;//开始下载adk
    public static final int INSTALL = 6;//安装APP
    public static final int SHOW_DIALOG_WIFI = 7;
    public static final int SHOW_DIALOG_3G = 8;
    public static final int SHOW_TOAST = 9;
    public static final int SHOW_TOAST_MSG = 10;
    public static final int FINISH_DOWNLOAD = 5;
    public static final int TYPE_ERROR_ADK = 11;
    public static final String APP_PACKAGE_NAME = "EBangXFApp";
    private ProgressDialog mProgress = null;
    private String downloadUrl = null;
    private String versionName = null;
    /**
     * Set on the download thread just before onFinish posts INSTALL, so the handler always reads
     * the path of the finished file.
     */
    private String installUrl;
    private boolean isHttps = true;
    private int type;//安装方式，type=1时自动安装
    private boolean isCancel;
    private String releaseNotes;//更新内容

    /**
     * The progress dialog is built once and reused for every download. setCancelable(false)
     * overrides the true that getProgress sets, so the back key cannot close it; the handler
     * closes it on INSTALL, FINISH_DOWNLOAD or TYPE_ERROR_ADK.
     */
    public CheckVersionUtil(Activity context, int type) {
        this.context = context;
        this.type = type;
        mProgress = getProgress(context, null, "正在下载更新.....", false, true);
        mProgress.setCancelable(false);
        mProgress.setOnCancelListener(dialog -> {isCancel = true;
            dialog.cancel();});
    }

    /**
     * Inside the callback, the String type parameter hides the int field: the comparison with
     * "nwe" reads this argument, while INSTALL later uses the field.
     */
    public void checkVersion(int oldVersionCode, String type, boolean isHttps) {
        this.isHttps = isHttps;
        new ApkUpdatePresenter().getLastVersion(isHttps, new BaseView<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject json;
                JSONObject json1;
                int code;
                int xinCode = 0;
                String fileUri = "";
                try {
                    json = new JSONObject(result);
                    code = json.getInt("code");
                    // Any code other than 200, or an AppVersion that does not parse as a number,
                    // ends the check silently with no dialog.
                    if (code != 200)
                        return;
                    json1 = json.getJSONObject("data");
                    try {
                        xinCode = Integer.parseInt(json1.getString("AppVersion").trim());
                        releaseNotes = json1.getString("ReleaseNotes");
                    } catch (Exception e) {
                        return;
                    }
                    fileUri = json1.getString("FileUri");
                } catch (JSONException e) {
                    // A JSONException is only logged, and execution continues with xinCode and
                    // fileUri as far as they were parsed. For example, a missing data object
                    // leaves xinCode at 0, so no dialog appears for any positive old code.
                    e.printStackTrace();
                }
                Log.i("version", "old:" + oldVersionCode + "  new:" + xinCode);
                // Equal codes show the up-to-date toast only for the "nwe" check type. A lower
                // server code, or equal codes with another type, do nothing.
                if (oldVersionCode == xinCode && "nwe".equals(type)) {
                    mHandler.sendEmptyMessage(SHOW_TOAST);
                    return;
                }
                // A higher server code stores the URL and a name such as "v42" for 42, then picks
                // the Wi-Fi or mobile prompt; that name later forms the file name.
                if (Util.isWifi(context) && oldVersionCode < xinCode) {
                    downloadUrl = fileUri;
                    versionName = "v" + xinCode;
                    mHandler.sendEmptyMessage(SHOW_DIALOG_WIFI);
                } else if (!Util.isWifi(context) && oldVersionCode < xinCode) {
                    downloadUrl = fileUri;
                    versionName = "v" + xinCode;
                    mHandler.sendEmptyMessage(SHOW_DIALOG_3G);
                }

            }

            @Override
            public void onFailed(String string) {
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this object; every view change in this class goes through it.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 安装apk
                case INSTALL:
                    // The progress dialog closes before installation starts; installApp then acts
                    // only when the constructor's type is 1.
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress.cancel();
                    }
                    installApp(installUrl, type);
                    break;
                case TYPE_START_ADK:
                    if (mProgress != null) {
                        mProgress.show();
                    }
                    break;
                case START_DOWNLOAD:
                    downloadApk();
                    break;
                case FINISH_DOWNLOAD:
                    if (mProgress != null) {
                        mProgress.cancel();
                    }
                    break;
                case TYPE_PROGRESS_ADK:
                    if (mProgress != null) {
                        mProgress.setProgress((Integer) msg.obj);
                    }
                    break;
                case SHOW_DIALOG_WIFI:
                    showUploadDialog(downloadUrl, "", SHOW_DIALOG_WIFI);
                    break;
                case SHOW_DIALOG_3G:
                    showUploadDialog(downloadUrl, "", SHOW_DIALOG_3G);
                    break;
                case SHOW_TOAST:
                    Toast.makeText(context, R.string.version_is_new,
                            Toast.LENGTH_SHORT).show();
                    break;
                case SHOW_TOAST_MSG:
                    // Expects the text in the message's Bundle under the key "MSG".
                    if (msg.getData() != null)
                        Toast.makeText(context, msg.getData().getString("MSG"),
                                Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_ERROR_ADK:
                    if (mProgress != null) {
                        mProgress.dismiss();
                        mProgress.cancel();
                    }
                    Toast.makeText(context, R.string.version_is_error, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    public void showUploadDialog(String apkurl, String versionName, int msgWhat) {
        String showText = null;
        String title = null;
        // msgWhat picks the network wording; release notes, when present, are appended below it.
        if (msgWhat == SHOW_DIALOG_3G) {
            title = "发现新版本";
            showText = "当前网络为3G/4G连接,确定更新吗?";
        } else if (msgWhat == SHOW_DIALOG_WIFI) {
            title = "发现新版本";
            showText = "当前wifi连接,确定更新吗?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(title);
        if (releaseNotes != null && !releaseNotes.equals(""))
            showText += "\n更新内容为：\n" + releaseNotes;
        builder.setMessage(showText);
        // Not cancelable, so the user must choose a button. OK routes START_DOWNLOAD through the
        // handler, and cancel just closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mHandler.sendEmptyMessage(START_DOWNLOAD);
                    }
                });

        builder.setNegativeButton(
                context.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }


    private void downloadApk() {
        if (mProgress != null) {
            mProgress.show();
        }
        // The notification must exist before the call starts, because the progress, finish and
        // error paths all update or cancel it.
        showNotification();
        HttpService.getApiService(false).
                downloadFile(downloadUrl).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The body is written on a new thread so file I/O stays off the thread that
                    // delivers Retrofit callbacks. The listener then runs on that new thread,
                    // which is why dialog changes are posted to mHandler while the notification is
                    // updated directly.
                    Thread th = new Thread(new FileDownloadRun(response, new ProgressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(int progress) {
                            updataNotification(progress);
                            Message msg = new Message();
                            msg.what = TYPE_PROGRESS_ADK;
                            msg.obj = progress;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onFinish(String localPath) {
                            cancelNotification();
                            mHandler.sendEmptyMessage(INSTALL);
                        }

                        @Override
                        public void onError(String msg) {
                            cancelNotification();
                            mHandler.sendEmptyMessage(TYPE_ERROR_ADK);
                        }
                    }));
                    th.start();
                } else {
                    // An unsuccessful HTTP status ends the same way as a transport failure: the
                    // notification is removed and the error toast is shown.
                    cancelNotification();
                    mHandler.sendEmptyMessage(TYPE_ERROR_ADK);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                cancelNotification();
                mHandler.sendEmptyMessage(TYPE_ERROR_ADK);
            }
        });
    }

    /**
     * 下载文件线程
     */
    class FileDownloadRun implements Runnable {
        Response<ResponseBody> mResponseBody;
        ProgressListener mProgressListener;

        public FileDownloadRun(Response<ResponseBody> responseBody, final ProgressListener progressListener) {
            mResponseBody = responseBody;
            mProgressListener = progressListener;

        }

        @Override
        public void run() {
            writeResponseBodyToDisk(mResponseBody.body(), mProgressListener);
        }
    }

    /**
     * Streams the body into app storage. It calls onStart first, then onProgress after each chunk,
     * then onFinish with the path, or onError when reading or writing throws.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, ProgressListener progressListener) {
        if (progressListener != null) {
            progressListener.onStart();
        }
        try {
            // The app's own files: no other app can replace the package before it is installed.
            installUrl = context.getFilesDir() +
                    "/vxft_" + versionName + ".apk";
            File apkFile = new File(installUrl);
            // A file left by an earlier download of the same version is removed first.
            if (apkFile.exists()) {
                apkFile.delete();
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4 KB chunks until read returns -1 at the end of the body.
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(apkFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    if (progressListener != null) {
                        // Multiplying before dividing keeps integer precision: 2048 of 8192 bytes
                        // gives 2048*100/8192 = 25.
                        progressListener.onProgress((int) (fileSizeDownloaded * 100 / fileSize));
                    }
                }
                outputStream.flush();
                // Closed before onFinish so the file is complete when the installer opens it. The
                // second close in finally then has no effect, per the Closeable contract.
                outputStream.close();
                if (progressListener != null) {
                    progressListener.onFinish(apkFile.getPath());
                }

                return true;
            } catch (IOException e) {
                if (progressListener != null) {
                    progressListener.onError(e.toString());
                }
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
            // Reached when one of the closes in finally throws; no listener callback is made on
            // this path.
            return false;
        }
    }

    /**
     * @param url         apk url
     * @param installType 为1时自动安装
     */
    public void installApp(String url, int installType) {
        // Only installType 1 wakes the device and opens the installer; any other value leaves the
        // file in storage.
        if (installType == 1) {
            showApp();
            // The installer opens 500 ms after the screen is woken and the keyguard is dismissed.
            new Handler().postDelayed(() -> {
                // Readable by the installer, writable by this app alone.
                Util.chmod("644", url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider
                            .getUriForFile(context, context.getApplicationInfo().packageName + ".provider", new File(url));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(new File(url)),
                            "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
            }, 500);
        }
    }

    public void showApp() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakelock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        // The 600000 ms (10 minute) timeout releases the lock automatically, and ON_AFTER_RELEASE
        // then keeps the screen on briefly.
        mWakelock.acquire(600000);
        //创建KeyguardManager实例
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        //解除锁屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This call needs an Activity, which is why context is typed as one; older versions
            // use the KeyguardLock API instead.
            km.requestDismissKeyguard(context, null);
        } else {
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguard");
            kl.disableKeyguard(); //解锁
        }

    }


    public ProgressDialog getProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is always cancelable here, whatever the argument; the constructor sets it
        // back to false.
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * One id serves show, update and cancel, so progress replaces the same notification instead of
     * adding new ones.
     */
    private final int NOTIFICATION_ID = 137;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * 显示通知
     */
    private void showNotification() {
        // 定义Notification的各种属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 唯一的渠道id
            String id = "down";
            // 用户可以看到的渠道名字
            CharSequence name = "下载";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Since Android O a notification posts only to an existing channel, and the builder
            // below uses the same "down" id. Creating an existing channel id again does not reset
            // the user's settings for it.
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // 用户可以看到的渠道描述
            String description = "正在下载";
            channel.setDescription(description);
            // 设置沉默通知
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0});
            context.getSystemService(NotificationManager.class).
                    createNotificationChannel(channel);
        }

        builder = new NotificationCompat.Builder(context, "down")
                .setSmallIcon(R.mipmap.xfc_icon)
                .setContentTitle("下载进度")
                .setContentText("正在下载")
                .setSound(null)
                .setProgress(100, 0, false);


        Notification notification = builder.build();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 更新通知
     */
    private void updataNotification(int process) {
        // Valid only between showNotification and cancelNotification, because outside that window
        // builder and notificationManager are null.
        builder.setProgress(100, process, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
        // Nulling both ends the notification's life; the next download calls showNotification
        // again and rebuilds them.
        notificationManager = null;
        builder = null;
    }

}
