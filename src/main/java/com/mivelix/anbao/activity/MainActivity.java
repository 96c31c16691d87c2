/*
 * Hosts the app's main tabbed screen and sets up its background machinery. onCreate creates the
 * SIP core account and lays out a ViewPager whose tabs depend on the module rights granted to the
 * user. It then starts and binds the GPS, voice playback, SIP core and Bluetooth push-to-talk
 * services, and registers a receiver for the app's own broadcasts. The fragment list and the
 * tab-button list are filled in the same order, so one index addresses both a page and its button.
 * Broadcasts and handmic events become fragment refreshes, notifications, sounds and further
 * broadcasts, and onDestroy stops and unbinds what onCreate started.
 */
package com.mivelix.anbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.IconTextView;
import com.mivelix.anbao.components.RoundCornersTextureView;
import com.mivelix.anbao.core.CoreContext;
import com.mivelix.anbao.core.LinphoneCoreService;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.dialog.BaseDialog;
import com.mivelix.anbao.dialog.MainMenuDialog;
import com.mivelix.anbao.fragment.AddressFragment;
import com.mivelix.anbao.fragment.GzzyFragment;
import com.mivelix.anbao.fragment.MessageFragment;
import com.mivelix.anbao.fragment.MyFragment;
import com.mivelix.anbao.fragment.WorkFragment;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.BeanError;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.DeviceBean;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.preferences.PreferencesManager;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.LogSavePresenter;
import com.mivelix.anbao.presenter.LoginPresenter;
import com.mivelix.anbao.service.GpsService;
import com.mivelix.anbao.service.MqttService;
import com.mivelix.anbao.service.TimerService;
import com.mivelix.anbao.service.VoiceFloatingService;
import com.mivelix.anbao.service.VoicePlayService;
import com.mivelix.anbao.service.manufacturer.BaseReceiver;
import com.mivelix.anbao.utils.AppCommonUtil;
import com.mivelix.anbao.utils.AppManager;
import com.mivelix.anbao.utils.SipUtils;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.linphone.core.AudioDevice;

