/*
 * Hosts VideoRecorderFragment once the storage, camera and audio permissions are all granted.
 * setPermission collects the missing ones and asks for them only on its first call.
 * onRequestPermissionsResult calls it again, which either shows the fragment or, if any permission
 * is still denied, only shows a toast. showSettingLayout adds the fragment under its tag only if
 * none is found, then makes the container visible.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.fragment.VideoRecorderFragment;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;

public class VideoRecorderActivity extends BaseActivity {
    public FragmentManager mSupportFragmentManager;
    private View videoRecorder;
    /**
     * True until the first permission request, so the system prompt appears at most once for each
     * activity instance.
     */
    private boolean isPermission = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        mSupportFragmentManager = getSupportFragmentManager();
        videoRecorder = findViewById(R.id.videoRecorder);
        setPermission();
    }

    private void setPermission(){
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.RECORD_AUDIO);
        ArrayList<String> permissions = new ArrayList<>();
        for (String permission : permissionList) {
            // Example: with only CAMERA denied, only CAMERA is requested.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        if (permissions.size() > 0) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPermission) {
                isPermission = false;
                String[] p = permissions.toArray(new String[permissions.size()]);
                // Request code 101 is what onRequestPermissionsResult matches to run the check
                // again.
                requestPermissions(p, 101);
            }
        } else {
            showSettingLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                setPermission();
                break;
        }
    }

    private void showSettingLayout() {
        try {
            VideoRecorderFragment videoRecorderFragment = (VideoRecorderFragment) this.findFragment(VideoRecorderFragment.TAG);
            // The tag lookup keeps a fragment that was added earlier, or restored by the
            // FragmentManager, from being added a second time.
            if (videoRecorderFragment == null) {
                FragmentTransaction mFragmentTransaction = mSupportFragmentManager.beginTransaction();
                videoRecorderFragment = (VideoRecorderFragment) VideoRecorderFragment.instantiate(
                        getApplicationContext(), VideoRecorderFragment.class.getName(),
                        null);
                mFragmentTransaction.add(R.id.videoRecorder, videoRecorderFragment,
                        VideoRecorderFragment.TAG);

                mFragmentTransaction.commit();
            }
            videoRecorder.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Casts whatever is found under the tag to BaseFragment, and returns null when no fragment
     * carries that tag.
     */
    private BaseFragment findFragment(String tag) {
        return (BaseFragment)mSupportFragmentManager.findFragmentByTag(tag);
    }
}
