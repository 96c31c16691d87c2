/*
 * Builds a field report from a Baidu map location, an optional voice clip, a photo (camera or
 * gallery), a video (recorded or picked) and a free-text remark, then uploads it as a multipart
 * request. onCreate wires the views, starts a repeating location client and creates a reverse
 * geocoder. The first good location fix centers the map and fills the address label. Dragging the
 * map moves a pin and geocodes its center, and the overlay's confirm button copies that pin and
 * address into the report. Media choices set typeNumber, pass through setPermission to launch an
 * intent, and come back through onActivityResult, which stores the paths that savePhoto later
 * checks and sends.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.audio.AudioView;
import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.dialog.LoadingDialog;
import com.mivelix.anbao.dialog.PhotoSelectDialog;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.GpsPresenter;
import com.mivelix.anbao.presenter.PhotoPresenter;
import com.mivelix.anbao.utils.BitmapUtil;
import com.mivelix.anbao.utils.GetPathFromUri4kitkat;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PhotoTranActivity extends BaseActivity {
    /**
     * Request code for picking a stored video. It is sent from setPermission and handled in
     * onActivityResult.
     */
    public static final int REQUEST_HIS_VIDEO = 203;
    /**
     * Request code for VideoRecorderActivity. Its result carries the path in the "videoPath"
     * extra.
     */
    public static final int REQUEST_TAKE_VIDEO = 201;
    /**
     * Length of the recorded clip in seconds. A value of 0 makes playAudio and savePhoto ignore
     * auidoPath even when a path is set.
     */
    private float audioTime;
    private String auidoPath;
    /**
     * Set only by the first location fix and sent only to GpsPresenter. Moving the map pin never
     * changes it, unlike lat.
     */
    private String baiduLat;
    private String baidulon;
    /**
     * Capture target created by useCamera. It is set back to null when the camera returns without
     * writing the file.
     */
    private File cameraFile;
    private TextView dataAddressTv;
    private LinearLayout dataAudio;
    private ImageView dataAudioImg;
    private EditText dataDirections;
    private LinearLayout dataPicture;
    private ImageView dataPictureImg;
    private LinearLayout dataVideo;
    private ImageView dataVideoImg;
    /**
     * Sent as BaiduLat. It starts from the first location fix and is overwritten by the confirmed
     * pin, as a decimal string like lon.
     */
    private String lat;
    /**
     * Current map center, updated on every map status change. It stays null until the map first
     * moves.
     */
    private LatLng latLng;
    private String lon;
    /**
     * Last address returned without error by the reverse geocoder. Because geocoding is
     * asynchronous, it can lag behind latLng.
     */
    private String mAddress;
    private BaiduMap mBaiduMap;
    private GeoCoder mCoder;
    private LocationClient mLocationClient;
    private RelativeLayout mapDiolog;
    /**
     * The single pin that follows the map center. The old one is removed before each new one is
     * added.
     */
    private Marker marker;
    private TextView negative_button;
    private String photoPath;
    private PhotoSelectDialog photoSelectDialog;
    private TextView positive_button;
    private PhotoPresenter presenter;
    private TextView titleName;
    private String videoPath;
    private PhotoSelectDialog videoSelectDialog;
    /**
     * Lets only one location fix drive the map. Later periodic fixes are ignored.
     */
    private boolean isFristLocation = true;
    private MapView mMapView = null;
    /**
     * Allows one system permission request per user choice. It is reset to true each time a menu
     * option is picked.
     */
    private boolean isPermission = true;
    /**
     * Selected media action: -1 until a choice is made, 0 camera, 1 gallery photo, 2 stored video.
     */
    private int typeNumber = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // initView must run before startLocation because startLocation uses mMapView. The geocoder
        // is created last, so any map change before that skips geocoding because startGeoCoder
        // checks for null.
        initTitle();
        initView();
        startLocation();
        initCeoCoder();
    }

    /**
     * Builds the needed permissions: storage read and write always, plus CAMERA only for type 0.
     * It then either asks for the missing ones or runs the chosen action. For example, a gallery
     * pick with both storage permissions already granted goes straight to openGallery.
     */
    private void setPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (this.typeNumber == 0) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        List<String> listNoPermission = new ArrayList<>();
        for (String permission : permissionList) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listNoPermission.add(permission);
            }
        }
        // A toast shows on every call that still lacks permissions. The system request is made
        // only while isPermission is true, so after a denial the re-check from
        // onRequestPermissionsResult just shows the toast and stops, with no request loop.
        if (listNoPermission.size() > 0) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (this.isPermission) {
                this.isPermission = false;
                // Request code 101 is the one onRequestPermissionsResult matches.
                requestPermissions(listNoPermission.toArray(new String[listNoPermission.size()]), 101);
                return;
            }
            return;
        }
        // 0: take photo, 1: pick photo from gallery, 2: pick video
        if (this.typeNumber == 0) {
            useCamera();
        } else if (this.typeNumber == 1) {
            openGallery();
        } else if (this.typeNumber == 2) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_HIS_VIDEO);
        }
    }

    /**
     * Runs the permission check again after the system dialog, so a grant continues directly into
     * the camera, gallery or video picker without a second tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            setPermission();
        }
    }

    private void initView() {
        this.mMapView = (MapView) findViewById(R.id.mMapView);
        this.mBaiduMap = this.mMapView.getMap();
        this.mMapView.showZoomControls(false);
        // Starting zoom is 18, which already passes the minimum of 17 that mapAnimateToPoint
        // enforces.
        this.mMapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(18.0f));
        this.dataDirections = (EditText) findViewById(R.id.dataDirections);
        this.dataAddressTv = (TextView) findViewById(R.id.dataAddressTv);
        this.dataAudio = (LinearLayout) findViewById(R.id.dataAudio);
        this.dataPicture = (LinearLayout) findViewById(R.id.dataPicture);
        this.dataVideo = (LinearLayout) findViewById(R.id.dataVideo);
        this.dataAudioImg = (ImageView) findViewById(R.id.dataAudioImg);
        // AudioView handles recording on the audio tile and reports the finished file path and its
        // duration in seconds.
        new AudioView(this.dataAudio, this).setListener(new AudioView.OnRecordFinishListener() {
            @Override
            public void onListener(String filePath, float seconds) {
                onAudioRecorded(filePath, seconds);
            }
        });
        this.dataAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAudio(view);
            }
        });
        this.dataPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is created once and reused. onActivityResult dismisses this same
                // instance after camera and gallery results.
                if (PhotoTranActivity.this.photoSelectDialog == null) {
                    PhotoTranActivity.this.photoSelectDialog = new PhotoSelectDialog(PhotoTranActivity.this);
                    PhotoTranActivity.this.photoSelectDialog.setOnSelectPhoto(new PhotoSelectDialog.OnSelectPhoto() {
                        @Override
                        public void onSelected(int which) {
                            onPhotoOptionSelected(which);
                        }
                    });
                }
                // The window is dimmed to half alpha while the menu shows.
                PhotoTranActivity.this.photoSelectDialog.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                // Only a gallery pick sets photoPath, so a camera photo on its own does not show
                // the preview.
                if (PhotoTranActivity.this.photoPath != null) {
                    PhotoTranActivity.this.photoSelectDialog.showPhotoPreview();
                }
                Util.setWindowAlpha(PhotoTranActivity.this, 0.5f);
            }

            // Option 0 asks for camera access and captures a photo, 1 asks for storage access and
            // opens the gallery, and 2 opens the image viewer. Other values do nothing.
            private void onPhotoOptionSelected(int which) {
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            // The list holds at most one message. It is empty when no gallery
                            // photo has been chosen, and the viewer still opens at index 0.
                            List<XFMessage> xfMessageList = new ArrayList<>();
                            if (PhotoTranActivity.this.photoPath != null && !PhotoTranActivity.this.photoPath.equals("")) {
                                XFMessage message = new XFMessage();
                                ImageMessageBody imageBody = new ImageMessageBody();
                                imageBody.setFile(new File(PhotoTranActivity.this.photoPath));
                                message.setMessageBody(imageBody);
                                xfMessageList.add(message);
                            }
                            Intent intent = new Intent(context, ShowMutilImageActivity.class);
                            intent.putParcelableArrayListExtra("datalist", (ArrayList) xfMessageList);
                            intent.putExtra("from", ChatActivity.class.toString());
                            intent.putExtra("currentitem", 0);
                            intent.putExtra("isEdie", true);
                            context.startActivity(intent);
                            return;
                        }
                        return;
                    }
                    PhotoTranActivity.this.typeNumber = 1;
                    PhotoTranActivity.this.isPermission = true;
                    PhotoTranActivity.this.setPermission();
                    return;
                }
                PhotoTranActivity.this.typeNumber = 0;
                PhotoTranActivity.this.isPermission = true;
                PhotoTranActivity.this.setPermission();
            }
        });
        this.dataVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhotoTranActivity.this.videoSelectDialog == null) {
                    PhotoTranActivity.this.videoSelectDialog = new PhotoSelectDialog(PhotoTranActivity.this);
                    PhotoTranActivity.this.videoSelectDialog.setOnSelectPhoto(new PhotoSelectDialog.OnSelectPhoto() {
                        @Override
                        public void onSelected(int which) {
                            onVideoOptionSelected(which);
                        }
                    });
                }
                PhotoTranActivity.this.videoSelectDialog.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                if (PhotoTranActivity.this.videoPath != null) {
                    PhotoTranActivity.this.videoSelectDialog.showPhotoPreview();
                }
                Util.setWindowAlpha(PhotoTranActivity.this, 0.5f);
            }

            // Option 0 starts the recorder with no permission check, 1 goes through setPermission
            // to pick a stored video, and 2 plays videoPath, passed as both arguments.
            private void onVideoOptionSelected(int which) {
                if (which != 0) {
                    if (which != 1) {
                        if (which == 2) {
                            VideoInfoController ctr = new VideoInfoController();
                            ctr.watchSDKVideo(PhotoTranActivity.this, PhotoTranActivity.this.videoPath, PhotoTranActivity.this.videoPath);
                            return;
                        }
                        return;
                    }
                    PhotoTranActivity.this.typeNumber = 2;
                    PhotoTranActivity.this.isPermission = true;
                    PhotoTranActivity.this.setPermission();
                    return;
                }
                // The path comes back in the "videoPath" extra.
                PhotoTranActivity.this.startActivityForResult(new Intent(PhotoTranActivity.this, VideoRecorderActivity.class), REQUEST_TAKE_VIDEO);
            }
        });
        this.dataPictureImg = (ImageView) findViewById(R.id.dataPictureImg);
        this.dataVideoImg = (ImageView) findViewById(R.id.dataVideoImg);
        this.mapDiolog = (RelativeLayout) findViewById(R.id.mapDiolog);
        this.negative_button = (TextView) findViewById(R.id.negative_button);
        this.positive_button = (TextView) findViewById(R.id.positive_button);
        this.dataAddressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddressClick(view);
            }
        });
        this.mapDiolog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMapDialogClick(view);
            }
        });
        this.negative_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeClick(view);
            }
        });
        this.positive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPositiveClick(view);
            }
        });
        // Only onMapStatusChange acts. The start and finish callbacks are empty.
        this.mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reson) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Each change stores the new center and starts an asynchronous reverse geocode, so
                // mAddress updates later in the geocoder listener. It then swaps the pin to the
                // new center.
                PhotoTranActivity.this.latLng = mapStatus.target;
                PhotoTranActivity.this.startGeoCoder(mapStatus.target);
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.b_poi_hl);
                MarkerOptions option = new MarkerOptions().position(PhotoTranActivity.this.latLng).icon(bitmap);
                if (PhotoTranActivity.this.marker != null) {
                    PhotoTranActivity.this.marker.remove();
                }
                PhotoTranActivity.this.marker = (Marker) PhotoTranActivity.this.mMapView.getMap().addOverlay(option);
            }
        });
        findViewById(R.id.dataConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClick(view);
            }
        });
    }

    /**
     * Switches the audio tile's icon to show that a clip exists and keeps its path and length for
     * playback and upload.
     */
    private void onAudioRecorded(String filePath, float seconds) {
        this.dataAudioImg.setImageResource(R.mipmap.audio_record);
        this.auidoPath = filePath;
        this.audioTime = seconds;
    }

    /**
     * Plays only a clip with a non-empty path and a non-zero length. The player is released inside
     * the playback callback.
     */
    private void playAudio(View v) {
        if (this.auidoPath != null && !this.auidoPath.equals("") && this.audioTime != 0.0f) {
            XFMediaPlayerManager.playSound(this.auidoPath, new XFMediaPlayerManager.PlayerCallBack() {
                @Override
                public void onPlayerBack(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
    }

    private void onAddressClick(View v) {
        // The picker overlay is shown here and hidden by a tap on it, by cancel or by confirm.
        this.mapDiolog.setVisibility(View.VISIBLE);
    }

    /**
     * A tap on the overlay background closes the picker without storing the pin.
     */
    private void onMapDialogClick(View v) {
        this.mapDiolog.setVisibility(View.GONE);
    }

    /**
     * Cancel closes the picker. lat, lon and the address label keep their previous values.
     */
    private void onNegativeClick(View v) {
        this.mapDiolog.setVisibility(View.GONE);
    }

    /**
     * Stores the pin as plain decimal strings, for example latitude 34.75 becomes "34.75". The
     * label gets the last geocoded address. Before the map has moved there is no pin, and the
     * coordinates stay as they are.
     */
    private void onPositiveClick(View v) {
        if (this.latLng != null) {
            this.lon = this.latLng.longitude + "";
            this.lat = this.latLng.latitude + "";
        }
        // If no geocode has succeeded yet, mAddress is null and the label shows empty text, which
        // savePhoto then rejects with the choose-a-place toast.
        this.dataAddressTv.setText(this.mAddress);
        this.mapDiolog.setVisibility(View.GONE);
    }

    private void onConfirmClick(View v) {
        savePhoto();
    }

    /**
     * Checks run in order. The address label must be non-empty, and at least one of the four media
     * fields must be non-null. The second check tests only for null, so a recorded path with
     * audioTime 0 passes it even though no audio part is added below.
     */
    private void savePhoto() {
        if (this.dataAddressTv.getText().toString().isEmpty()) {
            Toast.makeText(this, "请选择地点", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.cameraFile == null && this.photoPath == null && this.videoPath == null && this.auidoPath == null) {
            Toast.makeText(this, "请添加语音或图片或视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.presenter == null) {
            this.presenter = new PhotoPresenter();
        }
        // Remark is added only when the text box is non-empty. lat and lon go in as stored, even
        // if no fix or pin has set them yet.
        Map<String, String> param = new HashMap<>();
        param.put("Address", this.dataAddressTv.getText().toString());
        param.put("BaiduLat", this.lat);
        param.put("BaiduLng", this.lon);
        if (!this.dataDirections.getText().toString().isEmpty()) {
            param.put("Remark", this.dataDirections.getText().toString());
        }
        // Parts are added in this order: audio, camera photo, gallery photo, video. Each uses the
        // same form field name "common" (see getFileBody).
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (this.auidoPath != null && !this.auidoPath.equals("") && this.audioTime != 0.0f) {
            parts.add(getStrPathBody(this.auidoPath));
        }
        if (this.cameraFile != null && this.cameraFile.exists()) {
            parts.add(getFileBody(this.cameraFile));
        }
        if (this.photoPath != null && !this.photoPath.equals("")) {
            parts.add(getStrPathBody(this.photoPath));
        }
        if (this.videoPath != null && !this.videoPath.equals("")) {
            parts.add(getStrPathBody(this.videoPath));
        }
        // The loading dialog is closed in both the success and the failure callback.
        final Dialog loadingDialog = LoadingDialog.createLoadingDialog(this, "提交中...");
        loadingDialog.show();
        // Sends the first-fix coordinates, not the chosen pin, with no callback. This call is made
        // before the upload and does not depend on its result.
        new GpsPresenter().saveGps(this, this.baiduLat, this.baidulon, null);
        this.presenter.savePhotoTran(param, parts, new BaseView() {
            @Override
            public void onSuccess(Object s) {
                LoadingDialog.closeDialog(loadingDialog);
                Toast.makeText(PhotoTranActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                // The screen closes only on success. On failure it stays open with the same data,
                // so the user can submit again.
                Util.finish(PhotoTranActivity.this);
            }

            @Override
            public void onFailed(String msg) {
                LoadingDialog.closeDialog(loadingDialog);
                Toast.makeText(PhotoTranActivity.this, "提交失败," + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Converts a stored path to a File and hands it to getFileBody, so a path to a missing file
     * yields null.
     */
    private MultipartBody.Part getStrPathBody(String path) {
        File file = new File(path);
        return getFileBody(file);
    }

    /**
     * Returns null for a null or missing file. Otherwise it builds a part named "common" whose
     * content type comes from Util.getMediaType on the file path and whose file name is the file's
     * own name.
     */
    private MultipartBody.Part getFileBody(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(Util.getMediaType(file.getPath())), file);
        return MultipartBody.Part.createFormData("common", file.getName(), requestFile);
    }

    /**
     * Clearing the field after destroy turns any later startGeoCoder call into a no-op.
     */
    private void destroyGeoCoder() {
        if (this.mCoder != null) {
            this.mCoder.destroy();
            this.mCoder = null;
        }
    }

    /**
     * The request is asynchronous. Its result arrives in the listener set in initCeoCoder.
     */
    private void startGeoCoder(LatLng latLng) {
        if (this.mCoder != null) {
            this.mCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng).newVersion(500));
        }
    }

    /**
     * Forward geocode results are ignored. A reverse result with an error, or a null result,
     * leaves mAddress at its previous value.
     */
    private void initCeoCoder() {
        if (this.mCoder == null) {
            this.mCoder = GeoCoder.newInstance();
            this.mCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                    if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                        PhotoTranActivity.this.mAddress = reverseGeoCodeResult.getAddress();
                    }
                }
            });
        }
    }

    /**
     * Uses bd09ll coordinates, which the Baidu map can show without conversion. Address output is
     * turned on so the first fix can fill the label. The client keeps reporting at the scan span
     * until onDestroy stops it.
     */
    private void startLocation() {
        this.mMapView.showZoomControls(false);
        this.mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setAddrType("all");
        this.mLocationClient.setLocOption(option);
        MyLocationListener listener = new MyLocationListener();
        this.mLocationClient.registerLocationListener(listener);
        this.mLocationClient.start();
    }

    /**
     * Receives each fix from the location client. Only the first fix with code 61 or 161 is used.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            int code = location.getLocType();
            // Only the first successful GPS or network fix moves the map
            if ((code == 61 || code == 161) && PhotoTranActivity.this.isFristLocation) {
                PhotoTranActivity.this.isFristLocation = false;
                // Both coordinate pairs are set from the same fix. Later, only lat and lon are
                // replaced, by a confirmed map pin.
                PhotoTranActivity.this.lat = location.getLatitude() + "";
                PhotoTranActivity.this.lon = location.getLongitude() + "";
                PhotoTranActivity.this.baiduLat = location.getLatitude() + "";
                PhotoTranActivity.this.baidulon = location.getLongitude() + "";
                PhotoTranActivity.this.mapAnimateToPoint(location.getLatitude(), location.getLongitude());
                // This own-position marker is kept apart from the pin field and is never removed.
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_markc);
                MarkerOptions option = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).icon(bitmap);
                option.zIndex(4);
                PhotoTranActivity.this.mMapView.getMap().addOverlay(option);
                if (PhotoTranActivity.this.dataAddressTv != null) {
                    // Filling the label here lets the report be submitted without ever opening the
                    // map picker.
                    PhotoTranActivity.this.dataAddressTv.setText(location.getAddrStr());
                }
            }
        }
    }

    /**
     * Hides the centered title and turns the left text into a labelled back button.
     */
    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        this.titleName = (TextView) findViewById(R.id.txt_image_left);
        this.titleName.setVisibility(View.VISIBLE);
        this.titleName.setText("上报");
        this.titleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleClick(view);
            }
        });
    }

    private void onTitleClick(View view) {
        finish();
    }

    /**
     * Raises the zoom to at least 17 before animating to the point. For example, 18 stays 18 and
     * 15 jumps to 17. Any exception is swallowed, which leaves the map where it was.
     */
    private void mapAnimateToPoint(Double lat, Double lon) {
        try {
            MapStatusUpdate mapStatus = MapStatusUpdateFactory.newLatLng(new LatLng(lat, lon));
            if (this.mBaiduMap.getMapStatus().zoom < 17.0f) {
                this.mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17.0f));
            }
            this.mBaiduMap.animateMapStatus(mapStatus);
        } catch (Exception e) {
        }
    }

    public void useCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A new file is used on each call. Because "/ebang/images" is joined directly to the
        // timestamp, the file sits in the ebang folder with a name like images123.jpg, and mkdirs
        // creates that folder.
        this.cameraFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/ebang/images" + System.currentTimeMillis() + ".jpg");
        this.cameraFile.getParentFile().mkdirs();
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".provider", this.cameraFile) : Uri.fromFile(this.cameraFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 200);
    }

    /**
     * Result code 202 is handled in onActivityResult, which turns the returned URI into photoPath.
     */
    public void openGallery() {
        Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, null);
        openGalleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openGalleryIntent, 202);
    }

    /**
     * resultCode is not checked. Each branch looks at its data, then dismisses the menu that
     * started the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                // The file exists only if the camera wrote it. It is then scaled with 1024,
                // rotated by its EXIF angle and written back over itself, so the upload sends the
                // processed image. Without it there is no camera photo to send.
                if (!this.cameraFile.exists()) {
                    this.cameraFile = null;
                } else {
                    try {
                        Bitmap scaledBmp = BitmapUtil.scaleBitmap(this.cameraFile.getAbsolutePath(), 1024);
                        Bitmap photoBmp = BitmapUtil.rotateBitmapByDegree(scaledBmp, BitmapUtil.getBitmapDegree(this.cameraFile.getAbsolutePath()));
                        BitmapUtil.bitmapToFile(this.cameraFile, photoBmp);
                        String mParmasPhotoPath = this.cameraFile.getAbsolutePath();
                        if (photoBmp != null) {
                            photoBmp.recycle();
                        }
                        // The picture tile shows the processed camera file, falling back to the
                        // hugh image if it fails to load.
                        Glide.with(this).load("file://" + mParmasPhotoPath).error(R.mipmap.hugh).into(this.dataPictureImg);
                    } catch (Exception e) {
                    }
                }
                this.photoSelectDialog.dismiss();
                return;
            // A recording replaces any earlier picked video path.
            case REQUEST_TAKE_VIDEO:
                if (data != null) {
                    this.videoPath = data.getStringExtra("videoPath");
                    this.dataVideoImg.setImageResource(R.mipmap.audio_record_play);
                }
                this.videoSelectDialog.dismiss();
                return;
            case 202:
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // sendPicByUri turns the gallery URI into the path that is uploaded and
                        // shown in the picture tile.
                        this.photoPath = BitmapUtil.sendPicByUri(uri, this);
                        Glide.with(this).load("file://" + this.photoPath).error(R.mipmap.hugh).into(this.dataPictureImg);
                    }
                }
                this.photoSelectDialog.dismiss();
                return;
            // The content URI is resolved to a file path, and a later pick replaces a recorded
            // video.
            case REQUEST_HIS_VIDEO:
                if (data != null) {
                    Uri selectedVideo = data.getData();
                    if (selectedVideo != null) {
                        this.videoPath = GetPathFromUri4kitkat.getPath(this, selectedVideo);
                        this.dataVideoImg.setImageResource(R.mipmap.audio_record_play);
                    }
                }
                this.videoSelectDialog.dismiss();
                return;
            default:
                return;
        }
    }

    /**
     * Forwards the activity lifecycle to MapView so the map resumes with the screen.
     */
    @Override
    protected void onResume() {
        this.mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the map along with the activity.
        this.mMapView.onPause();
        super.onPause();
    }

    /**
     * Releases the geocoder, stops location updates, then destroys the map. mMapView is null from
     * here on.
     */
    @Override
    protected void onDestroy() {
        destroyGeoCoder();
        this.mLocationClient.stop();
        this.mBaiduMap.setMyLocationEnabled(false);
        this.mMapView.onDestroy();
        this.mMapView = null;
        super.onDestroy();
    }
}
