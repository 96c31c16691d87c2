/*
 * Lets the user replace their profile picture with a camera shot or a gallery image. A click on
 * either row sets type and calls setPermission. setPermission asks once per click for any missing
 * storage permissions (and camera permission for the camera) and launches the matching picker once
 * everything is granted. onActivityResult turns the captured or picked image into a file path,
 * hands it to FaceCropUI, and on a successful crop shows the cropped file in head. onResume
 * reloads the server avatar through Glide each time the screen comes back.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.utils.PathUtil;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.util.ArrayList;

public class FaceChangeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell apart the three startActivityForResult
     * calls.
     */
    public static final int REQUEST_CODE_CAMERA = 18;
    public static final int REQUEST_CODE_LOCAL = 19;
    public static final int REQUEST_CODE_CROP = 20;
    ImageView head;
    private LinearLayout lnyCarme, lnyPhoto;
    /**
     * Allows one permission request per click: onClick sets it to true and setPermission clears it
     * before requesting, so the re-check after onRequestPermissionsResult only shows a toast when
     * permissions are still denied.
     */
    private boolean isPermission = true;
    private Intent intent;
    /**
     * 拍照的图片文件
     */
    private File cameraFile;
    //0 相机，1相册
    private int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏文字颜色及图标为深色
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        setContentView(R.layout.activity_facechange);
        head = (ImageView) findViewById(R.id.head);
        lnyCarme = findViewById(R.id.lnyCarme);
        lnyCarme.setOnClickListener(this);
        lnyPhoto = findViewById(R.id.lnyPhoto);
        lnyPhoto.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserFace();
    }

    /**
     * 拍照 相册获取权限
     */
    private void setPermission() {
        // Storage permissions are always checked, and camera permission only when type is 0; with
        // everything granted, type 0 opens the camera, type 1 the gallery, and -1 does nothing.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (type == 0) {
            permissions.add(Manifest.permission.CAMERA);
        }
        ArrayList<String> noPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                noPermission.add(permission);
            }
        }
        if (noPermission.size() > 0) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPermission) {
                isPermission = false;
                // Request code 101 routes the answer back to setPermission through
                // onRequestPermissionsResult.
                requestPermissions(noPermission.toArray(new String[noPermission.size()]), 101);
            }

        } else {
            if (type == 0) {
                selectPicFromCamera();
            } else if (type == 1) {
                selectPicFromPhoto();
            }
        }
    }

    /**
     * 拍照获取图片
     */
    private void selectPicFromCamera() {
        // Stops with a toast when external storage is unavailable, since the photo is written
        // there.
        if (!Util.isExitsSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(getApplicationContext(), st, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 文件夹路径
        String pathUrl = PathUtil.getInstance().getImagePath();
        // A millisecond timestamp gives each capture its own file name; mkdirs creates the image
        // folder when it is missing.
        String imageName = "ebangxf" + System.currentTimeMillis() + ".jpg";
        cameraFile = new File(pathUrl, imageName);
        cameraFile.getParentFile().mkdirs();
        Uri uri = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", cameraFile);
        } else {
            uri = Uri.fromFile(cameraFile);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_OUTPUT makes the camera write to cameraFile, so onActivityResult checks that file
        // instead of reading the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 从相册获取图片
     */
    private void selectPicFromPhoto() {

        // The gallery returns a content URI in data.getData(), which onActivityResult resolves to
        // a file path.
        intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_LOCAL);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-running setPermission re-checks the current grants; because isPermission is now
        // false, it will not ask a second time.
        if (requestCode == 101) {
            setPermission();
        }
    }

    @Override
    public void onClick(View v) {
        int resid = v.getId();
        if (resid == R.id.lnyCarme) {
            type = 0;
            isPermission = true;
            setPermission();

        } else if (resid == R.id.lnyPhoto) {
            type = 1;
            isPermission = true;
            setPermission();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery branch: a content URI is resolved through the resolver's cursor; when no cursor
        // comes back, the URI's path is treated as a plain file that must exist. Either way the
        // path goes to FaceCropUI under the key path.
        if (requestCode == REQUEST_CODE_LOCAL) {// 本地图片
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    String filePath = null;
                    Cursor cursor = getContentResolver().query(selectedImage,
                            null, null, null, null);
                    String cantFindPictures = getResources().getString(R.string.cant_find_pictures);
                    if (cursor != null) {
                        // The gallery row's "_data" column holds the file path. No row, no such
                        // column, a null value or the literal string "null" means there is no
                        // local file.
                        boolean hasRow = cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex("_data");
                        filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (filePath == null || filePath.equals("null")) {
                            Toast toast = Toast.makeText(this, cantFindPictures, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                    } else {
                        File file = new File(selectedImage.getPath());
                        if (!file.exists()) {
                            Toast toast = Toast.makeText(this, cantFindPictures, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        filePath = file.getAbsolutePath();
                    }
                    // 跳转到裁剪页面
                    Intent intent = new Intent(this, FaceCropUI.class);
                    intent.putExtra("path", filePath);
                    startActivityForResult(intent, REQUEST_CODE_CROP);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {// 拍照
            // Camera branch ignores resultCode and goes on to cropping only when cameraFile exists
            // on disk.
            if (cameraFile != null && cameraFile.exists()) {
                Intent intent = new Intent(this, FaceCropUI.class);
                intent.putExtra("path", cameraFile.getAbsolutePath());
                startActivityForResult(intent, REQUEST_CODE_CROP);
            }

        } else if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            String cropImagePath = data.getStringExtra("cropImagePath");
            head.setImageDrawable(BitmapDrawable.createFromPath(cropImagePath));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The avatar URL is the server base URL joined with the user's icon path; a failed load falls
     * back to a bundled image, and nothing loads when getUserInfo is null.
     */
    private void loadUserFace() {
        if (BaseApplication.getInstance().getUserInfo() != null)
            Glide.with(this).load(HttpService.getHttpUrl() + BaseApplication.getInstance().getUserInfo().getIcon()).error(R.mipmap.hugh).into(head);
    }


}