/**
 * Serves as the click listener for every tab button and for the title menu image; onClick maps
 * each view id to a page index.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private IconTextView messageTextView;
    private IconTextView workTextViewa;

    private ImageView titleImgMuen;
    private IconTextView ddressTextView;
    private IconTextView myTextView;
    private IconTextView gzzyTextView;
    /**
     * Page fragments in display order. mTabIndicators holds their tab buttons at the same indices,
     * so initView and initDatas must append to the two lists in the same sequence.
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();
    private List<IconTextView> mTabIndicators = new ArrayList<IconTextView>();
    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;
    private MessageFragment messageFragment;
    private WorkFragment workFragment;
    private GzzyFragment gzzyFragment;
    private MyFragment myFragment;
    private AddressFragment addressFragment;
    private MainMenuDialog menuDialog;
    private RoundCornersTextureView remote_video_surface;
    private NoticeBroadcastReceiver receiver;
    private GroupPresenter groupPresenter;
    /**
     * Page positions of the tabs. The message tab is always position 0, and initView assigns the
     * others by counting only the tabs the user has rights to.
     */
    int indicator_message = 0;
    int indicator_mhjy = 0;
    int indicator_video = 0;
    int indicator_gzzy = 0;
    int indicator_four = 0;

    /**
     * Connection to the Bluetooth push-to-talk service. mServiceBind keeps the result of
     * bindService so onDestroy only unbinds a binding that was actually made.
     */
    private ServiceConnection mServiceConnection = null;
    private boolean mServiceBind = false;

    /**
     * 蓝牙对讲
     */
    private MediaPlayer blueTouch;
    /**
     * Set when the push-to-talk service connects and cleared when it disconnects; serviceObserver
     * is registered on it.
     */
    private InterpttService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The SIP account is created before anything touches SysInfo.core.
        // initView must run before initDatas, because the adapter and page listener use the pager
        // and indicator list it fills. SysInfo.readSettings runs before service() reads the GPS
        // flag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BaseApplication.getInstance().initMapSDK();
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        SysInfo.readSettings();
        initLinphoneAccount();
        initView();
        initDatas();
        initPopMenu();
        uploadingError();
        service();
        Util.checkVersion(this, "", false);
        initServer();
        initDerivecService();//蓝牙对讲

    }

    /**
     * Prepares the sound played when the handmic disconnects, then makes sure the push-to-talk
     * service is running and binds to it.
     */
    private void initDerivecService() {
        blueTouch = new MediaPlayer();
        // MediaPlayer.create returns a player already prepared with the raw resource. The handmic
        // callback stops it and prepares it again to replay it.
        blueTouch = MediaPlayer.create(this, R.raw.blue);
        Intent intent = new Intent(this, InterpttService.class);
        initServiceConnection();

        // Binding with flags 0 does not create the service, so it is started explicitly when it
        // isn't already running, and the binding then attaches to that instance.
        if (!AppCommonUtil.isServiceRunning(this, INTERPTT_SERVICE)) {
            startService(intent);
        }
        mServiceBind = bindService(intent, mServiceConnection, 0);
    }

    private void initServiceConnection() {
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast to the service's local binder gives direct access to the service object
                // in this process. Registering serviceObserver routes handmic and button events to
                // this activity.
                InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
                mService = binder.getService();
                mService.registerObserver(serviceObserver);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing mServiceConnection here makes onDestroy skip unbindService for a
                // connection that has already dropped.
                mService = null;
                mServiceConnection = null;
            }
        };
    }

    private void initServer() {
        // Listens for the photo transfer, notice, remote login, check-in and main UI refresh
        // actions. Priority 50 orders this receiver among others for ordered broadcasts, and
        // RECEIVER_NOT_EXPORTED keeps it from receiving broadcasts sent by other apps.
        receiver = new NoticeBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.mivelix.action.phototran");
        filter.addAction("com.huebang.notice");
        filter.addAction("com.huebang.login");
        filter.addAction("com.huebang.check");
        filter.addAction("com.mivelix.refresh_main_ui");//新任务、任务变更、直播
        filter.setPriority(50);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches the video surface as the core's native preview window when a video session
        // is showing, because onPause detaches it.
        if (remote_video_surface.getVisibility() == View.VISIBLE) {
            SysInfo.core.getCore().setNativePreviewWindowId(remote_video_surface);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the preview window while paused. The null checks cover a core that hasn't been
        // created yet or has already been destroyed.
        if (SysInfo.core != null && SysInfo.core.getCore() != null) {
            SysInfo.core.getCore().setNativePreviewWindowId(null);
        }
    }

    /**
     * Starts the GPS service only when the setting is on. The voice playback service is bound with
     * BIND_AUTO_CREATE, so the binding creates it if needed. The SIP core service is then started.
     */
    private void service() {
        if (SysInfo.bOpenGps) {
            Intent start_service = new Intent(this, GpsService.class);
            startService(start_service);
        }
        intent_voice = new Intent(this, VoicePlayService.class);
        bindService(intent_voice, conn, Context.BIND_AUTO_CREATE);
        // Paired with BaseReceiver.delReceiver in onDestroy.
        BaseReceiver.setReceiver(this);
        Intent service = new Intent(this, LinphoneCoreService.class);
        startService(service);

    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        messageTextView = (IconTextView) findViewById(R.id.id_indicator_one);
        // The message tab is always present and is selected at start, so it takes index 0 and full
        // icon opacity.
        indicator_message = 0;
        mTabIndicators.add(messageTextView);
        messageTextView.setOnClickListener(this);
        messageTextView.setIconAlpha(1.0f);
        workTextViewa = (IconTextView) findViewById(R.id.id_indicator_two);
        ddressTextView = (IconTextView) findViewById(R.id.id_indicator_three);
        myTextView = (IconTextView) findViewById(R.id.id_indicator_four);
        gzzyTextView = (IconTextView) findViewById(R.id.id_indicator_five);
        // count hands out the next page index. Example: with APP_WORK denied and the other three
        // rights granted, gzzy gets 1, address 2 and my 3, while indicator_mhjy stays 0. The
        // hidden tab has no click listener, so onClick never reads that 0.
        int count = 1;
        if (getTheModuleRight("APP_WORK")) {
            mTabIndicators.add(workTextViewa);
            workTextViewa.setOnClickListener(this);
            indicator_mhjy = count++;
        } else {
            workTextViewa.setVisibility(View.GONE);
        }
        // The gzzy tab is appended before the address tab, so its page comes before the address
        // page even though its view id is id_indicator_five. initDatas adds the fragments in this
        // same order.
        if (getTheModuleRight("APP_GZZY")) {
            mTabIndicators.add(gzzyTextView);
            gzzyTextView.setOnClickListener(this);
            indicator_gzzy = count++;
        } else {
            gzzyTextView.setVisibility(View.GONE);
        }
        if (getTheModuleRight("APP_ADDRESS")) {
            mTabIndicators.add(ddressTextView);
            ddressTextView.setOnClickListener(this);
            indicator_video = count++;
        } else {
            ddressTextView.setVisibility(View.GONE);
        }
        if (getTheModuleRight("APP_MY")) {
            mTabIndicators.add(myTextView);
            myTextView.setOnClickListener(this);
            indicator_four = count++;
        } else {
            myTextView.setVisibility(View.GONE);
        }
        // The menu image is hidden but still wired to onClick, which opens the popup menu from it.
        titleImgMuen = (ImageView) findViewById(R.id.titleImgMuen);
        titleImgMuen.setVisibility(View.GONE);
        titleImgMuen.setOnClickListener(this);
        remote_video_surface = (RoundCornersTextureView) findViewById(R.id.remote_video_surface);
    }

    /**
     * Shows the video surface and hands it to the core as the native preview window. Video
     * sessions default to the earpiece, so the output is switched only when it is currently the
     * speaker.
     */
    public void showVideo() {
        remote_video_surface.setVisibility(View.VISIBLE);
        SysInfo.core.getCore().setNativePreviewWindowId(remote_video_surface);
        if (SysInfo.core.getCore().getOutputAudioDevice().getType() == AudioDevice.Type.Speaker) {
            SysInfo.core.audioEarpiece(); // 视频会话，默认声音为听筒
        }
    }

    /**
     * Reverses showVideo: hides the surface and detaches it from the core.
     */
    public void headVideo() {
        remote_video_surface.setVisibility(View.GONE);
        SysInfo.core.getCore().setNativePreviewWindowId(null);
    }

    /**
     * Each fragment is created under the same right check and in the same order as its tab in
     * initView, which keeps page indices and indicator indices aligned.
     */
    private void initDatas() {
        messageFragment = new MessageFragment();
        mTabs.add(messageFragment);
        if (getTheModuleRight("APP_WORK")) {
            workFragment = new WorkFragment();
            mTabs.add(workFragment);
        }
        if (getTheModuleRight("APP_GZZY")) {
            gzzyFragment = new GzzyFragment();
            mTabs.add(gzzyFragment);
        }
        if (getTheModuleRight("APP_ADDRESS")) {
            addressFragment = new AddressFragment();
            mTabs.add(addressFragment);
        }
        if (getTheModuleRight("APP_MY")) {
            myFragment = new MyFragment();
            mTabs.add(myFragment);
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state; the other pages stop at started.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabs.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After the activity is recreated, the FragmentManager restores existing fragments
                // by tag, and super returns those instead of the objects in mTabs. The fields are
                // therefore re-pointed to the live instances that onReceive and the other callers
                // use.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if (fragment instanceof MessageFragment) {
                    messageFragment = (MessageFragment) fragment;
                } else if (fragment instanceof AddressFragment) {
                    addressFragment = (AddressFragment) fragment;
                } else if (fragment instanceof WorkFragment) {
                    workFragment = (WorkFragment) fragment;
                } else if (fragment instanceof MyFragment) {
                    myFragment = (MyFragment) fragment;
                } else if (fragment instanceof GzzyFragment) {
                    gzzyFragment = (GzzyFragment) fragment;
                }
                return fragment;
            }
        };

        mViewPager.setAdapter(mAdapter);
        // 设置页面切换的监听
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            // state滑动中的状态 有三种状态（0，1，2） 1：正在滑动 2：滑动完毕 0：什么都没做。
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // position :当前页面，及你点击滑动的页面；offset:当前页面偏移的百分比；offsetPixels:当前页面偏移的像素位置
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // A positive offset means the pager is between position and position + 1, so the
                // next indicator exists. The two icons cross-fade: at offset 0.25 the left icon
                // gets alpha 0.75 and the right one 0.25.
                if (positionOffset > 0) {
                    IconTextView left = mTabIndicators.get(position);
                    IconTextView right = mTabIndicators.get(position + 1);
                    if (left != null) {
                        left.setIconAlpha(1 - positionOffset);
                    }
                    if (right != null) {
                        right.setIconAlpha(positionOffset);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (workFragment != null) {
                workFragment.setPermission();
            }
        } else if (requestCode == 102) {
            if (workFragment != null) {
                workFragment.requestPermissionsResult();
            }
        } else if (requestCode == 103) {//呼叫拨打电话
            if (messageFragment != null) {
                messageFragment.toPhone();
            }
        } else if (requestCode == 104) {//呼叫拨打电话
            if (workFragment != null) {
                workFragment.toPhone();
            }
        }
    }

    /**
     * Created on the first back press and reused afterwards; its texts and buttons are set again
     * on each press.
     */
    private BaseDialog baseDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back doesn't simply leave the screen. It shows a choice between exiting completely and
        // keeping the app running in the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (baseDialog == null) {
                baseDialog = new BaseDialog(context);
            }
            baseDialog.setTitle("提示");
            baseDialog.setMessage("彻底退出后,将不能接收实战指挥消息!");
            baseDialog.setTitleLineVisibility(View.GONE);
            baseDialog.setButton1("彻底退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Tears the app down, sends the user to the home screen and ends the
                        // process 1500 ms later through mHandler. The finally block dismisses the
                        // dialog even if the teardown throws.
                        Util.destoryApp((Activity) context);
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        }, 1500);
                    } catch (Exception e) {

                    } finally {
                        baseDialog.dismiss();
                    }
                }
            });
            baseDialog.setButton1Background(R.drawable.btn_bg_gray);
            baseDialog.setButton2Background(R.drawable.btn_bg_blue);
            baseDialog.setButton2TextColor(getResources().getColor(R.color.white));
            baseDialog.setButton2("后台运行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only moves to the home screen, leaving this activity and its services
                    // running.
                    baseDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            });
            baseDialog.setCancelable(true);
            baseDialog.show();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            return false;
        }
        return false;
    }


    /**
     * Gets the shared core from the stored configuration and keeps it in SysInfo.core, which
     * showVideo, onResume and the broadcast handlers rely on.
     */
    private void initLinphoneAccount() {
        SysInfo.core = CoreContext.getCoreContext(this, BaseApplication.corePreferences.getConfig());
        SysInfo.core.createAccount();
    }

    /**
     * Clears every indicator, including the one about to be chosen. Callers then set the chosen
     * one back to full opacity.
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicators.size(); i++) {
            mTabIndicators.get(i).setIconAlpha(0);
        }
    }

    /**
     * Reads an error record saved under errorinfo in preferences and, when one exists, passes it
     * to LogSavePresenter.
     */
    private void uploadingError() {
        PreferencesManager instance = PreferencesManager.getInstance(this, "errorinfo");
        BeanError errorInfo = (BeanError) instance.getObjectValue("errorinfo");
        if (errorInfo != null) {
            LogSavePresenter inerr = new LogSavePresenter();
            inerr.setLogSave(this, errorInfo);
        }
    }

    /**
     * Switches to the page index that initView worked out for the tapped button, without
     * animation. The icon alphas are set here directly instead of through the scroll cross-fade.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_indicator_one) {
            resetOtherTabs();
            mTabIndicators.get(indicator_message).setIconAlpha(1.0f);
            mViewPager.setCurrentItem(indicator_message, false);
        } else if (id == R.id.id_indicator_two) {
            resetOtherTabs();
            mTabIndicators.get(indicator_mhjy).setIconAlpha(1.0f);
            mViewPager.setCurrentItem(indicator_mhjy, false);
        } else if (id == R.id.id_indicator_three) {
            resetOtherTabs();
            mTabIndicators.get(indicator_video).setIconAlpha(1.0f);
            mViewPager.setCurrentItem(indicator_video, false);
        } else if (id == R.id.id_indicator_four) {
            resetOtherTabs();
            mTabIndicators.get(indicator_four).setIconAlpha(1.0f);
            mViewPager.setCurrentItem(indicator_four, false);
        } else if (id == R.id.id_indicator_five) {
            resetOtherTabs();
            mTabIndicators.get(indicator_gzzy).setIconAlpha(1.0f);
            mViewPager.setCurrentItem(indicator_gzzy, false);
        } else if (id == R.id.titleImgMuen) {
            // Opens the popup menu built in initPopMenu, anchored below the tapped image.
            menuDialog.showAsDropDown(v);
        }
    }

    private void initPopMenu() {
        menuDialog = new MainMenuDialog(context);
        // The three labels added here are also the case values matched in
        // popmenuItemClickListener.
        menuDialog.addItems(new String[]{"语音对讲", "视频会议", "语音会议"});
        menuDialog.setOnItemClickListener(popmenuItemClickListener);
    }

    AdapterView.OnItemClickListener popmenuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped label's text selects the chat type, which AddGroupChatActivity receives
            // as the TYPE extra.
            String itemString = (String) ((ListView) parent).getItemAtPosition(position);
            Intent intent = new Intent(MainActivity.this, AddGroupChatActivity.class);
            switch (itemString) {
                case "语音对讲":
                    intent.putExtra("TYPE", XFMessage.ChatType.PttChat);
                    break;
                case "视频会议":
                    intent.putExtra("TYPE", XFMessage.ChatType.VideoChat);
                    break;
                case "语音会议":
                    intent.putExtra("TYPE", XFMessage.ChatType.SgChat);
                    break;
            }
            startActivity(intent);
            menuDialog.dismiss();
        }
    };


    // 定义连接
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            voice_binder = (VoicePlayService.VoicePlayBinder) service;
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private Intent intent_voice;
    VoicePlayService.VoicePlayBinder voice_binder;


    /**
     * Forwards the SIP status text to the my page. Without the APP_MY right that page is never
     * created, and the call does nothing.
     */
    public void setLinphoneStuta(String stuta) {
        if (myFragment != null) {
            myFragment.setLinphoneStuta(stuta);
        }
    }

    /**
     * Main-thread handler used to delay the process exit after a full quit.
     */
    private Handler mHandler = new Handler();

    /**
     * Requests the first 20 active groups of one fixed category. A failure leaves the previous
     * contents of SysInfo.listPttInfos in place.
     */
    public void getPttListItem() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("pageSize", 20);
        map.put("pageIndex", 1);
        map.put("Isuse", true);
        map.put("GroupCategory", "19032ec7-6914-4886-ae1d-04c8f6fa95bb");
        groupPresenter.readGroup(map, new BaseView<List<ChatInfo>>() {

            @Override
            public void onSuccess(List<ChatInfo> t) {
                // The shared list is replaced wholesale. The first group whose number appears
                // anywhere inside the SIP number string becomes the duplex group and gets its MQTT
                // binding; for example, a SIP number 81005 matches group 8100 as a substring.
                SysInfo.listPttInfos.clear();
                if (t != null && t.size() > 0) {
                    SysInfo.listPttInfos.addAll(t);
                    for (ChatInfo info : SysInfo.listPttInfos) {
                        if (SipUtils.getNumber() != null && SipUtils.getNumber().contains(info.getGroupNumber())) {
                            SysInfo.duplexPtt = info;
                            SysInfo.bindSgPttMqtt(MainActivity.this, SysInfo.duplexPtt.getGroupNumber());
                            break;
                        }
                    }
                }
                // Runs even when the list came back empty, so the message page always shows the
                // current group name.
                if (messageFragment != null) {
                    messageFragment.updataPttName();
                }
            }

            @Override
            public void onFailed(String errmsg) {
            }
        });
    }


    /**
     * Posts to the UI thread, so callers on other threads can use it. The message tab shows a
     * badge whenever the total unread count is above zero.
     */
    public void setBadge() {
        runOnUiThread(() -> {
            if (messageTextView != null) {
                if (SysInfo.getAllUnReadMessageCount() > 0) {
                    messageTextView.setBadge(true);
                } else {
                    messageTextView.setBadge(false);
                }
            }
        });

    }

    class NoticeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting an ordered broadcast stops it from reaching receivers with lower priority
            // than this one.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            if (intent.getAction().equals("com.mivelix.action.phototran")) {
                try {
                    // The extra is a JSON string, and a message whose SenderId equals the current
                    // user's id is ignored. Malformed JSON or a missing extra ends in the empty
                    // catch, and the broadcast is dropped.
                    String msg = intent.getStringExtra("com.mivelix.action.phototran");
                    String id = new JSONObject(msg).getString("SenderId");
                    if (id.equals(BaseApplication.getInstance().getUserInfo().getUserId())) {
                        return;
                    }
                    // Notifications are limited to one per 60 * 1000 = 60000 ms. If the last one
                    // was 30 s ago, none is posted, yet the photo count still rises and the
                    // timestamp moves forward, so messages every 30 s keep suppressing the
                    // notification.
                    if (SysInfo.lastNotificationTime == 0 || (System.currentTimeMillis() - SysInfo.lastNotificationTime) > 60 * 1000) {
                        XFNotificationManager.getInstance(context.getApplicationContext()).createPhotoNofification(context, "拍传提醒", "您有新的拍传记录,注意查看");
                    }
                    if (messageFragment != null) {
                        messageFragment.setPhotoNumber();
                    }
                    SysInfo.lastNotificationTime = System.currentTimeMillis();
                } catch (Exception e) {

                }
            } else if (intent.getAction().equals("com.huebang.notice")) {
                try {
                    // Here both the sound and the count update sit inside the 60-second check. A
                    // notice within a minute of the previous one changes neither, but it still
                    // restarts the window.
                    if (SysInfo.lastNotificationTime == 0 || (System.currentTimeMillis() - SysInfo.lastNotificationTime) > 60 * 1000) {
                        if (SysInfo.isJingqingHint) {
                            // If the speakerphone is off, audio is switched to in-call mode with
                            // the speakerphone on and the voice-call stream at its maximum before
                            // the notice sound plays.
                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                            if (!audioManager.isSpeakerphoneOn()) {
                                audioManager.setMode(AudioManager.MODE_IN_CALL);
                                audioManager.setSpeakerphoneOn(true);

                                //音量控制,初始化定义
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_VOICE_CALL,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                                        0);
                            }
                            // Devices whose model name, with spaces removed and in upper case,
                            // contains XNXF are also routed to the speaker through the core.
                            if (Build.MODEL.replace(" ", "").toUpperCase().contains("XNXF")) {
                               SysInfo.core.audioSpeaker();
                            }
                            MediaPlayer mMediaPlayer = MediaPlayer.create(context, R.raw.notice);
                            mMediaPlayer.start();
                            mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                            });
                        }
                        if (messageFragment != null) {
                            messageFragment.setGaojingNumber();
                        }
                    }
                    SysInfo.lastNotificationTime = System.currentTimeMillis();
                } catch (Exception e) {

                }
            } else if (intent.getAction().equals("com.huebang.login")) {
                // The account has been logged in elsewhere. Tapping outside does not close the
                // dialog. Confirming logs out, clears the saved login-success flag in both storage
                // and memory, opens LoginActivity and destroys the core.
                AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle("提示")
                        .setMessage("您的账号已在别处登录")
                        .setPositiveButton("确定", (dialog, which) -> {
                            dialog.dismiss();
                            dialog.cancel();
                            destoryApp();
                            SysInfo.saveBooleanSettings(context, "bLastLoginSuc", false);
                            SysInfo.bLastLoginSuc = false;
                            startActivity(new Intent(context, LoginActivity.class));
                            SysInfo.core.destroy();
                        })
                        .create();
                // 点击对话框外部区域时不关闭
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else if (intent.getAction().equals("com.huebang.check")) {
                // A check-in broadcast refreshes the work page when it exists and always posts a
                // check-in notification.
                if (workFragment != null) {
                    workFragment.onRefresh();
                }
                XFNotificationManager.getInstance(context.getApplicationContext()).createCheckNofification(context, "临时打卡", "您有新的打卡记录,注意打卡");
            } else if (intent.getAction().equals("com.mivelix.refresh_main_ui")) {
                // New task, task change and live events only refresh the message page.
                if (messageFragment != null) {
                    messageFragment.onRefresh();
                }
            }
        }

    }

    /**
     * Gives other code access to the work tab button, which is hidden when the APP_WORK right is
     * missing.
     */
    public IconTextView getWorkTextViewa() {
        return workTextViewa;
    }

    /**
     * Logs out through LoginPresenter, clears SysInfo, finishes all activities and then tears down
     * the application object, ignoring any exception from that last step.
     */
    private void destoryApp() {
        LoginPresenter presenter = new LoginPresenter();
        presenter.logOut();
        SysInfo.destroy();
        AppManager.getAppManager().finishAllActivityAndExit(this);
        try {
            BaseApplication.getInstance().destory();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the services started for this screen and clears the duplex group. Exceptions from
        // stopping MQTT or unregistering the receiver are swallowed.
        super.onDestroy();
        stopService(new Intent(this, GpsService.class));
        stopService(new Intent(this, LinphoneCoreService.class));
        stopService(new Intent(this, VoiceFloatingService.class));
        stopService(new Intent(this, TimerService.class));
        SysInfo.duplexPtt = null;
        unbindService(conn);
        try {
            MqttService.actionStop(getApplicationContext());
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
        BaseReceiver.delReceiver(this);
        // The push-to-talk service is released only if it connected. The observer is removed
        // first, and the binding is undone only when bindService succeeded and the connection
        // hadn't dropped.
        if (mService != null) {
            mService.unregisterObserver(serviceObserver);
            if (mServiceConnection != null) {
                if (mServiceBind) {
                    unbindService(mServiceConnection);
                }
                mServiceConnection = null;
            }
            mService = null;
        }
    }

    //通过observer模式将service中对讲机的事件同步到界面
    private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
        @Override
        public void onLeDeviceScanStarted(boolean started) {

        }

        @Override
        public void onLeDeviceFound(BluetoothDevice device) {

        }

        @Override
        public void onTargetHandmicStateChanged(BluetoothDevice bluetoothDevice,
                                                InterpttService.HandmicState state) {
            // When the remembered handmic disconnects, an ordered com.duplex.micro broadcast with
            // isDown false is sent, signalling a button release.
            if (SysInfo.deviceBean != null && SysInfo.deviceBean.getDevice().equals(bluetoothDevice)) {
                if (state == InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
                    Intent intent_can = new Intent("com.duplex.micro");
                    intent_can.putExtra("isDown", false);
                    sendOrderedBroadcast(intent_can, null);
                }
            }
            // A newly connected handmic becomes the remembered device, and scanning for devices
            // stops.
            if (state == InterpttService.HandmicState.HANDMIC_CONNECTED) {
                SysInfo.deviceBean = new DeviceBean(bluetoothDevice, state);
                mService.scanLeDevice(false);
            }

            // Replays the disconnect sound. A stopped MediaPlayer must be prepared again before
            // start, and the toast appears only when this replay throws.
            if (state == InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
                if (blueTouch != null) {
                    blueTouch.stop();
                }
                try {
                    blueTouch.prepare();
                    blueTouch.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "蓝牙按键已断开", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onBleButtonDown(boolean isDown) {
            if (isDown) {
                Intent intent_dian = new Intent("com.android.poc.key.down");
                sendOrderedBroadcast(intent_dian, null);
            } else {
                Intent intent_fan = new Intent("com.android.poc.key.up");
                sendOrderedBroadcast(intent_fan, null);
            }
        }
    };
    /**
     * Class name passed to AppCommonUtil.isServiceRunning to decide whether the push-to-talk
     * service must be started before binding.
     */
    private static final String INTERPTT_SERVICE = "com.belletor.pttlib.service.InterpttService";
}
