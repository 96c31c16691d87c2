/*
 * Runs one group's push-to-talk call screen. The screen shows a member grid whose list always ends
 * with two null entries that stand for the add and delete buttons, and it refreshes members'
 * online state every 5 seconds. Holding the mic control asks GroupPresenter for the floor and
 * starts TimeUtils and local timers; letting go releases it. Call state is shared through SysInfo
 * statics (core, duplexPtt, speakUser) and through the static isHangup and isRunning flags.
 * onCreate must build the views and the adapter before any member fetch, because every fetch
 * callback calls adapter.notifyDataSetChanged; onDestroy sets lstUserinfo to null, and the pending
 * callbacks check for that and do nothing.
 */
package com.mivelix.anbao.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.ExpandGridView;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.service.TimerService;
import com.mivelix.anbao.service.VoiceFloatingService;
import com.mivelix.anbao.utils.SipUtils;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.TimeUtils;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AudioDevice;

/**
 * 专用单工页面
 */
public class DuplexActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rltLayout;
    private RelativeLayout duplexRl;
    private TextView txtNumber;
    private TextView timer;
    private ExpandGridView gridview;
    private RelativeLayout back;
    private LinearLayout duplexCallHangup;
    private RelativeLayout duplexCallDown;
    private LinearLayout duplexMicroSwich;
    private LinearLayout duplexSpeakerSwich;
    private TextView duplexMicroText;
    private TextView duplexSpeakerText;
    private ImageView duplexMicro;
    private ImageView duplexSpeaker;
    private DuplexBroadcastReceiver duplexBroadcastReceiver;
    private TimerBroadcastReceiver timerBroadcastReceiver;
    private TextView speakDisplayName;
    /**
     * Group number of the call. It is used for floor requests, online polling and matching
     * SysInfo.duplexPtt, and it is substring-matched against terminate broadcasts.
     */
    private String pttNumber="";
    private String pttName="";
    /**
     * Chat group id sent to the member, add, delete and callInFree requests. onCreate may replace
     * it with the id of the group found in SysInfo.listPttInfos.
     */
    private String ID="";//群组ID
    private EBCommonAdapter adapter;
    /**
     * Backing list of the grid adapter. After any refresh it holds the members followed by exactly
     * two nulls, and the adapter relies on that layout. onDestroy sets it to null so that late
     * async callbacks can tell the screen is gone.
     */
    private ArrayList<UserInfo> lstUserinfo = new ArrayList<>();
    public static final int REQUEST_CODE = 1;
    /**
     * Set to true on every hangup path here and never reset to false here, so other code reading
     * it sees whether this screen ended a call.
     */
    public static boolean isHangup;
    private GroupPresenter presenter;
    /**
     * The 5-second polling task. It stays non-null after onPause removes it from the handler,
     * which is how onResume knows polling had started and should restart.
     */
    private Runnable sipOnlineUpdater;
    /**
     * When true, member tiles show a delete badge, a tap removes that member, and both trailing
     * button tiles are hidden. Back or a fresh screen clears it.
     */
    public boolean isInDeleteMode = false;
    private List<UserInfo> onlineUserList = new ArrayList<>();
    private Handler sipOnlineHandler = new Handler(Looper.myLooper());
    private int timeNumber=0;
    private AlertDialog alertDialog;
    /**
     * True between onResume and onDestroy. Nothing here reads it.
     */
    public static boolean isRunning;
    private Handler playHandler= new Handler();
    private Runnable playRunnable;
    /**
     * True while the talk control is held, whether by touch or by the hardware key broadcast.
     * updataMicro draws from it and the polling guard reads it.
     */
    private boolean isMis=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplex);
        TimeUtils.getInstance().setContext(context);
        //发言满40秒自动释放发言权
        TimeUtils.getInstance().setCallBack(() -> {
            isMis = false;
            TimeUtils.getInstance().showEndMediaPlayer();
            releaseSgSpeak();
            updataMicro();
            endTime();
        });
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        ID = getIntent().getStringExtra("id");
        pttNumber = getIntent().getStringExtra("pttNumber");
        pttName = getIntent().getStringExtra("pttName");
        //如果没有专向PTT并且当前号码包含该群号码
        if (SysInfo.duplexPtt == null&&SipUtils.getNumber()!=null&&SipUtils.getNumber().contains(pttNumber)) {
            //查找对应的PTT群组
            for (ChatInfo ci : SysInfo.listPttInfos) {
                if (ci.getGroupNumber().equals(pttNumber)) {
                    SysInfo.duplexPtt = ci;
                    break;
                }
            }
            ID = SysInfo.duplexPtt.getChatGroupId();
            pttName = SysInfo.duplexPtt.getGroupName();
            //启动mqtt
            SysInfo.bindSgPttMqtt(this,SysInfo.duplexPtt.getGroupNumber());
        }
        // Order matters: setView finds gridview, setAdapter attaches to it, and only then may
        // getGroupUser's callbacks notify the adapter.
        setView();
        setAdapter();
        isPackage();
        //获取群成员
        getGroupUser();
    }
    /**
     * Uses the member list passed in the intent if it is not empty. That path also registers the
     * members on the server through addGroupUser. Otherwise it reads the members from the server
     * by ChatGroupId.
     */
    private void getGroupUser() {
        //获取携带用户信息
        ArrayList<UserInfo> userinfo = getIntent().getParcelableArrayListExtra("UserInfo");
        if(userinfo!=null&&userinfo.size()>0) {
            addGroupUser(userinfo);
        } else {
            //获取群成员信息
            Map<String, String> params = new HashMap<>();
            params.put("ChatGroupId", ID);
            if (presenter == null) {
                presenter = new GroupPresenter();
            }
            presenter.readMembers(params, new BaseView<List<UserInfo>>() {
                @Override
                public void onSuccess(List<UserInfo> data) {
                    // lstUserinfo is null once the screen is destroyed.
                    if (lstUserinfo != null && data != null && data.size() > 0) {
                        // Replaces the whole list and appends the two button slots. An empty or
                        // null result leaves the list unchanged and does not start polling.
                        lstUserinfo.clear();
                        lstUserinfo.addAll(data);
                        lstUserinfo.add(null);
                        lstUserinfo.add(null);
                        adapter.notifyDataSetChanged();
                        // Starts the 5-second online refresh only once members exist to mark.
                        showSipOnline();
                    }
                }

                @Override
                public void onFailed(String errorMsg) {

                }
            });
        }
    }
    //添加群用户
    public void addGroupUser(List<UserInfo> userInfos) {
        lstUserinfo.clear();
        lstUserinfo.addAll(userInfos);
        boolean isExit = false;
        String ids = "";
        for (int i = 0; i < userInfos.size(); i++) {
            if (userInfos.get(i).getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId())) {
                isExit = true;
            }
            if (i == 0) {
                ids = userInfos.get(i).getUserId();
            } else {
                ids = ids + "," + userInfos.get(i).getUserId();
            }
        }
        if (!isExit) {
            lstUserinfo.add(BaseApplication.getInstance().getUserInfo());
            ids = ids + "," + BaseApplication.getInstance().getUserInfo().getUserId();
        }
        lstUserinfo.add(null);
        lstUserinfo.add(null);
        // The grid is updated before the server answers, so a failed add still shows the members.
        adapter.notifyDataSetChanged();
        //添加群用户
        XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
        xfMessagePresenter.addGroupUsers(ID, ids, new BaseView<String>() {
            @Override
            public void onSuccess(String data) {
                // The list is null only after onDestroy, so polling is not started for a closed
                // screen.
                if (lstUserinfo != null) {
                    showSipOnline();
                }
            }

            @Override
            public void onFailed(String errorMsg) {
            }
        });
    }
    /**
     * Sends the user to the system setting for drawing over other apps when the permission is
     * missing; the floating view started later by VoiceFloatingService is shown outside this
     * screen.
     */
    private void isPackage() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
        }
    }
    /**
     * Called from every onResume. The null check keeps the call receiver to one registration until
     * onDestroy unregisters it. The timer receiver is created fresh each time because onPause
     * unregisters it.
     */
    private void initReceiver() {
        //该接收器在onDestroy中注销，仅注册一次
        if (duplexBroadcastReceiver == null) {
            duplexBroadcastReceiver = new DuplexBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("com.duplex.phone");
            intentFilter.addAction("android.intent.action.HEADSET_PLUG");
            intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            intentFilter.addAction("com.duplex.micro");
            intentFilter.addAction("com.duplex.q6.dowm");
            intentFilter.addAction("com.duplex.q6.up");
            intentFilter.addAction("com.huebang.duplex.speak");
            intentFilter.addAction("com.mivelix.call.terminate");
            // With priority 40, and with abortBroadcast in onReceive, ordered broadcasts for these
            // actions stop here and do not reach lower-priority receivers while this screen is
            // registered.
            intentFilter.setPriority(40);
            registerReceiver(duplexBroadcastReceiver, intentFilter);
        }

        timerBroadcastReceiver = new TimerBroadcastReceiver();
        IntentFilter timerIntentFilter = new IntentFilter("com.duplex.timer");
        timerIntentFilter.setPriority(30);
        // Registered as not exported, so only broadcasts from this app update the clock.
        ContextCompat.registerReceiver(this, timerBroadcastReceiver, timerIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void initPtt() {
        callInFree(ID);
    }
    /**
     * Tells the server this user is joining the group call. On success it looks up the matching
     * group in SysInfo.listPttInfos, makes it SysInfo.duplexPtt and binds its MQTT channel. A
     * failure is ignored.
     */
    private void callInFree(String ID) {
        if (presenter==null){
            presenter=new GroupPresenter();
        }
        Map<String, String> params = new HashMap<>();
        params.put("ChatGroupId", ID);
        presenter.callInFree(params, new BaseView() {
            @Override
            public void onSuccess(Object data) {
                for (ChatInfo ci : SysInfo.listPttInfos) {
                    if (ci.getGroupNumber().equals(pttNumber)) {
                        SysInfo.duplexPtt = ci;
                        break;
                    }
                }
                //启动MQtt
                SysInfo.bindSgPttMqtt(DuplexActivity.this,SysInfo.duplexPtt.getGroupNumber());
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }
    /**
     * Ends the call in SysInfo.core, stops and unbinds the call timer, closes the floating view,
     * then restores the idle layout with the join bar's normal color.
     */
    private void hangupPtt() {
        SysInfo.core.terminate();
        TimerService.stopTimer();
        stopService(new Intent(this, TimerService.class));
        VoiceFloatingService.stopSelfService();
        duplexRl.setBackgroundResource(R.color.title_color);
        hangupPttDuplex();
    }
    /**
     * Builds the dialog once and reuses it on later interruptions. onDestroy cancels it.
     */
    private void showDialog() {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("提示");
            builder.setMessage("通话被其他应用中断，请重新加入");
            builder.setNegativeButton("确定", (dialogInterface, i) -> dialogInterface.dismiss());
            alertDialog = builder.create();
        }
        alertDialog.show();
    }
    /**
     * In-call layout: recolors the header and body, swaps the join bar for the control bar, and
     * anchors the grid above the control bar so it is not covered.
     */
    private void initPttDuplex(){
        txtNumber.setBackgroundResource(R.color.duplex_call_bg2);
        findViewById(R.id.duplex).setBackgroundResource(R.color.duplex_call_bg2);
        rltLayout.setBackgroundResource(R.color.duplex_call_bg2);
        duplexRl.setVisibility(View.GONE);
        duplexCallDown.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridview.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.duplexCallDown);
    }
    /**
     * Reverse of initPttDuplex: idle colors, join bar visible, grid anchored above the join bar.
     */
    private void hangupPttDuplex(){
        txtNumber.setBackgroundResource(R.color.bar_color_blue1);
        findViewById(R.id.duplex).setBackgroundResource(R.color.bar_color_blue1);
        rltLayout.setBackgroundResource(R.color.white);
        duplexRl.setVisibility(View.VISIBLE);
        duplexCallDown.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridview.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.exit_duplex);
    }
    private void setView() {
        timer = (TextView) findViewById(R.id.timer);
        gridview = (ExpandGridView) findViewById(R.id.gridview);
        rltLayout = (RelativeLayout) findViewById(R.id.rltLayout);
        rltLayout.setClickable(true);
        duplexRl = (RelativeLayout) findViewById(R.id.exit_duplex);
        duplexRl.setOnClickListener(this);
        txtNumber = (TextView) findViewById(R.id.txtNumber);
        back = (RelativeLayout) findViewById(R.id.title_right_back);
        back.setOnClickListener(this);
        rltLayout.setOnClickListener(this);
        duplexCallHangup = (LinearLayout) findViewById(R.id.duplexCallHangup);
        duplexCallHangup.setOnClickListener(this);
        duplexCallDown = (RelativeLayout) findViewById(R.id.duplexCallDown);
        duplexMicroSwich = (LinearLayout) findViewById(R.id.duplexMicroSwich);
        duplexSpeakerSwich = (LinearLayout) findViewById(R.id.duplexSpeakerSwich);

        duplexMicroText = (TextView) findViewById(R.id.duplexMicroText);
        duplexSpeakerText = (TextView) findViewById(R.id.duplexSpeakerText);

        duplexMicro = (ImageView) findViewById(R.id.duplex_micro);
        duplexSpeaker = (ImageView) findViewById(R.id.duplex_speaker);

        duplexSpeakerSwich.setOnClickListener(this);
        duplexMicroSwich.setOnClickListener(this);
        speakDisplayName = (TextView) findViewById(R.id.speakDisplayName);
        // Hold-to-talk. On press it requests the floor and starts the 60-second local counter; on
        // release it stops TimeUtils' timers and sound, releases the floor and cancels the
        // counter. Returning false lets the click listener run too, and its case for this view
        // does nothing.
        duplexMicroSwich.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMis=true;
                    //获取发言权仅发言
                    requestSgSpeak();
                    updataMicro();
                    showTime();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // ACTION_CANCEL is ignored, so the floor is kept until release, the local counter
                // or the TimeUtils limit ends it.
                case MotionEvent.ACTION_UP:
                    isMis=false;
                    TimeUtils.getInstance().showEndTime();
                    TimeUtils.getInstance().endTime();
                    TimeUtils.getInstance().showEndMediaPlayer();
                    //释放发言权
                    releaseSgSpeak();
                    updataMicro();
                    endTime();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    break;
            }
            return false;
        });
    }
    /**
     * Draws the mic icon and label from isMis, so callers set isMis first.
     */
    private void updataMicro(){
        if (isMis){
            duplexMicro.setImageResource(R.mipmap.duplex_micro_selected);
            duplexMicroText.setText(getXmlString(R.string.callStartMic));
        }else {
            duplexMicro.setImageResource(R.mipmap.duplex_micro_default);
            duplexMicroText.setText(getXmlString(R.string.callEndMic));
        }
    }
    /**
     * Shows the speaker as on only when a core exists and its current output device is of type
     * Speaker. Any null along the way shows it as off. It reuses the mic label strings for the on
     * and off text.
     */
    private void updataSpeaker(){
        if (SysInfo.core.getCore()!=null&&SysInfo.core.getCore().getOutputAudioDevice()!=null&&SysInfo.core.getCore().getOutputAudioDevice().getType()== AudioDevice.Type.Speaker){
            duplexSpeaker.setImageResource(R.mipmap.duplex_speaker_selected);
            duplexSpeakerText.setText(getXmlString(R.string.callStartMic));
        }else {
            duplexSpeaker.setImageResource(R.mipmap.duplex_speaker_default);
            duplexSpeakerText.setText(getXmlString(R.string.callEndMic));
        }
    }
    //请求群发言权仅发言
    private void requestSgSpeak() {
        if (presenter==null){
            presenter=new GroupPresenter();
        }
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this, "没有网络", Toast.LENGTH_SHORT).show();
            return;
        }
        if (SysInfo.core.getCore().isMicEnabled()==false){
            SysInfo.core.enableMic(true);
        }
        presenter.requestSpeak(pttNumber, new BaseView<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject jsonObject= null;
                try {
                    // Expects data.Speaker.UserId in the response. Only when that id is the
                    // current user does TimeUtils start the talk sound and timer. Otherwise the
                    // toast says the talk channel is busy and sound 1 plays. A malformed response
                    // is only printed, so no timer starts.
                    jsonObject = new JSONObject(data);
                    JSONObject json=jsonObject.getJSONObject("data");
                    JSONObject object=json.getJSONObject("Speaker");
                    String speakerId=object.getString("UserId");
                    String userId=BaseApplication.getInstance().getUserInfo().getUserId();
                    if (speakerId.equals(userId)) {
                        TimeUtils.getInstance().showEndTime();
                        TimeUtils.getInstance().showStartMediaPlayer();
                        TimeUtils.getInstance().startTime();
                    }else {
                        Toast.makeText(DuplexActivity.this,"对讲被占用，请稍后",Toast.LENGTH_SHORT).show();
                        TimeUtils.getInstance().showEndTime();
                        TimeUtils.getInstance().showMediaPlayer(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String errorMsg) {
                Toast.makeText(DuplexActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //释放群发言权仅发言
    private void releaseSgSpeak() {
        if (presenter==null){
            presenter=new GroupPresenter();
        }
        if (!isNetworkAvailable(this)) {
            return;
        }
        presenter.releaseSpeak(pttNumber, new BaseView<String>() {
            @Override
            public void onSuccess(String data) {
            }
            @Override
            public void onFailed(String errorMsg) {
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        initReceiver();
        dismissFloatingView();
        // No active call: this screen cannot be in a call, so SysInfo.duplexPtt is cleared and the
        // idle layout shown.
        if (SysInfo.core.getCore().getCalls().length<=0){
            SysInfo.duplexPtt=null;
            hangupPttDuplex();
        }else if (SysInfo.duplexPtt != null && SysInfo.core.getCore().getCalls().length>0 && SysInfo.duplexPtt.getGroupNumber().equals(pttNumber)) {
            initPttDuplex();
            SysInfo.core.enableMic(false);
            updataMicro();
            updataSpeaker();
        }else if (SysInfo.duplexPtt != null&& SysInfo.core.getCore().getCalls().length>0 && !SysInfo.duplexPtt.getGroupNumber().equals(pttNumber)){
            txtNumber.setBackgroundResource(android.R.color.darker_gray);
            duplexRl.setBackgroundResource(android.R.color.darker_gray);
            duplexRl.setEnabled(false);
        }
        // The layout's text acts as a format template that is filled with the group name and then
        // the number.
        txtNumber.setText(String.format(txtNumber.getText().toString(), pttName, pttNumber));
        // The speaker toggle is active only when no wired or Bluetooth output is present.
        if (!checkIsWired()) {
            duplexSpeakerSwich.setClickable(true);
        } else {
            duplexSpeakerSwich.setClickable(false);
        }
        //重新开始定时刷新在线群成员
        if (sipOnlineUpdater != null) {
            showSipOnline();
        }
    }
    //定时刷新在线群成员
    private void showSipOnline() {
        sipOnlineHandler.removeCallbacks(sipOnlineUpdater);
        sipOnlineHandler.postDelayed(sipOnlineUpdater = new Runnable() {
            @Override
            public void run() {
                showPttOnline();
                // Each tick, if the mic label shows this text while the control is not held and a
                // call exists, it releases the floor again and cancels the local counter.
                if (duplexMicroText.getText().toString().equals("已关闭")&&!isMis) {
                    if(SysInfo.core.getCore().getCalls().length>0){
                        releaseSgSpeak();
                        updataMicro();
                        endTime();
                    }
                }
                sipOnlineHandler.postDelayed(this, 5000);//5s后执行Runnable中的run方法

            }
        }, 5000);

    }
    /**
     * Fetches the online users for pttNumber and marks each member online when its phone number
     * matches one of them. It then drops the button slots, sorts online members first and
     * re-appends the two nulls. For example, [A, B, null, null] with B online becomes [B, A, null,
     * null].
     */
    private void showPttOnline() {
        if (presenter == null) {
            presenter = new GroupPresenter();
        }
        presenter.readGroupsLen(pttNumber, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> data) {
                // lstUserinfo is null once the screen is destroyed.
                if (lstUserinfo == null) {
                    return;
                }
                onlineUserList.clear();
                if (data != null && data.size() > 0) {
                    onlineUserList.addAll(data);
                }
                List<UserInfo> users = new ArrayList<>();
                for (UserInfo userInfo : lstUserinfo) {
                    if (userInfo != null) {
                        userInfo.setOnline(false);
                    }
                    for (UserInfo info : onlineUserList) {
                        if (userInfo!=null&&userInfo.getPhoneNumber().equals(info.getPhoneNumber())) {
                            userInfo.setOnline(true);
                            break;
                        }
                    }
                    if (userInfo!=null) {
                        users.add(userInfo);
                    }
                }
                Collections.sort(users,new SortByOnline());
                lstUserinfo.clear();
                lstUserinfo.addAll(users);
                lstUserinfo.add(null);
                lstUserinfo.add(null);
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailed(String errorMsg) {
            }
        });
    }

    /**
     * The item kind comes from position: the last item is the delete button, the one before it the
     * add button, and all others are members. This works only because every list refresh ends with
     * two nulls.
     */
    private void setAdapter() {
        adapter = new EBCommonAdapter<UserInfo>(context, lstUserinfo, R.layout.item_chatsetting_gridview) {
            @Override
            public void setViewValue(EBViewHolder holder, UserInfo info) {

                ImageView iv_avatar = holder.getView(R.id.iv_avatar);
                // Delete button: hidden while delete mode is on, and tapping it turns delete mode
                // on.
                if (holder.mPosition == (getCount() - 1)) {
                    holder.getView(R.id.iv_avatar_bg).setVisibility(View.GONE);
                    // 删除按钮，删除模式下隐藏
                    if (isInDeleteMode) {
                        holder.getConvertView().setVisibility(View.GONE);
                    } else {
                        holder.getConvertView().setVisibility(View.VISIBLE);
                    }
                    TextView tv_username = holder.getView(R.id.tv_username);
                    tv_username.setText("");
                    ImageView badge_delete = holder.getView(R.id.badge_delete);
                    badge_delete.setVisibility(View.GONE);

                    iv_avatar.setImageResource(R.mipmap.icon_btn_deleteperson);
                    iv_avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isInDeleteMode = true;
                            notifyDataSetChanged();
                        }
                    });

                } else if (holder.mPosition == (getCount() - 2)) {
                    holder.getView(R.id.iv_avatar_bg).setVisibility(View.GONE);
                    // 添加按钮，删除模式下隐藏
                    if (isInDeleteMode) {
                        holder.getConvertView().setVisibility(View.GONE);
                    } else {
                        holder.getConvertView().setVisibility(View.VISIBLE);
                    }
                    TextView tv_username = holder.getView(R.id.tv_username);
                    tv_username.setText("");
                    ImageView badge_delete = holder.getView(R.id.badge_delete);
                    badge_delete.setVisibility(View.GONE);

                    iv_avatar.setImageResource(R.mipmap.icon_btn_addperson);
                    iv_avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // size greater than 2 means at least one real member. It passes the
                            // ids of all members except the two slots to AddGroupChatActivity so
                            // they can be excluded; the picked users come back in
                            // onActivityResult.
                            if (lstUserinfo != null && lstUserinfo.size() > 2) {
                                iv_avatar.setEnabled(true);
                                Intent intent = new Intent(DuplexActivity.this, AddGroupChatActivity.class);
                                intent.putExtra("TYPE", XFMessage.ChatType.GroupChat);
                                intent.putExtra("id", ID);
                                ArrayList<String> arrayList = new ArrayList<>();
                                // Stops before the two trailing nulls, whose getUserId would
                                // otherwise be called on null.
                                for (int i = 0; i < lstUserinfo.size() - 2; i++) {
                                    arrayList.add(lstUserinfo.get(i).getUserId());
                                }
                                intent.putStringArrayListExtra("exitingmembers", arrayList);

                                DuplexActivity.this.startActivityForResult(intent, REQUEST_CODE);                            } else {
                                iv_avatar.setEnabled(false);
                            }
                        }
                    });
                } else {
                    holder.getConvertView().setVisibility(View.VISIBLE);

                    ImageView badge_delete = holder.getView(R.id.badge_delete);
                    if (isInDeleteMode) {
                        badge_delete.setVisibility(View.VISIBLE);
                    } else {
                        badge_delete.setVisibility(View.GONE);
                    }

                    if (info != null && info.getDisplayName() != null) {
                        TextView tv_username = holder.getView(R.id.tv_username);
                        tv_username.setText(info.getDisplayName());
                    }
                    // The avatar overlay is hidden for online members and shown for offline ones.
                    if (info != null && info.isOnline()) {
                        holder.getView(R.id.iv_avatar_bg).setVisibility(View.GONE);
                    } else {
                        holder.getView(R.id.iv_avatar_bg).setVisibility(View.VISIBLE);
                    }
                    // Badges the member whose id matches SysInfo.speakUser, which the speak
                    // broadcast sets. The badge appears on the next adapter refresh, at the latest
                    // the next 5-second poll.
                    if (SysInfo.speakUser != null && SysInfo.speakUser.getUserId().equals(info.getUserId())) {
                        holder.getView(R.id.badge_speak).setVisibility(View.VISIBLE);
                    } else {
                        holder.getView(R.id.badge_speak).setVisibility(View.GONE);
                    }
                    // White names while a call group is active, where the in-call background
                    // colors apply, and black otherwise.
                    if (SysInfo.duplexPtt==null){
                        TextView tv_username = holder.getView(R.id.tv_username);
                        tv_username.setTextColor(getResources().getColor(R.color.black));
                    }else {
                        TextView tv_username = holder.getView(R.id.tv_username);
                        tv_username.setTextColor(getResources().getColor(R.color.white));
                    }

                    iv_avatar.setImageResource(R.mipmap.hugh);
                    iv_avatar.setOnClickListener(v -> {
                        // In delete mode any member except the current user is removed at once:
                        // the server delete is sent and the local list updated without waiting for
                        // a reply. Outside delete mode the tap opens the member's profile, with
                        // the phone number passed as both PhoneNumber and SIPNumber.
                        if (isInDeleteMode && !info.getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId())) {
                            //删除群用户
                            XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
                            xfMessagePresenter.deleteGroupUsers(ID, info.getUserId());
                            lstUserinfo.remove(info);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (info != null) {
                                Intent intent = new Intent(context, AccountMsgActivity.class);
                                intent.putExtra("UserName", info.getUserName());
                                intent.putExtra("NAME", info.getDisplayName());
                                intent.putExtra("PhoneNumber", info.getPhoneNumber());
                                intent.putExtra("SIPNumber", info.getPhoneNumber());
                                intent.putExtra("id", info.getUserId());
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }
        };
        gridview.setAdapter(adapter);
    }
    /**
     * Back first leaves delete mode and consumes the key. Only a second back reaches the normal
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (isInDeleteMode) {
                        // 取消删除模式
                        isInDeleteMode = false;
                        adapter.notifyDataSetChanged();
                        return true;
                    }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Join: needs network, starts the call timer service and the floating view, asks the server
     * via callInFree, and switches to the in-call layout at once. Hangup clears SysInfo.duplexPtt
     * before hangupPtt so other screens see no active group.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_duplex:
                //加入专向PTT
                if (isNetworkAvailable(this)) {
                    startService(new Intent(this, TimerService.class));
                    showFloatingView();
                    initPtt();
                    initPttDuplex();
                    updataMicro();
                    updataSpeaker();
                } else {
                    Toast.makeText(this, "没有网络,请先连接网路", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rltLayout:
            case R.id.duplexMicroSwich:
                break;
            case R.id.title_right_back:
                Util.finish(this);
                break;
            case R.id.duplexSpeakerSwich:
                SysInfo.core.callSpeaker();
                updataSpeaker();
                break;
            case R.id.duplexCallHangup:
                isHangup = true;
                SysInfo.duplexPtt = null;
                hangupPtt();
                break;
        }
    }

    /**
     * Setting lstUserinfo to null makes the pending member, add and online callbacks return
     * without touching views. Polling is cancelled here and the call receiver is unregistered.
     */
    @Override
    protected void onDestroy() {
        isRunning = false;
        lstUserinfo.clear();
        lstUserinfo = null;
        unregisterReceiver(duplexBroadcastReceiver);
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        if (sipOnlineHandler!=null&&sipOnlineUpdater!=null){
            sipOnlineHandler.removeCallbacks(sipOnlineUpdater);
            sipOnlineUpdater=null;
        }
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Merges the current members, without the two button slots, with the picked users,
        // skipping any whose id already exists. For example, [A, B, null, null] plus picked [B, C]
        // gives [A, B, C]. addGroupUser then re-adds the slots and syncs with the server.
        if (REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                //已有成员加上新选的成员
                ArrayList<UserInfo> arrayList = data.getParcelableArrayListExtra("UserInfo");
                List<UserInfo> users = new ArrayList<>(lstUserinfo.subList(0, lstUserinfo.size() - 2));
                for (UserInfo info : arrayList) {
                    boolean isExit = false;
                    for (UserInfo user : users) {
                        isExit |= user.getUserId().equals(info.getUserId());
                    }
                    if (!isExit) {
                        users.add(info);
                    }
                }
                addGroupUser(users);
            }
        }
    }

    /**
     * While a call is active, leaving the screen brings up the floating view. Polling stops but
     * sipOnlineUpdater is kept for onResume. The timer receiver registered in onResume is
     * unregistered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (SysInfo.core.getCore().getCalls().length > 0) {
            showFloatingView();
        }
        if (sipOnlineHandler!=null&&sipOnlineUpdater!=null){
            sipOnlineHandler.removeCallbacks(sipOnlineUpdater);
        }
        unregisterReceiver(timerBroadcastReceiver);
    }

    /**
     * If the floating service is already running, it is told through an ordered broadcast to show
     * its view; otherwise starting the service shows it.
     */
    private void showFloatingView() {
        if (VoiceFloatingService.isStart) {
            sendOrderedBroadcast(new Intent("action_show_floating"), null);
        } else {
            startService(new Intent(this, VoiceFloatingService.class));
        }
    }
    private void dismissFloatingView() {
        if (VoiceFloatingService.isStart) {
            sendOrderedBroadcast(new Intent("action_dismiss_floating"), null);
        }
    }

    /**
     * Handles call and hardware events for this screen. The call receiver stays registered across
     * onPause until onDestroy, so these events are handled even while the floating view is shown.
     */
    class DuplexBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            //对讲机接听
            if (intent.getAction().equals("com.duplex.phone")) {
                SysInfo.duplexPtt = null;
                hangupPtt();
                showDialog();
            }
            //发言
            else if (intent.getAction().equals("com.duplex.q6.dowm")) {
                isMis=true;
                updataMicro();
                requestSgSpeak();
            }
            //放弃发言
            else if (intent.getAction().equals("com.duplex.q6.up") || intent.getAction().equals("com.duplex.micro")) {
                isMis=false;
                updataMicro();
                TimeUtils.getInstance().showEndTime();
                TimeUtils.getInstance().endTime();
                TimeUtils.getInstance().showEndMediaPlayer();
                //释放发言权
                releaseSgSpeak();
            } else if (intent.getAction().equals("com.huebang.duplex.speak")) {
                //获取当前群里的发言用户信息
                String contentData = intent.getStringExtra("com.huebang.duplex.speak");
                if (contentData != null) {
                    JSONObject jsonObject;
                    try {
                        String speaker;
                        jsonObject = new JSONObject(contentData);
                        JSONObject json = jsonObject.getJSONObject("speaker");
                        speaker = json.getString("Speaker");
                        final Gson gson = new Gson();
                        UserInfo speakUser = gson.fromJson(speaker, UserInfo.class);
                        if (speakUser != null) {
                            SysInfo.speakUser = speakUser;
                            speakDisplayName.setVisibility(View.VISIBLE);
                            speakDisplayName.setText("讲话人:" + speakUser.getDisplayName());
                        } else {
                            SysInfo.speakUser = null;
                            speakDisplayName.setVisibility(View.GONE);
                            speakDisplayName.setText("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SysInfo.speakUser = null;
                        speakDisplayName.setVisibility(View.GONE);
                        speakDisplayName.setText("");
                    }
                }
            } else if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")
                    || intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                //有耳机时扬声器不可用
                duplexSpeakerSwich.setClickable(!checkIsWired());
            }
            // Checked on its own after the chain above. A terminate whose payload contains
            // pttNumber ends the group call and closes the screen.
            if (intent.getAction().equals("com.mivelix.call.terminate")){
                String contentData=intent.getStringExtra("com.mivelix.call.terminate");
                if (contentData!=null&&contentData.contains(pttNumber)){
                    isHangup=true;
                    SysInfo.duplexPtt=null;
                    hangupPtt();
                    Util.finish(DuplexActivity.this);
                }
            }
        }
    }

    /**
     * Updates the clock from the static TimerService.time whenever the timer service broadcasts.
     */
    class TimerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.duplex.timer")&&timer!=null){
                timer.setText(getStringTime(TimerService.time));
            }
        }
    }

    @Override
    public boolean isNetworkAvailable(Context context) {
        return super.isNetworkAvailable(context);
    }

    /**
     * Splits whole seconds into zero-padded minutes and seconds, for example 125 becomes "02:05".
     * The fixed locale keeps the digits the same on every device.
     */
    private String getStringTime(int time) {
        int minute = time / 60;
        int second = time % 60;
        return String.format(Locale.CHINA, "%02d:%02d", minute, second);
    }

    /**
     * Puts online members before offline ones and returns 0 when two members share a state; the
     * stable sort then keeps their order. The list passed in by showPttOnline has no nulls. For
     * example, comparing an offline member with an online one returns 1.
     */
    class SortByOnline implements Comparator<UserInfo> {
        @Override
        public int compare(UserInfo o1, UserInfo o2) {
            if (o2 == null) {
                return -1;
            }
            if (o1!=null&&o2!=null){
                if (!o1.isOnline()&&o2.isOnline()){
                    return 1;
                }
            }
            // Members with the same online state keep their order.
            return o1 != null && o1.isOnline() == o2.isOnline() ? 0 : -1;
        }
    }

    /**
     * Despite its name, it also returns true for Bluetooth A2DP and SCO outputs, so any of these
     * turns the speaker toggle off.
     */
    private boolean checkIsWired() {
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo deviceInfo : devices) {
            int devicesType = deviceInfo.getType();
            if (devicesType == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || devicesType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || devicesType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || devicesType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }
    /**
     * Local talk limit: a 1-second tick reposts itself until the 60th tick, about 60 seconds after
     * the press. At that point it releases the floor and updates the UI as if the control were let
     * go. Each press starts again from 0.
     */
    private void showTime() {
        timeNumber = 0;
        playHandler.postDelayed(playRunnable = new Runnable() {
            @Override
            public void run() {
                timeNumber++;
                if (timeNumber == 60) {
                    timeNumber = 0;
                    if (playHandler != null) {
                        if (playRunnable != null) {
                            playHandler.removeCallbacks(playRunnable);
                            playRunnable = null;
                        }
                    }
                    if (pttNumber != null) {
                        isMis=false;
                        //移除定时器没有获取发言权
                        TimeUtils.getInstance().showEndTime();
                        //播放发言失败铃声
                        TimeUtils.getInstance().showEndMediaPlayer();
                        //释放发言权
                        releaseSgSpeak();
                        updataMicro();
                        endTime();
                    }
                } else {
                    playHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
    /**
     * Cancels only this screen's 60-second counter. TimeUtils' timers are stopped separately
     * through its own endTime.
     */
    private void endTime() {
        if (playHandler != null) {
            if (playRunnable != null) {
                playHandler.removeCallbacks(playRunnable);
                playRunnable = null;
            }
        }
    }
}
