/*
 * Shows the current user's check-in points for today and lets them pick one, take a watermarked
 * photo and submit a check-in with their current position. onCreate builds the views and the
 * horizontal list, then loads today's points through CarkPresenter. A successful load sorts the
 * points, selects the first, and starts a Baidu location client and a one-second clock. Location
 * fixes fill the address and coordinates and re-test the selected point's radius. A camera result
 * is watermarked, saved and uploaded, and the returned path lands in imgPath. card_up submits only
 * once a point, an address and imgPath are all present, and a local broadcast reloads the list.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.CommonAdapter;
import com.mivelix.anbao.adapters.base.ViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.dialog.LoadingDialog;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CarkDayBean;
import com.mivelix.anbao.presenter.CarkPresenter;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.presenter.UploadFilePresenter;
import com.mivelix.anbao.utils.BitmapUtil;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.PathUtil;
import com.mivelix.anbao.utils.SortUtils;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CardActivity extends BaseActivity {
    private NoticeBroadcastReceiver receiver;
    private TextView titleName;
    private ImageView close;
    private RelativeLayout card_con, card_result;
    private RecyclerView card_list;
    private Dialog dialog;
    private LinearLayout card_up;
    private RelativeLayout card_to_day;
    private TextView card_time, card_address, card_address_check;
    private TextView card_check_text;
    private TextView card_text;
    private ImageView card_img;
    private CommonAdapter<CarkDayBean> cardAdapter;
    /**
     * The adapter is built over this same list object, so getCarkList clears and refills it in
     * place and then calls notifyDataSetChanged instead of replacing it.
     */
    private List<CarkDayBean> carkDayBeans = new ArrayList<>();
    /**
     * One-shot guard: the system permission prompt is shown at most once per activity instance,
     * and later taps with a permission still missing only show the toast.
     */
    private boolean isPermission = true;
    /**
     * Replaced with a fresh file on every capture and read back by the launcher callback once the
     * camera returns.
     */
    private File cameraFile;
    /**
     * address and the two Baidu coordinate strings come from the location callback, and the
     * strings are what GpsPresenter receives. imgPath holds the path returned by the upload and is
     * cleared after a successful check-in.
     */
    private String address, baiduLat, baidulon, imgPath;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Numeric form of the latest fix, used for the radius test and for the request fields.
     */
    private double latitude, longitude;
    private LocationClient mLocationClient;
    /**
     * Stays null until a list load returns at least one point, and checkFrequency refuses to
     * submit while it is null.
     */
    private CarkDayBean selectDayBean; //当前选中天
    private CarkPresenter carkPresenter;
    private UploadFilePresenter filePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // Views must be bound before setAdapter uses card_list, and the adapter must exist before
        // the list load notifies it.
        initTitle();
        initView();
        setAdapter();
        getCarkList();
        // The reload receiver is registered last and is removed in onDestroy.
        initService();
    }

    private void initService() {
        receiver = new NoticeBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.huebang.check");
        // Priority only matters for ordered broadcasts, where it decides when this receiver runs
        // relative to others.
        intentFilter.setPriority(50);
        // RECEIVER_NOT_EXPORTED means broadcasts sent from outside the app are not delivered here.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initTitle() {
        // Hides the centred title and turns the left-hand text into a back button that carries the
        // screen name.
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(view -> finish());
        titleName.setText(getResources().getString(R.string.main_work_dk));
    }

    private void initView() {
        card_con = findViewById(R.id.card_con);
        card_result = findViewById(R.id.card_result);
        card_list = findViewById(R.id.card_list);
        card_up = findViewById(R.id.card_up);
        card_time = findViewById(R.id.card_time);
        card_address = findViewById(R.id.card_address);
        card_text = findViewById(R.id.card_text);
        close = findViewById(R.id.card_result_close);
        card_img = findViewById(R.id.card_img);
        card_to_day = findViewById(R.id.card_to_day);
        card_check_text = findViewById(R.id.card_check_text);
        card_address_check = findViewById(R.id.card_address_check);

        // Tapping the photo area goes through the permission check, which opens the camera only
        // when nothing is missing.
        card_img.setOnClickListener(view -> {
            setPermission();
        });

        card_up.setOnClickListener(view -> {
            // Submits whichever point is selected at the moment of the tap.
            checkFrequency(selectDayBean);
        });

        close.setOnClickListener(view -> {
            // The shrink animation is started, but the views are set to GONE straight away without
            // waiting for it to finish.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_small_out);
            card_result.startAnimation(anim);
            card_result.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
        });
        // An empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        card_result.setOnClickListener(view -> {
        });
    }

    private void setPermission() {
        ArrayList<String> permission = new ArrayList<>();
        permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permission.add(Manifest.permission.CAMERA);
        //返回没有授权的权限列表
        ArrayList<String> denidPermission = new ArrayList<String>();
        // Collects only the permissions not yet granted, so the request asks for just those.
        for (String p : permission) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                denidPermission.add(p);
            }
        }
        if (denidPermission.size() > 0) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPermission) {
                isPermission = false;
                // Request code 101 is what onRequestPermissionsResult matches on.
                requestPermissions(denidPermission.toArray(new String[denidPermission.size()]), 101);
            }
        } else {
            selectPicFromCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //有权限没有通过，需要申请
        if (requestCode == 101) {
            // Re-runs the check after the prompt: if everything is now granted the camera opens,
            // otherwise only the toast appears, because isPermission is already false.
            setPermission();
        }
    }

    /**
     * 拍照
     */
    private void selectPicFromCamera() {
        // Capture needs the external image directory, so with no SD card present the method stops
        // after a long toast.
        if (!Util.isExitsSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(context, st, Toast.LENGTH_LONG).show();
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The current time in milliseconds makes each capture a new file name.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), "ebangxf" + System.currentTimeMillis() + ".jpg");
        // Creates the image directory if it is missing, so the camera has a place to write.
        cameraFile.getParentFile().mkdirs();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(
                        CardActivity.this,
                        getApplicationInfo().packageName + ".provider",
                        cameraFile) : Uri.fromFile(cameraFile));
        launcher.launch(cameraIntent);
    }

    /**
     * registerForActivityResult is called from a field initialiser because it has to be registered
     * before the activity starts. The callback ignores the result code and proceeds only when the
     * capture file exists.
     */
    private ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (cameraFile != null && cameraFile.exists()) {
            try {
                //添加人名、日期时间和地址水印
                Bitmap bitmap = BitmapUtil.rotateBitmapByDegree(BitmapUtil.scaleBitmap(cameraFile.getAbsolutePath(), 1024), BitmapUtil.getBitmapDegree(cameraFile.getAbsolutePath()));
                Bitmap markBitmap;
                String markContent;
                // The watermark has name and time on separate lines, plus the address as a third
                // line when a location fix has supplied one.
                if (address != null && !address.equals("")) {
                    markContent = BaseApplication.getInstance().getUserInfo().getDisplayName()
                            + "\n" + DateUtils.getTimeDate()
                            + "\n" + address;
                } else {
                    markContent = BaseApplication.getInstance().getUserInfo().getDisplayName()
                            + "\n" + DateUtils.getTimeDate();
                }
                markBitmap = BitmapUtil.watermarkBitmap(this, bitmap, null, markContent);
                //保存加水印后的图片
                BitmapUtil.bitmapToFile(cameraFile, markBitmap);
                card_img.setImageBitmap(markBitmap);
                updataFile(cameraFile.getAbsolutePath());
                // Only the source bitmap is recycled, because markBitmap is still shown in
                // card_img.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
    });

    public class MyLocationListener extends BDAbstractLocationListener{
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (bdLocation != null) {
                //只处理GPS、离线、网络和缓存定位成功的结果
                int type = bdLocation.getLocType();
                // Only these four result types count as a fix; any other type leaves the previous
                // position and address in place.
                if (type == BDLocation.TypeGpsLocation
                        || type == BDLocation.TypeOffLineLocation
                        || type == BDLocation.TypeNetWorkLocation
                        || type == BDLocation.TypeCacheLocation) {
                    // Keeps both a string form, for GpsPresenter, and a double form, for the
                    // radius test and the check request.
                    baiduLat = bdLocation.getLatitude() + "";
                    baidulon = bdLocation.getLongitude() + "";
                    latitude = bdLocation.getLatitude();
                    longitude = bdLocation.getLongitude();
                    address = bdLocation.getAddrStr();
                    card_address.setText(address);
                    // Runs on each accepted fix, which with the 5000 ms scan span is about every
                    // five seconds.
                    setSpatial();
                }
            }
        }
    }

    private void initLocation() {
        try {
            // Each call creates a new client, so stopLocation must run first when restarting, as
            // getCarkList does.
            mLocationClient = new LocationClient(context.getApplicationContext());
            mLocationClient.setLocOption(getLocOption());
            mLocationClient.start();
            // The listener is kept in a field so stopLocation can unregister the same instance.
            myLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(myLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LocationClientOption getLocOption() {
        LocationClientOption mOption = new LocationClientOption();
        //设置定位模式
        mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //返回的定位结果是百度经纬度
        mOption.setCoorType("bd09ll");
        //设置发起定位请求的间隔时间为5000ms
        mOption.setScanSpan(5000);
        //返回的定位结果包含地址信息
        mOption.setIsNeedAddress(true);
        //打开GPS
        mOption.setOpenGps(true);
        mOption.setAddrType("all");
        return mOption;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * messages from the Timer thread update card_time on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    card_time.setText(DateUtils.getTimeDate());
                    break;
            }
        }
    };

    /**
     * Fires at once and then every 1000 ms, so the clock text refreshes each second.
     */
    private void startTime() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }


    /**
     * Checks timerTask and then nulls both fields, so a second call does nothing. purge drops the
     * cancelled task from the timer's queue.
     */
    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
            timerTask = null;
        }
    }

    private MyLocationListener myLocationListener;

    /**
     * The client itself is kept, but initLocation replaces it on the next start.
     */
    private void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stop();
            if (myLocationListener != null) {
                mLocationClient.unRegisterLocationListener(myLocationListener);
            }
        }
    }

    private void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        card_list.setLayoutManager(linearLayoutManager);
        // Lays the check-in points out in one horizontal row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cardAdapter = new CommonAdapter<CarkDayBean>(this, R.layout.item_cark, carkDayBeans) {
            @Override
            protected void convert(ViewHolder holder, CarkDayBean bean, int position) {
                TextView name = (TextView) holder.getView(R.id.item_cark_name);
                TextView time = (TextView) holder.getView(R.id.item_cark_time);
                TextView check_updata = (TextView) holder.getView(R.id.item_cark_updata);
                TextView f_time = (TextView) holder.getView(R.id.item_cark_f_time);
                // f_time shows the scheduled time, and the time line further down shows the actual
                // check-in time.
                f_time.setText(DateUtils.getCheckTime(bean.getFCheckTime()));
                // selectDayBean is not null here because items only reach the list in getCarkList,
                // which sets the selection before notifying the adapter. A match on CheckId gets
                // the green background and white text.
                if (bean.getCheckId().equals(selectDayBean.getCheckId())) {
                    holder.getView(R.id.cark_item).setBackgroundResource(R.drawable.btn_bg_green);
                    name.setTextColor(getColor(R.color.white));
                    f_time.setTextColor(getColor(R.color.white));
                    time.setTextColor(getColor(R.color.white));
                } else {
                    holder.getView(R.id.cark_item).setBackgroundResource(R.drawable.btn_bg_gray);
                    name.setTextColor(getColor(R.color.black));
                    time.setTextColor(getColor(R.color.gray));
                    f_time.setTextColor(getColor(R.color.gray));
                }
                // Type "D" shows the point's check type, type "L" shows a fixed temporary check-in
                // label, and any other type leaves the name text unchanged.
                switch (bean.getType()) {
                    case "D":
                        name.setText(bean.getCheckType());
                        break;
                    case "L":
                        name.setText("临时打卡");
                        break;
                }
                // Status "Y" or "N" both count as checked in and show the check time with a
                // checked suffix; a null or any other status shows the not-checked text.
                if (bean.getStatus() != null && (bean.getStatus().equals("Y") || bean.getStatus().equals("N"))) {
                    time.setText(DateUtils.getCheckTime(bean.getCheckTime()) + "已打卡");
                } else {
                    time.setText("未打卡");
                }

                check_updata.setOnClickListener(view -> {

                });

                // Selecting a point refreshes the panel and redraws the list so the highlight
                // moves.
                holder.getView(R.id.cark_item).setOnClickListener(view -> {
                    selectDayBean = bean;
                    showFoDay();
                    notifyDataSetChanged();
                });

            }
        };
        card_list.setAdapter(cardAdapter);
    }

    /**
     * For status "Y" or "N", the capture area is hidden and a summary is shown. For example, type
     * "D" gives the check type, a line break, then the time with a checked suffix. Any other
     * status shows the capture area and resets the range text to red "not in range", and
     * setSpatial replaces that text only for status "W".
     */
    private void showFoDay() {
        if (selectDayBean.getStatus() != null && (selectDayBean.getStatus().equals("Y") || selectDayBean.getStatus().equals("N"))) {
            card_to_day.setVisibility(View.GONE);
            card_check_text.setVisibility(View.VISIBLE);
            switch (selectDayBean.getType()) {
                case "D":
                    card_check_text.setText(selectDayBean.getCheckType() + "\n" + DateUtils.getCheckTime(selectDayBean.getCheckTime()) + "已打卡");
                    break;
                case "L":
                    card_check_text.setText("临时打卡" + "\n" + DateUtils.getCheckTime(selectDayBean.getCheckTime()) + "已打卡");
                    break;
            }
        } else {
            card_to_day.setVisibility(View.VISIBLE);
            card_check_text.setVisibility(View.GONE);
            card_address_check.setTextColor(getColor(R.color.red));
            card_address_check.setText("你不在打卡范围内");
        }
    }

    private void getCarkList() {
        if (carkPresenter == null) {
            carkPresenter = new CarkPresenter();
        }
        Map<String, String> map = new HashMap<>();
        // The request sends the user ID and today's date from DateUtils under the keys UserId and
        // Day.
        map.put("UserId", BaseApplication.getInstance().getUserInfo().getUserId());
        map.put("Day", DateUtils.getDayDate());
        carkPresenter.toDayfrequency(map, new BaseView<List<CarkDayBean>>() {
            @Override
            public void onSuccess(List<CarkDayBean> bean) {
                // Clearing first makes a reload replace the earlier points instead of appending to
                // them.
                carkDayBeans.clear();
                if (bean != null && bean.size() > 0) {
                    for (CarkDayBean bean1 : bean) {
                        carkDayBeans.add(bean1);
                    }
                    if (carkDayBeans.size() > 0) {
                        // Sorted by SortUtils.CheckMsgTime, and the first item becomes the default
                        // selection. Location and the clock start only when there is at least one
                        // point; those of an earlier load are stopped first.
                        Collections.sort(carkDayBeans, new SortUtils.CheckMsgTime());
                        selectDayBean = carkDayBeans.get(0);
                        showFoDay();
                        // Stopping first keeps a broadcast-triggered reload from leaving a second
                        // timer or location client running.
                        stopTimer();
                        stopLocation();
                        initLocation();
                        startTime();
                    } else {
                        card_con.setVisibility(View.GONE);
                        card_result.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null or empty list hides the content area and shows the result overlay
                    // instead.
                    card_con.setVisibility(View.GONE);
                    card_result.setVisibility(View.VISIBLE);
                }
                if (cardAdapter != null) {
                    cardAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String msg) {
                // A failed load is shown the same way as an empty list.
                card_con.setVisibility(View.GONE);
                card_result.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updataFile(String path) {
        if (filePresenter == null) {
            filePresenter = new UploadFilePresenter();
        }
        // Shares the dialog field with checkFrequency, and each callback closes whatever dialog
        // that field holds at the time.
        dialog = LoadingDialog.createLoadingDialog(this, "上传中...");
        dialog.show();
        filePresenter.uploadFile(path, new BaseView<String>() {
            @Override
            public void onSuccess(String bean) {
                // The server's path for the upload becomes the FileUrl of the next check-in; on
                // failure imgPath keeps its previous value.
                imgPath = bean;
                LoadingDialog.closeDialog(dialog);
            }

            @Override
            public void onFailed(String msg) {
                LoadingDialog.closeDialog(dialog);
            }
        });
    }

    /**
     * Checks run in this order: point selected, address known, photo uploaded, time reached. The
     * first that fails shows a message and returns without sending anything.
     */
    private void checkFrequency(CarkDayBean bean) {
        if (carkPresenter == null) {
            carkPresenter = new CarkPresenter();
        }
        Map<String, String> map = new HashMap<>();
        if (bean == null) {
            Toast.makeText(this, "请选择打卡点", Toast.LENGTH_SHORT).show();
            return;
        }
        map.put("CheckId", bean.getCheckId());
        if (address != null && !address.equals("")) {
            // Coordinates go out as decimal strings through concatenation, for example 39.9
            // becomes "39.9".
            map.put("BaiduLng", longitude + "");
            map.put("BaiduLat", latitude + "");
            map.put("Address", address);
        } else {
            Toast.makeText(this, "没有位置，请打开位置信息", Toast.LENGTH_SHORT).show();
            return;
        }
        if (imgPath != null && !imgPath.equals("")) {
            map.put("FileUrl", imgPath);
        } else {
            Toast.makeText(this, "请拍照", Toast.LENGTH_SHORT).show();
            return;
        }
        // The "not yet time" dialog is shown whenever DateUtils.getTimeLong returns false for the
        // point's scheduled time and the current date.
        if (!DateUtils.getTimeLong(bean.getFCheckTime(), DateUtils.getCurrentDate())) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle("提示")
                    .setMessage("未到打卡时间")
                    .setNegativeButton("确定", (dialog, which) -> {
                        dialog.dismiss();
                        dialog.cancel();
                    }).show();
            return;
        }
        dialog = LoadingDialog.createLoadingDialog(this, "打卡中...");
        dialog.show();

        // The position is saved through GpsPresenter before the check request and does not depend
        // on its outcome.
        new GpsPresenter().saveGps(this, baiduLat, baidulon, null);

        carkPresenter.frequencyCheck(map, new BaseView<CarkDayBean>() {
            @Override
            public void onSuccess(CarkDayBean bean) {
                LoadingDialog.closeDialog(dialog);
                // The local item is found by CheckId and takes the server's fields. The check time
                // is parsed with getStringToDate and reformatted with getNormalTime before
                // display.
                for (CarkDayBean bean1 : carkDayBeans) {
                    if (bean1.getCheckId().equals(bean.getCheckId())) {
                        bean1.setCheckTime(DateUtils.getNormalTime(DateUtils.getStringToDate(bean.getCheckTime())));
                        bean1.setBaiduLat(bean.getBaiduLat());
                        bean1.setBaiduLng(bean.getBaiduLng());
                        bean1.setAddress(bean.getAddress());
                        bean1.setFileUrl(bean.getFileUrl());
                        bean1.setStatus(bean.getStatus());
                        break;
                    }
                }
                // selectDayBean refers to an item inside carkDayBeans, so after the copy above the
                // panel shows the checked-in summary.
                showFoDay();
                if (cardAdapter != null) {
                    cardAdapter.notifyDataSetChanged();
                }
                Animation anim = AnimationUtils.loadAnimation(CardActivity.this, R.anim.anim_small_in);
                card_result.startAnimation(anim);
                card_result.setVisibility(View.VISIBLE);
                close.setVisibility(View.VISIBLE);
                card_text.setText("打卡成功");
                // Clearing imgPath and restoring the camera icon means the next check-in needs a
                // new photo.
                imgPath = null;
                card_img.setImageResource(R.mipmap.chat_tool_camera);
            }

            @Override
            public void onFailed(String msg) {
                // On failure only the dialog closes, and imgPath is kept so a retry can reuse the
                // uploaded photo.
                LoadingDialog.closeDialog(dialog);
            }
        });
    }

    private void setSpatial() {
        // Only status "W" points are tested. The circle is centred on the point's FBaiduLat and
        // FBaiduLng with a radius parsed from getFRadius. For example, a radius of 200 with the
        // fix 100 m from the centre gives the colorL "in range" text.
        if (selectDayBean != null && selectDayBean.getStatus() != null && selectDayBean.getStatus().equals("W")) {
            if (SpatialRelationUtil.isCircleContainsPoint(new LatLng(Double.valueOf(selectDayBean.getFBaiduLat()), Double.valueOf(selectDayBean.getFBaiduLng())),
                    Integer.valueOf(selectDayBean.getFRadius()), new LatLng(latitude, longitude))) {
                card_address_check.setTextColor(getColor(R.color.colorL));
                card_address_check.setText("你已在打卡范围内");
            } else {
                card_address_check.setTextColor(getColor(R.color.red));
                card_address_check.setText("你不在打卡范围内");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clock and location updates and removes the receiver registered in initService.
        stopTimer();
        stopLocation();
        unregisterReceiver(receiver);
    }

    class NoticeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For an ordered broadcast, aborting stops lower-priority receivers from getting it.
            if (isOrderedBroadcast()) {
                //          终止广播 广播将不再向后传播
                abortBroadcast();
            }
            // A matching action reloads today's points, which also restarts location and the clock
            // when points exist.
            if (intent.getAction().equals("com.huebang.check")) {
                getCarkList();
            }
        }
    }
}
