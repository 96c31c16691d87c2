/*
 * Shows the app's current settings and lets the user change them, reading values from static
 * fields in SysInfo, UrlContent and GpsService and writing each change back to both the static
 * field and stored settings. Turning GPS on goes through setPermission and
 * onRequestPermissionsResult, and only starts GpsService once three phone permissions are granted.
 * The cache size is computed on a worker thread and posted to the main thread; clearing the cache
 * empties the directories in lstCaseFile and then recomputes the size. Saving a new server address
 * and pressing exit both lead to exitApp, which logs out, tears down the process state and opens
 * LoginActivity.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.cache.FileCacheManger;
import com.mivelix.anbao.components.SwitchButton;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.dialog.WarnTipDialog;
import com.mivelix.anbao.presenter.LoginPresenter;
import com.mivelix.anbao.service.GpsService;
import com.mivelix.anbao.utils.AppManager;
import com.mivelix.anbao.utils.FileSizeUtil;
import com.mivelix.anbao.utils.FileUtil;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Factory;
import org.linphone.core.VideoDefinition;

/**
 * 设置.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private TextView titleName;
	/**
	 * Each switch starts from its SysInfo flag in initView and is toggled by hand in onClick,
	 * which this activity receives as their click listener.
	 */
	private SwitchButton swbGps, swSPTC, swb_audioplay, swb_updata_jingqing;
	private RelativeLayout rlyOfflineMap, rly_clearcache, rlyServer, rlyUpdate,rlyVideoType;
	private TextView txt_cache, txt_server, txt_version,txtVideoType,gpsTime,txtSipType;
	private LinearLayout lnyTopic;
	private TextView txt_mqtt_topic;

	/**
	 * Time of the last tap on rlyServer, used to detect a double tap; 0 means no first tap is
	 * waiting.
	 */
	private long mPressedTime = 0;
	/**
	 * True until the first permission request is made; after that setPermission only shows a toast
	 * and never asks again while this activity lives.
	 */
	private boolean isGps = true;

	/**
	 * Directories treated as cache: setFileCache sums their size and the clear-cache action
	 * deletes their contents, not the directories themselves.
	 */
	List<String> lstCaseFile = new ArrayList<String>() {
		{
			add(Constants.DIR_VOICE_APP);
			add(FileCacheManger.CACHE_AUDIO_SEND_PATH);
			add(Constants.DIR_APP_MICRO_VIDEO);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initTitle and initView look up views in it.
		setContentView(R.layout.activity_setting);
		StatusBarUtil.setRootViewFitsSystemWindows(this, true);
		//设置状态栏文字颜色及图标为深色
		StatusBarUtil.setStatusBarDarkTheme(this, true);
		initTitle();
		initView();
	}

	private void initView() {
		swbGps = (SwitchButton) findViewById(R.id.swb_gps);
		swbGps.setOnClickListener(this);
		// Each switch takes the matching static SysInfo flag, so the screen shows the values in
		// effect in the running process.
		if (SysInfo.bOpenGps) {
			swbGps.turnOn();
		} else {
			swbGps.turnOff();
		}
		swSPTC = (SwitchButton) findViewById(R.id.swb_sptc);
		swSPTC.setOnClickListener(this);
		if (SysInfo.bSPTC) {
			swSPTC.turnOn();
		} else {
			swSPTC.turnOff();
		}
		swb_audioplay = (SwitchButton) findViewById(R.id.swb_audioplay);
		swb_audioplay.setOnClickListener(this);
		if (SysInfo.bAutoAudioPlay) {
			swb_audioplay.turnOn();
		} else {
			swb_audioplay.turnOff();
		}
		swb_updata_jingqing = (SwitchButton) findViewById(R.id.swb_updata_jingqing);
		swb_updata_jingqing.setOnClickListener(this);
		if (SysInfo.isJingqingHint) {
			swb_updata_jingqing.turnOn();
		} else {
			swb_updata_jingqing.turnOff();
		}

		rlyOfflineMap = (RelativeLayout) findViewById(R.id.rlyOfflineMap);
		rlyOfflineMap.setOnClickListener(this);

		rly_clearcache = (RelativeLayout) findViewById(R.id.rly_clearcache);
		rly_clearcache.setOnClickListener(this);
		txt_cache = (TextView) findViewById(R.id.txt_cache);
		// setFileCache only starts a thread, so the empty catch covers just a failure to start it.
		try {
			setFileCache();
		} catch (Exception ex) {
		}

		rlyServer = (RelativeLayout) findViewById(R.id.rlyServer);
		rlyServer.setOnClickListener(this);
		lnyTopic = (LinearLayout) findViewById(R.id.lnyTopic);
		txt_mqtt_topic = (TextView) findViewById(R.id.txvTopic);
		// The topic row is hidden or shown by double-tapping rlyServer.
		txt_mqtt_topic.setText(SysInfo.MQTT_TOPIC.toString());
		txt_server = (TextView) findViewById(R.id.txt_server);
		txt_server.setOnClickListener(this);
		txt_server.setText(UrlContent.IP);

		rlyUpdate = (RelativeLayout) findViewById(R.id.rlyUpdate);
		rlyUpdate.setOnClickListener(this);
		txt_version = (TextView) findViewById(R.id.txt_version);
		PackageInfo pinfo = Util.getPackageInfo(context);
		if (pinfo != null) {
			// For example, versionName "1.2" and versionCode 5 show as "v1.2 - 5".
			txt_version.setText("v" + pinfo.versionName + " - " + pinfo.versionCode);
		} else {
			txt_version.setText("");
		}

		findViewById(R.id.btnexit).setOnClickListener(this);

		rlyVideoType=findViewById(R.id.rlyVideoType);
		txtVideoType=findViewById(R.id.txtVideoType);
		txtVideoType.setText(SysInfo.core.getCore().getPreferredVideoDefinition().getName());
		rlyVideoType.setOnClickListener(view -> {
			// The list is rebuilt on each tap; reses[i] is the name of videoDefinitions[i], so the
			// picked index selects both the label and the value applied to the core by name.
			VideoDefinition[] videoDefinitions= Factory.instance().getSupportedVideoDefinitions();
			String[] reses=new String[videoDefinitions.length];
			for (int i=0;i<videoDefinitions.length;i++){
				reses[i]=videoDefinitions[i].getName();
			}

			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("视频分辨率")
					.setItems(reses,  (dialog, which) -> {
						txtVideoType.setText(videoDefinitions[which].getName());
						SysInfo.core.getCore().setPreferredVideoDefinitionByName(videoDefinitions[which].getName());

					})
					.show();

		});

		gpsTime=findViewById(R.id.txt_gps_tip_time);
		gpsTime.setText(GpsService.span_time+"秒");
		gpsTime.setOnClickListener(view -> {
			// The interval can only be edited while the GPS switch is off.
			if (swbGps.isOn()){
				Toast.makeText(this,"定位已开启,无法修改",Toast.LENGTH_LONG).show();
				return;
			}
			showGpsTime();
		});

		txtSipType=findViewById(R.id.txtSipType);
		txtSipType.setText(SysInfo.LinphoneRegistration);
		findViewById(R.id.rlySipType).setOnClickListener(view -> {
			// The picked index gives both the label and the value, which goes into
			// SysInfo.LinphoneRegistration and is stored under "GBREG".
			String[] names={"Udp","Tcp"};
			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("sip注册方式")
					.setItems(names, (dialogInterface, i) -> {
						txtSipType.setText(names[i]);
						SysInfo.LinphoneRegistration=names[i];
						SysInfo.saveStringSettings(this,"GBREG",names[i]);
					})
					.show();

		});

		// Both rows open WebViewActivity, passing a page title in "name" and a page address in
		// "url".
		findViewById(R.id.rlyYSZC).setOnClickListener(view -> {
			Intent intent=new Intent(this,WebViewActivity.class);
			intent.putExtra("name","隐私政策");
			intent.putExtra("url","https://app.example:7978/yszc.html");
			startActivity(intent);
		});
		findViewById(R.id.rlyFWXY).setOnClickListener(view -> {
			Intent intent=new Intent(this,WebViewActivity.class);
			intent.putExtra("name","服务协议");
			intent.putExtra("url","https://app.example:7978/fwxy.html");
			startActivity(intent);
		});

	}

	/**
	 * The field accepts digits only; the value is applied only if it is greater than 3.
	 */
	private void showGpsTime() {
		EditText ed=new EditText(this);
		ed.setHint("请输入定位间隔(秒)");
		ed.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setView(ed)
				.setPositiveButton("确定", (dialogInterface, i) -> {
					// Empty input or a value of 3 or less is rejected with a toast; for example
					// "10" sets span_time to 10, is saved as the string "10" under "gpsTime", and
					// the label shows "10秒".
					if (ed.getText().toString().equals("")||Integer.valueOf(ed.getText().toString())<=3){
						Toast.makeText(this,"定位间隔太短",Toast.LENGTH_LONG).show();
					}else {
						GpsService.span_time=Integer.valueOf(ed.getText().toString());
						SysInfo.saveStringSettings(this,"gpsTime",""+GpsService.span_time);
						gpsTime.setText(GpsService.span_time+"秒");
						// The service is stopped, then restarted 500 ms later so it picks up the
						// new span_time, but only while GPS is on. Nothing restarts if the input
						// was rejected.
						stopService(new Intent(this, GpsService.class));
						new Handler().postDelayed(() -> {
							if (SysInfo.bOpenGps) {
								startService(new Intent(this, GpsService.class));
							}
						},500);
					}
					// The dialog is closed whether the value was accepted or rejected.
					dialogInterface.cancel();
					dialogInterface.dismiss();
				}).setNegativeButton("取消",  (dialog, which) -> {
					dialog.cancel();
					dialog.dismiss();

				})
				.show();
	}

	/**
	 * The centre title is hidden and the left text view serves as both the title and the back
	 * button.
	 */
	private void initTitle() {
		findViewById(R.id.txt_title).setVisibility(View.GONE);
		titleName = (TextView) findViewById(R.id.txt_image_left);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText("设置");
		titleName.setOnClickListener(view -> finish());
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.swb_gps) {
			// Turning off stops the service, clears the flag and the collected locations, and
			// stores false; turning on is left to setPermission, which flips the switch only when
			// permissions allow.
			if (swbGps.isOn()) {
				swbGps.turnOff();
				stopService(new Intent(this, GpsService.class));
				SysInfo.bOpenGps = false;
				SysInfo.listGeoIfos.clear();
				// bOpenGps and isJingqingHint are stored in this activity's own preferences from
				// getPreferences, while bSPTC and bAutoAudioPlay go through the context overload.
				SysInfo.saveBooleanSettings(getPreferences(Context.MODE_PRIVATE), "bOpenGps", false);
			} else {
				setPermission();
			}
		} else if (view.getId() == R.id.swb_sptc) {
			if (swSPTC.isOn()) {
				swSPTC.turnOff();
			} else {
				swSPTC.turnOn();
			}
			// The flag and the stored value are read from the switch after toggling, so all three
			// agree.
			SysInfo.bSPTC = swSPTC.isOn();
			SysInfo.saveBooleanSettings(context, "bSPTC", swSPTC.isOn());
		} else if (view.getId() == R.id.swb_audioplay) {
			if (swb_audioplay.isOn()) {
				swb_audioplay.turnOff();
			} else {
				swb_audioplay.turnOn();
			}
			SysInfo.bAutoAudioPlay = swb_audioplay.isOn();
			SysInfo.saveBooleanSettings(context, "bAutoAudioPlay", swb_audioplay.isOn());
		} else if (view.getId() == R.id.swb_updata_jingqing) {
			if (swb_updata_jingqing.isOn()) {
				swb_updata_jingqing.turnOff();
				SysInfo.isJingqingHint = false;
				SysInfo.saveBooleanSettings(getPreferences(Context.MODE_PRIVATE), "isJingqingHint", false);
			} else {
				swb_updata_jingqing.turnOn();
				SysInfo.isJingqingHint = true;
				SysInfo.saveBooleanSettings(getPreferences(Context.MODE_PRIVATE), "isJingqingHint", true);
			}
		} else if (view.getId() == R.id.rlyOfflineMap) {
			startActivity(new Intent(this, BaiduOfflineMapSetting.class));
		} else if (view.getId() == R.id.rly_clearcache) {
			final WarnTipDialog dialog = new WarnTipDialog(context, "");
			dialog.setText("您确定清除缓存文件吗?");
			dialog.setBtnOkLinstener((dialogInterface, i) -> {
				// The listener acts only when the dialog reports 1.
				if (i == 1) {
					try {
						for (String casefile : lstCaseFile) {
							File dir = new File(casefile);
							if (dir.isDirectory()) {
								File[] files = dir.listFiles();
								// Each child is deleted with FileUtil.deleteDir; then, if its
								// extension upper-cased is 3GP or MP4, the MediaStore video row
								// with that path is removed too.
								for (int k = 0; k < files.length; k++) {
									FileUtil.deleteDir(files[k]);
									// This inner try keeps a failed MediaStore delete from
									// stopping the loop over the remaining files.
									try {
										// For "/a/clip.mp4" the suffix is "MP4"; a name with no
										// dot gives lastIndexOf -1, so substring(0) returns the
										// whole path, which never matches.
										String suffix = files[k].getAbsolutePath().substring(files[k].getAbsolutePath().lastIndexOf(".") + 1).toUpperCase();
										if (suffix.equals("3GP") || suffix.equals("MP4")) {
											getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													MediaStore.Images.Media.DATA + "=?",
													new String[]{files[k].getAbsolutePath()});
										}
									} catch (Exception ex) {
									}
								}
							}
						}
						// The size is recomputed after deleting; the dialog is dismissed on both
						// success and failure.
						setFileCache();
						dialog.dismiss();
					} catch (Exception ex) {
						dialog.dismiss();
					}
				}

			});

			dialog.show();
		} else if (view.getId() == R.id.rlyServer) {

			// Two taps within 1000 ms toggle the topic row; for taps at 5000 and 5600 the first
			// stores 5000 and the second (gap 600) toggles. Resetting to 0 makes a third tap start
			// a new pair.
			long mNowTime = System.currentTimeMillis();
			//连续双击
			if ((mNowTime - mPressedTime) > 1000) {
				mPressedTime = mNowTime;
			} else {
				lnyTopic.setVisibility(lnyTopic.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				mPressedTime = 0;
			}
		} else if (view.getId() == R.id.txt_server) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogallapps = inflater.inflate(
					R.layout.dialog_item_ipsetting, null);
			final EditText edserver = (EditText) dialogallapps .findViewById(R.id.edit_serverip);
			final EditText edport = (EditText) dialogallapps .findViewById(R.id.edit_serverport);
			// The dialog opens filled with the current address and port.
			edserver.setText(UrlContent.IP);
			edport.setText(UrlContent.PORT);

			new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("")
					.setIcon(R.mipmap.xfc_icon)
					.setView(dialogallapps)
					.setNegativeButton(getString(R.string.exit_dialog_negbutton),  (dialog, which) -> {

					})
					.setPositiveButton(getString(R.string.ok),  (dialog, which) -> {
						// The text is stored and applied to UrlContent as typed, before exitApp
						// asks whether to restart at login.
						SysInfo.saveStringSettings(this, "serverIP", edserver.getText().toString());
						SysInfo.saveStringSettings(this, "serverPort", edport.getText().toString());
						UrlContent.IP = edserver.getText().toString();
						UrlContent.PORT = edport.getText().toString();
						dialog.dismiss();
						//退出
						exitApp();
					}).show();
		} else if (view.getId() == R.id.rlyUpdate) {
			Util.checkVersion(this, "nwe", false);
		} else if (view.getId() == R.id.btnexit) {
			exitApp();
		}
	}

	/**
	 * Sizing runs off the main thread and the result is posted to the main looper, because the
	 * label may only be changed on the UI thread; on failure the old label stays.
	 */
	void setFileCache() {
		new Thread(() -> {
			try {
				final String cache = FileSizeUtil.getListFileSize(lstCaseFile);
				new Handler(Looper.getMainLooper()).post(() -> txt_cache.setText(cache));
			} catch (Exception ex) {
			}
		}).start();

	}

	/**
	 * Only the positive button acts: it tears down the app state, clears bLastLoginSuc in storage
	 * and memory, opens LoginActivity, and last destroys the shared core.
	 */
	private void exitApp() {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getString(R.string.exit_dialog_title))
				.setMessage(getString(R.string.exit_dialog_msg))
				.setNegativeButton(getString(R.string.exit_dialog_negbutton),  (dialog, which) -> {

				})
				.setPositiveButton(getString(R.string.ok),  (dialog, which) -> {
					dialog.dismiss();
					destoryApp();
					SysInfo.saveBooleanSettings(SettingActivity.this, "bLastLoginSuc", false);
					SysInfo.bLastLoginSuc = false;
					startActivity(new Intent(SettingActivity.this, LoginActivity.class));

					SysInfo.core.destroy();
				}).show();
	}

	/**
	 * Logs out, clears SysInfo, finishes every activity through AppManager, and then destroys the
	 * application, ignoring a failure in that final step.
	 */
	private void destoryApp() {
		LoginPresenter loginPresenter = new LoginPresenter();
		loginPresenter.logOut();
		SysInfo.destroy();

		AppManager.getAppManager().finishAllActivityAndExit(SettingActivity.this);
		try {
			BaseApplication.getInstance().destory();
		} catch (Exception ex) {
		}
	}


	/**
	 * Collects whichever of the three phone permissions are not yet granted; for example, if only
	 * CALL_PHONE is missing, reqPermission holds just that one.
	 */
	private void setPermission() {
		ArrayList<String> permissionList = new ArrayList<>();

		permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
		permissionList.add(Manifest.permission.READ_PHONE_STATE);
		permissionList.add(Manifest.permission.CALL_PHONE);

		ArrayList<String> reqPermission = new ArrayList<>();
		for (String permission : permissionList) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				reqPermission.add(permission);
			}
		}
		if (reqPermission.size() > 0) {
			Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
			if (isGps) {
				isGps = false;
				// Request code 103 is the one onRequestPermissionsResult checks for.
				requestPermissions(reqPermission.toArray(new String[reqPermission.size()]), 103);
			}
		} else {
			// With every permission granted, the switch, the service, the flag and the stored
			// value are all turned on together.
			swbGps.turnOn();
			startService(new Intent(this, GpsService.class));
			SysInfo.bOpenGps = true;
			SysInfo.saveBooleanSettings(getPreferences(Context.MODE_PRIVATE), "bOpenGps", true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs the check again after the user answers: if all were granted GPS turns on, otherwise
		// only the toast shows, since isGps is now false.
		if (requestCode == 103)
			setPermission();
	}

}
