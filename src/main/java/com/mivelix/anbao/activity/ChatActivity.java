/*
 * Runs one chat conversation, either a group topic or a one-to-one chat chosen by the launching
 * intent, showing its history in a paged pull list and sending text, voice, picture, location and
 * video messages. On create it binds the views, builds the adapter over a shared message list,
 * fetches the first history page through XFMessagePresenter and registers a receiver for live
 * messages. Every path that adds a message (history, a sent message or a broadcast) changes that
 * one list and then notifies the adapter, whose row binding dispatches on message type. Picker,
 * camera and map results come back through onActivityResult and become outgoing messages through
 * sendMessage.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.ChatToolsPagerAdapter;
import com.mivelix.anbao.adapters.EBMsgAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.audio.AudioRecorderButton;
import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.CircleImageView;
import com.mivelix.anbao.components.CollapsibleTextView;
import com.mivelix.anbao.components.PasteEditText;
import com.mivelix.anbao.components.ZoomContentTextView;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.dialog.VideoRecorderToolsDialog;
import com.mivelix.anbao.dialog.WarnTipDialog;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.AudioMessageBody;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.LocationMessageBody;
import com.mivelix.anbao.model.MessageBody;
import com.mivelix.anbao.model.MessageHistoryBean;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.VideoMessageBody;
import com.mivelix.anbao.model.XFContact;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.BitmapUtil;
import com.mivelix.anbao.utils.ChatUtil;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.GetPathFromUri4kitkat;
import com.mivelix.anbao.utils.PathUtil;
import com.mivelix.anbao.utils.SortUtils;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;
import com.mivelix.anbao.utils.WpsModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the tool and zoom buttons and as the XListView's pull
 * listener, so onRefresh and onLoadMore are called by the list itself.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
    /**
     * Values of the "TYPE" intent extra, which defaults to CHATTYPE_GROUP when absent; the history
     * query and the receiver test for CHATTYPE_PERSONAGE, while initData and sendMessage test each
     * value explicitly.
     */
    public static final int CHATTYPE_GROUP = 0;
    public static final int CHATTYPE_PERSONAGE = 2;
    public static final String COPY_IMAGE = "EASEMOBIMG";
    /**
     * Request codes that onActivityResult matches: a camera capture, a gallery pick, the image
     * viewer (REQUEST_CODE_SEND_ZZBS), the map screen, a picked video file (REQUEST_CODE_XPHC) and
     * a recorded video (REQUEST_CODE_XPHC_VIDEO).
     */
    public static final int REQUEST_CODE_CAMERA = 18;
    public static final int REQUEST_CODE_COPY_AND_PASTE = 11;
    public static final int REQUEST_CODE_LOCAL = 19;
    private static final int REQUEST_CODE_MAP = 4;
    public static final int REQUEST_CODE_SEND_ZZBS = 26;
    public static final int REQUEST_CODE_XPHC = 27;
    public static final int REQUEST_CODE_XPHC_VIDEO = 28;
    /**
     * The peer's phone number from the intent; setMessageHistory puts it in the history record
     * only for one-to-one chats.
     */
    private String PhoneNumber;
    private AnimationDrawable animation;
    /**
     * These track the voice row whose icon is animating: its view, its direction (used to restore
     * the static icon when another row starts playing) and its message (cleared by playerEnd when
     * playback completes).
     */
    private XFMessage.Direct animationDirect;
    private View animationView;
    private XFMessage animationXFMessage;
    private LinearLayout btnContainer;
    private Button btnMore;
    private AudioRecorderButton buttonPressToSpeak;
    private Button buttonSend;
    private Button buttonSetModeKeyboard;
    private Button buttonSetModeVoice;
    /**
     * The camera's output target is kept in a field because the result arrives later in
     * onActivityResult, which identifies it only by request code.
     */
    private File cameraFile;
    /**
     * Topic id of this conversation; it is the TopicId of every history query, is set on every
     * sent message, and is compared with incoming broadcasts so that only this conversation's
     * messages are accepted.
     */
    private String caseId;
    private String caseName;
    private String fileName;
    private String filePath;
    private FrameLayout fl_chatzoom_text;
    private FrameLayout fly_selectedpeople;
    private ImageView imageView;
    /**
     * One indicator dot per page of the tools pager; onPageSelected indexes it by page position,
     * so its length must equal the pager's page count.
     */
    private ImageView[] imageViews;
    private ImageView imgCache1;
    private XListView listView;
    private ProgressBar loadmorePB;
    private String mChatType;
    private PasteEditText mEditTextContent;
    private InputMethodManager manager;
    private LinearLayout more;
    private EBMsgAdapter<XFMessage> msgAdapter;
    private ViewGroup.LayoutParams para;
    /**
     * Registered in initServer and unregistered in onDestroy; both calls must stay paired.
     */
    private NewMessageBroadcastReceiver receiver;
    private String status;
    private ScrollView sv_zoom_content;
    private TextView titleName;
    private TextView tvHasMsg;
    private ZoomContentTextView tv_zoom_content;
    private TextView txt_nochat;
    private int type;
    private ViewPager vPagerTools;
    private VideoRecorderToolsDialog videoRecorderToolsDialog;
    private ViewGroup viewPoints;
    private WarnTipDialog warnTipDialog;
    private XFMessagePresenter xfMessageController;
    
    /**
     * The single list behind msgAdapter. setAdapter replaces it once, before the adapter is built;
     * after that it is only changed in place (add, clear, sort), so the adapter always sees the
     * same instance.
     */
    private List<XFMessage> dataList = new ArrayList();
    /**
     * setAdapter overwrites both bounds with 15% and 60% of the screen width, e.g. 162 and 648
     * pixels on a screen 1080 pixels wide.
     */
    private int minItemWidth = 30;
    private int maxItemWidth = 400;

    /**
     * True when the list last came to rest with its final row out of view; new messages then show
     * the tvHasMsg hint instead of jumping to the bottom.
     */
    private boolean isListViewMoved = false;

    /**
     * Double-tap state shared by all text rows: how many taps of the current pair have been seen,
     * and when the first one came.
     */
    private int chatTextClickCount = 0;
    private long preChatTextClickTime = 0;
    /**
     * The 1-based history page requested next; a pull-down raises it to fetch older pages, and
     * load-more resets it to 1.
     */
    private int mPageIndex = 1;
    /**
     * Set by onLoadMore so that the reload selects the newest row when it arrives; onRefresh
     * clears it so that added older history does not move the view.
     */
    private boolean isPullLoadData = false;
    private boolean isPermission = true;//防止多次申请权限，导致多次回调
    /**
     * The action setPermission performs once access is granted: 0 takes a camera picture, 1 picks
     * a gallery picture, 2 picks a video file; it stays -1 until a tool is chosen.
     */
    private int typeNumber = -1;

    
    /**
     * The order matters: intent data is read before the title and views use it, views are found
     * before initData attaches listeners, setAdapter creates the list before getXFMessage fills
     * it, and getXFMessage creates the presenter that sendMessage uses later.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        getIntentData();
        initTitle();
        initView();
        initData();
        initToolsData();
        setAdapter();
        getXFMessage();
        initServer();
    }

    /**
     * Listens for both the group and the personal new-message actions. The priority of 50 places
     * this receiver among the receivers of an ordered broadcast, and onReceive aborts such a
     * broadcast once it has taken the message.
     */
    private void initServer(){
        receiver = new NewMessageBroadcastReceiver();
        IntentFilter localIntentFilter = new IntentFilter("com.mivelix.newmessage");
        localIntentFilter.addAction("com.mivelix.newmessage.personage");
        localIntentFilter.setPriority(50);
        // Not exported: only this app's own broadcasts reach it.
        ContextCompat.registerReceiver(context, receiver, localIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Fetches one page of 20 messages for the topic, with MsgType "U" for one-to-one chats and "G"
     * otherwise, and nothing at all while offline. A new presenter is created on every call and
     * stored in xfMessageController, which the send and voice paths reuse.
     */
    private void getXFMessage(){
        xfMessageController = new XFMessagePresenter();
        if (isNetworkAvailable(this)) {
            Map queryArguments = new HashMap();
            queryArguments.put("TopicId", caseId);
            queryArguments.put("pageSize", "20");
            queryArguments.put("pageIndex", "" + this.mPageIndex);
            if (type == CHATTYPE_PERSONAGE) {
                queryArguments.put("MsgType", "U");
            } else {
                queryArguments.put("MsgType", "G");
            }
            xfMessageController.readMessage(
                    queryArguments,
                    new BaseView<List<XFMessage>>() {
                        // Messages without an id are dropped. The rest are appended and the whole
                        // list is re-sorted by time, so an older page fetched by a pull-down ends
                        // up above the rows already shown.
                        public void onSuccess(List<XFMessage> xfMessageMsgList) {
                            for (int i = 0; i < xfMessageMsgList.size(); i++) {
                                if ((xfMessageMsgList.get(i)).getMessageId() != null)
                                    dataList.add(xfMessageMsgList.get(i));
                            }
                            Collections.sort(dataList, new SortUtils.SortByMsgTime());
                            ChatActivity.this.updataMsgAdapter();
                            try {
                                // Only a full reload from onLoadMore jumps to the last row; paging
                                // older history keeps the current scroll position.
                                if (isPullLoadData && dataList.size() >= 1) {
                                    listView.setSelection(dataList.size() - 1);
                                }
                            } catch (Exception e) {
                            }
                        }

                        public void onFailed(String s) {
                            // The failed page of history is asked for again by the next pull.
                            if (mPageIndex > 1) {
                                mPageIndex--;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Reads the conversation parameters; TYPE falls back to group, while name, status and phone
     * number may be null.
     */
    private void getIntentData() {
        caseId = getIntent().getStringExtra("id");
        caseName = getIntent().getStringExtra("NAME");
        type = getIntent().getIntExtra("TYPE", CHATTYPE_GROUP);
        status = getIntent().getStringExtra("STATUS");
        PhoneNumber = getIntent().getStringExtra("PhoneNumber");
    }

    /**
     * The left title text is both the conversation name and the back control: tapping it finishes
     * the activity.
     */
    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(v -> ChatActivity.this.finish());
        titleName.setText(caseName);
    }
    
    /**
     * Stops both pull indicators. Callers run it right after issuing the request, so the spinners
     * stop before the response arrives.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

    
    /**
     * Pull-down handler: after an 800 ms delay it requests the next older page and adds it to the
     * list without clearing it. Example: with pages 1 and 2 loaded, a pull asks for pageIndex 3;
     * if that request fails, onFailed steps the index back to 2 so the next pull asks for 3 again.
     */
    public void onRefresh() {
        new Handler().postDelayed(() -> {
            try {
                isPullLoadData = false;
                mPageIndex++;
                if (xfMessageController != null) {
                    getXFMessage();
                }
                onLoad();
            } catch (Exception e) {
            }
        }, 800);
    }

    
    /**
     * Reload handler: after 800 ms it clears the list and fetches page 1 again; isPullLoadData
     * makes the newest row selected when the data arrives. Clearing instead of reassigning keeps
     * the adapter bound to the same list.
     */
    public void onLoadMore() {
        new Handler().postDelayed(() -> {
            try {
                isPullLoadData = true;
                mPageIndex = 1;
                if (dataList != null) {
                    dataList.clear();
                }
                getXFMessage();
                onLoad();
            } catch (Exception e) {
            }
        }, 800);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    
    
    /**
     * Unregisters the receiver from initServer so that broadcasts no longer reach a finished
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    private void initData() {
        // CHATTYPE_GROUP maps to "G"; every other type value maps to "U".
        if (type == CHATTYPE_GROUP) {
            mChatType = "G";
        } else {
            mChatType = "U";
        }
        // Touching the list closes the keyboard and both tool panels; returning false passes the
        // touch on to the list, so scrolling still works.
        listView.setOnTouchListener((v, event) -> {
            hideKeyboard();
            more.setVisibility(View.GONE);
            btnContainer.setVisibility(View.GONE);
            return false;
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is examined, so isListViewMoved records where the list came
                // to rest. Example: with 30 rows, a last visible position of 27 is below 29 and
                // counts as moved. Both branches hide the hint, since the user has just looked at
                // the list.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() < view.getCount() - 1) {
                        isListViewMoved = true;
                        tvHasMsg.setVisibility(View.GONE);
                    } else {
                        isListViewMoved = false;
                        tvHasMsg.setVisibility(View.GONE);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // The input background follows focus: the active image while focused and the normal image
        // otherwise.
        mEditTextContent.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mEditTextContent.setBackgroundResource(R.mipmap.input_bar_bg_active);
            } else {
                mEditTextContent.setBackgroundResource(R.mipmap.input_bar_bg_normal);
            }
        });
        mEditTextContent.setOnClickListener(v -> {
            mEditTextContent.setBackgroundResource(R.mipmap.input_bar_bg_active);
            more.setVisibility(View.GONE);
            btnContainer.setVisibility(View.GONE);
            editClick(v);
        });
        // The dialog offers two choices. Recording a new video returns through
        // REQUEST_CODE_XPHC_VIDEO. Picking an existing file first goes through setPermission with
        // typeNumber 2 and returns through REQUEST_CODE_XPHC.
        videoRecorderToolsDialog = new VideoRecorderToolsDialog(context);
        videoRecorderToolsDialog.setOnCustomDialogListener(tools -> {
            switch (tools){
                case VIDEO_RECORDER:
                    Intent i = new Intent(ChatActivity.this, VideoRecorderActivity.class);
                    startActivityForResult(i, REQUEST_CODE_XPHC_VIDEO);
                    break;
                case VIDEO_FILE:
                    typeNumber = 2;
                    // Resetting isPermission lets this fresh user choice request permissions
                    // again.
                    isPermission = true;
                    setPermission();
                    break;
            }
        });
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The send button shows while there is text and the more button while the field is
            // empty; setModeKeyboard applies the same rule when the input comes back.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    btnMore.setVisibility(View.GONE);
                    buttonSend.setVisibility(View.VISIBLE);
                    return;
                }
                btnMore.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.GONE);
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }
    
    /**
     * Finds the views and wires the recorder and zoom listeners. It must run before initData,
     * initToolsData and setAdapter, since they use the fields set here.
     */
    private void initView() {
        // Either of the two finished-case status values hides the whole input bar, which leaves
        // the screen read-only; a null status keeps the bar.
        if (status != null) {
            if (status.equals("结案")) {
                findViewById(R.id.bar_bottom).setVisibility(View.GONE);
            } else if (status.equals("完成")) {
                findViewById(R.id.bar_bottom).setVisibility(View.GONE);
            }
        }
        buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
        buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
        buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
        // The finished recording is handed to sendAudio after 300 ms, and sendAudio waits another
        // 300 ms, so the voice message is built about 600 ms after recording stops.
        buttonPressToSpeak.setAudioFinishRecordListener((second, filePath) -> {
            try {
                new Handler().postDelayed(() -> sendAudio(second, filePath), 300);
            } catch (Exception e) {
            }
        });
        mEditTextContent = findViewById(R.id.et_sendmessage);
        btnMore = findViewById(R.id.btn_more);
        buttonSend = findViewById(R.id.btn_send);
        more = findViewById(R.id.more);
        vPagerTools = findViewById(R.id.vPagerTools);
        viewPoints = findViewById(R.id.viewGroup);
        loadmorePB = findViewById(R.id.pb_load_more);
        listView = findViewById(R.id.list);
        tvHasMsg = findViewById(R.id.tvHasMsg);
        findViewById(R.id.mic_image).setOnClickListener(this);
        txt_nochat = findViewById(R.id.txt_nochat);
        
        btnContainer =  findViewById(R.id.ll_btn_container);
        fl_chatzoom_text =  findViewById(R.id.fl_chatzoom_text);
        sv_zoom_content =  findViewById(R.id.sv_zoom_content);
        tv_zoom_content =  findViewById(R.id.tv_zoom_content);
        // Tapping the zoomed text closes the overlay that a double tap on a text row opened.
        tv_zoom_content.setOnClickListener(v -> hide_fl_chatzoom_text());
        findViewById(R.id.img_chatzoom_down).setOnClickListener(this);
        findViewById(R.id.img_chatzoom_up).setOnClickListener(this);
        // hideKeyboard needs this input method manager.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }
    
    /**
     * Builds a tools pager with a single page inflated from layout_chat_tool, plus one indicator
     * dot per page. The video tool's label depends on chat type: live video for groups, video call
     * for one-to-one chats.
     */
    private void initToolsData() {
        List<View> listTool = new ArrayList<>();
        View v = View.inflate(this,R.layout.layout_chat_tool, null);
        v.findViewById(R.id.view_video).setOnClickListener(this);
        if (type == CHATTYPE_GROUP) {
            ((TextView)v.findViewById(R.id.view_video_tv)).setText("视频直播");
        } else {
            ((TextView)v.findViewById(R.id.view_video_tv)).setText("视频通话");
        }
        v.findViewById(R.id.view_photo).setOnClickListener(this);
        v.findViewById(R.id.view_camera).setOnClickListener(this);
        v.findViewById(R.id.view_xphc).setOnClickListener(this);
        v.findViewById(R.id.view_location).setOnClickListener(this);
        listTool.add(v);
        vPagerTools.setAdapter(new ChatToolsPagerAdapter(listTool));
        vPagerTools.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Highlights the selected dot and greys all the others. Example with three dots
                // and position 1: dot 1 gets the pressed image, dots 0 and 2 the disabled one.
                for (int j = 0; j < imageViews.length; j++) {
                    //选中状态点
                    imageViews[position]
                            .setBackgroundResource(R.mipmap.ui8_map_zoomin_btn_p);

                    //除选中外，其余置灰
                    if (position != j) {
                        imageViews[j]
                                .setBackgroundResource(R.mipmap.ui8_map_zoomin_btn_disable);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
        // The dots are created after the listener is attached, but onPageSelected only fires on a
        // page change, and by then the array is filled. Dot 0 starts highlighted to match the
        // initial page.
        imageViews = new ImageView[listTool.size()];
        viewPoints = findViewById(R.id.viewGroup);
        for (int i = 0; i < listTool.size(); i++) {
            imageView = new ImageView(this);
            // Each dot is 20 by 20 pixels with 20 pixels of padding on each side.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.mipmap.ui8_map_zoomin_btn_p);
            } else {
                imageViews[i].setBackgroundResource(R.mipmap.ui8_map_zoomin_btn_disable);
            }
            viewPoints.addView(imageViews[i]);
        }
    }

    /**
     * Builds the adapter over a fresh empty list. Each row is bound in setViewValue: first the
     * body for the message type, then the common header fields.
     */
    private void setAdapter() {
        dataList = new ArrayList();
        minItemWidth = (int) (0.15F * Util.getMetrics(context).widthPixels);
        maxItemWidth = (int) (0.6F * Util.getMetrics(context).widthPixels);
        msgAdapter = new EBMsgAdapter<XFMessage>(context, dataList, R.layout.activity_chat) {
            @Override
            public void setViewValue(EBViewHolder viewHolder, XFMessage message) {
                // Text messages and any type not listed here fall through to the text renderer.
                switch (message.getType()) {
                    case IMAGE:
                        getMessageImage(viewHolder, message);
                        break;
                    case VIDEO:
                        getMessageVideo(viewHolder, message);
                        break;
                    case LOCATION:
                        getMessageLocation(viewHolder, message);
                        break;
                    case VOICE:
                        getMessageVoice(viewHolder, message);
                        break;
                    default:
                        getMessageText(viewHolder, message);
                }
                ((TextView) viewHolder.getView(R.id.timestamp)).setText(
                        DateUtils.displayTime(DateUtils.getTimeToLong(message.getCreatedTime())));
                ((TextView) viewHolder.getView(R.id.tv_userid)).setText(message.getFrom().getNick());
                // The sender info line is hidden, so the 30 dp avatar is the only visible sign of
                // the sender.
                viewHolder.getView(R.id.ly_userinfo).setVisibility(View.GONE);
                CircleImageView iv_userhead = (CircleImageView) viewHolder.getView(R.id.iv_userhead);
                ViewGroup.LayoutParams linearParams = iv_userhead.getLayoutParams();
                linearParams.height = Util.dip2Px(ChatActivity.this.context, 30);
                linearParams.width = Util.dip2Px(ChatActivity.this.context, 30);
                iv_userhead.setLayoutParams(linearParams);
                // The icon is a server-relative path joined to the base URL. A missing icon and a
                // failed load both show the default head image.
                if (message.getFrom().getIcon() != null) {
                    Glide.with(ChatActivity.this)
                            .load(HttpService.getHttpUrl(false) + message.getFrom().getIcon())
                            .error(R.mipmap.hugh)
                            .into(iv_userhead);
                } else {
                    iv_userhead.setImageResource(R.mipmap.hugh);
                }
                ((TextView) viewHolder.getView(R.id.tv_userjgjc))
                        .setText(message.getFrom().getJgjc());
                ((TextView) viewHolder.getView(R.id.tv_usertitle))
                        .setText(message.getFrom().getTitle());
                // Organisation and title are filled in but kept hidden.
                viewHolder.getView(R.id.tv_userjgjc).setVisibility(View.GONE);
                viewHolder.getView(R.id.tv_usertitle).setVisibility(View.GONE);
                iv_userhead.setClickable(true);
                // Tapping the avatar opens the sender's profile; the sender's phone number goes
                // into both the PhoneNumber and the SIPNumber extras.
                iv_userhead.setOnClickListener(v -> {
                    Intent accountInfo = new Intent(ChatActivity.this, AccountMsgActivity.class);
                    accountInfo.putExtra("UserName", message.getFrom().getUsername());
                    accountInfo.putExtra("NAME", message.getFrom().getNick());
                    accountInfo.putExtra("OrgName", message.getFrom().getJgjc());
                    accountInfo.putExtra("Title", message.getFrom().getTitle());
                    accountInfo.putExtra("Icon", message.getFrom().getIcon());
                    accountInfo.putExtra("PhoneNumber", message.getFrom().getUserPhone());
                    accountInfo.putExtra("SIPNumber", message.getFrom().getUserPhone());
                    accountInfo.putExtra("id", message.getFrom().getEid());
                    ChatActivity.this.startActivity(accountInfo);
                });
            }
        };
        // The list is still empty here; updataMsgAdapter then shows the no-chat label until
        // history arrives.
        listView.setAdapter(msgAdapter);
        listView.setSelection(listView.getCount() - 1);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        updataMsgAdapter();
    }

    /**
     * Refreshes the rows and shows the no-chat label only when the list is empty; a null list
     * falls to the hidden branch.
     */
    private void updataMsgAdapter(){
        msgAdapter.notifyDataSetChanged();
        if (dataList != null && dataList.size() <= 0) {
            txt_nochat.setVisibility(View.VISIBLE);
        } else {
            txt_nochat.setVisibility(View.GONE);
        }
    }

    /**
     * The picture box is fixed at 180 by 140 dp. A message that carries a local file, as one sent
     * from this device does, is drawn from that file; otherwise it is drawn from its imageUrl.
     * R.mipmap.ic_file is passed along with the original file name.
     */
    private void getMessageImage(EBViewHolder holder, XFMessage message) {
        ImageView pictureView = (ImageView) holder.getView(R.id.iv_sendPicture);
        TextView tv_name = (TextView) holder.getView(R.id.iv_sendPicture_name);
        int contentWidth = Util.dip2Px(context, 180);
        int contentHeight = Util.dip2Px(context, 140);
        ViewGroup.LayoutParams localLayoutParams = pictureView.getLayoutParams();
        localLayoutParams.height = contentHeight;
        localLayoutParams.width = contentWidth;
        pictureView.setLayoutParams(localLayoutParams);
        String fileOriName = ((ImageMessageBody) message.getMessageBody()).getOriginFileName();
        if (((ImageMessageBody) message.getMessageBody()).getFile() != null) {
            BitmapUtil.setImageViewBg(ChatActivity.this,
                    ((ImageMessageBody) message.getMessageBody()).getFile(),
                    ((ImageMessageBody) message.getMessageBody()).getFile().getPath(),
                    pictureView,
                    tv_name,
                    fileOriName,
                    R.mipmap.ic_file);
        } else {
            BitmapUtil.setImageViewBg(ChatActivity.this,
                    ((ImageMessageBody) message.getMessageBody()).getImageUrl(),
                    ((ImageMessageBody) message.getMessageBody()).getImageUrl(),
                    pictureView,
                    tv_name,
                    fileOriName,
                    R.mipmap.ic_file);
        }
        pictureView.setClickable(true);
        pictureView.setOnClickListener(v -> {
            // The extension is the text after the last dot, compared case-sensitively with png and
            // jpg. Example: "dir/photo.jpg" gives "jpg"; a URL with no dot gives the whole string,
            // since lastIndexOf returns -1. Every other result takes the document branch.
            String fileType = ((ImageMessageBody) message.getMessageBody()).getImageUrl().substring(((ImageMessageBody) message.getMessageBody()).getImageUrl().lastIndexOf(".") + 1);
            if (message != null && (fileType.equals("png") || fileType.equals("jpg"))) {
                // Collects every png or jpg image message in list order and finds the clicked
                // one's position among them. Example: for a list [a.jpg, text, b.pdf, c.png],
                // clicking c gives the gallery [a.jpg, c.png] and currentitem 1. Matching is by
                // message id, so a clicked message without an id opens at item 0.
                int itemcount = 0;
                int imageIndex = 0;
                ArrayList arrayList = new ArrayList<>();
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).getType() == XFMessage.Type.IMAGE){
                        String fileType_ = ((ImageMessageBody) dataList.get(i).getMessageBody()).getImageUrl().substring(((ImageMessageBody) dataList.get(i).getMessageBody()).getImageUrl().lastIndexOf(".") + 1);
                        if (fileType_.equals("png") || fileType_.equals("jpg")) {
                            arrayList.add(dataList.get(i));
                            if (dataList.get(i).getMessageId() != null) {
                                if (dataList.get(i).getMessageId().equals(message.getMessageId())) {
                                    itemcount = imageIndex;
                                }
                            }
                            imageIndex++;
                        }
                    }
                }
                Intent intent = new Intent(context, ShowMutilImageActivity.class);
                intent.putParcelableArrayListExtra("datalist", arrayList);
                intent.putExtra("from", ChatActivity.class.toString());
                intent.putExtra("currentitem", itemcount);
                // The viewer is started for a result: an "imgpath" returned under
                // REQUEST_CODE_SEND_ZZBS is sent as a new picture.
                startActivityForResult(intent, REQUEST_CODE_SEND_ZZBS);
            } else if (message != null && (!fileType.equals("png") && !fileType.equals("jpg"))) {
                // For a document, the message's own local file is opened if it is still there.
                // Otherwise a cached copy in DIR_DOC_APP is looked up by original name, and
                // failing that the file is downloaded and the returned path is opened.
                if (((ImageMessageBody) message.getMessageBody()).getFile() != null && ((ImageMessageBody) message.getMessageBody()).getFile().exists()) {
                    WpsModel.openFile(context, ((ImageMessageBody) message.getMessageBody()).getFile());
                    return;
                }
                fileName = ((ImageMessageBody) message.getMessageBody()).getOriginFileName();
                filePath = ((ImageMessageBody) message.getMessageBody()).getImageUrl();
                File file = new File(Constants.DIR_DOC_APP + fileName);
                // The original name comes with the message, so isInsideDir checks that it resolves
                // inside DIR_DOC_APP before the file is opened from disk. Example: "../x.doc"
                // resolves to the parent directory, so it is downloaded instead.
                if (isInsideDir(new File(Constants.DIR_DOC_APP), file) && file.exists()) {
                    WpsModel.openFile(context, file);
                } else {
                    new XFMessagePresenter().downloadMessage(new BaseView<String>() {
                        public void onSuccess(String s) {
                            File file = new File(s);
                            if (file.exists()) {
                                WpsModel.openFile(context, file);
                            }

                        }

                        public void onFailed(String s) {
                        }
                    }, message);
                }
            }
        });
        // The progress bar appears only on outgoing images still uploading from a local file
        // (progress below 100); received images never show it.
        holder.getView(R.id.percentage).setVisibility(View.GONE);
        if (message.direct == XFMessage.Direct.SEND) {
            if (message.progress < 100 && ((ImageMessageBody) message.getMessageBody()).getFile() != null) {
                holder.getView(R.id.progressBar).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.progressBar).setVisibility(View.GONE);
            }
        } else {
            holder.getView(R.id.progressBar).setVisibility(View.GONE);
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, and requires the file
     * path to start with the base path plus a separator. Example: base /data/docs accepts
     * /data/docs/a.pdf but rejects /data/docs2/a.pdf and /data/docs itself. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Video rows load a thumbnail from the server, with a default image on failure. A click plays
     * the recorded video through VideoInfoController, passing the encoded file name as both
     * arguments. The length text is shown as stored.
     */
    private void getMessageVideo(EBViewHolder holder, XFMessage message){
        ImageView pictureView = (ImageView) holder.getView(R.id.iv_sendPicture);
        Glide.with(ChatActivity.this).load(HttpService.getHttpUrl(false) + ((VideoMessageBody) message.getMessageBody()).getImageUrl())
                .error(R.mipmap.default_image).into(pictureView);
        pictureView.setClickable(true);
        pictureView.setOnClickListener(v -> {
            VideoInfoController vic = new VideoInfoController();
            vic.watchHisVideo(context, ((VideoMessageBody) message.getMessageBody()).getEncodedFileName(),
                    ((VideoMessageBody) message.getMessageBody()).getEncodedFileName());
        });
        ((TextView) holder.getView(R.id.chatting_length_iv)).setText(((VideoMessageBody) message.getMessageBody()).getSeconds());
    }
    
    /**
     * Location rows show the address text and hide the sending spinner on outgoing rows. A tap
     * opens the map screen with the coordinates parsed from the strings written by sendLocationMsg
     * and with the sender's nick before the address.
     */
    private void getMessageLocation(EBViewHolder holder, XFMessage message) {
        ((TextView) holder.getView(R.id.tv_location)).setText(message.getMessageBody().getAddress());
        if (message.direct == XFMessage.Direct.SEND) {
            holder.getView(R.id.pb_sending).setVisibility(View.GONE);
        }
        holder.getView(R.id.tv_location).setOnClickListener(v -> {
            Intent intent = new Intent(ChatActivity.this.context, BaiduMapLocationActivity.class);
            intent.putExtra("latitude", Double.valueOf(message.getMessageBody().getLat()));
            intent.putExtra("longitude", Double.valueOf(message.getMessageBody().getLon()));
            intent.putExtra("address", message.getFrom().getNick() + ": " + message.getMessageBody().getAddress());
            startActivity(intent);
        });
    }
    
    /**
     * The local cache name is the last path segment of the URL. Example: "voice/abc.amr" is looked
     * up as "abc.amr" in DIR_VOICE_APP.
     */
    private void getMessageVoice(EBViewHolder holder, XFMessage message){
        if (((AudioMessageBody) message.getMessageBody()).getUrl() != null) {
            String fileName = ((AudioMessageBody) message.getMessageBody()).getUrl().substring(
                    ((AudioMessageBody) message.getMessageBody()).getUrl().lastIndexOf("/") + 1);
            File file = new File(Constants.DIR_VOICE_APP + fileName);
            if (!file.exists()) {
                // Without a cached file the message is marked INPROGRESS and downloaded through
                // the presenter, which is given the adapter. With a cached file it is marked
                // SUCCESS and the file and path are attached, so playback uses the local copy.
                message.setStatus(XFMessage.Status.INPROGRESS);
                new XFMessagePresenter().downloadMessage(new BaseView() {
                    public void onSuccess(Object o) {
                    }

                    public void onFailed(String s) {
                    }
                }, message, msgAdapter, false, context);
            } else {
                message.setStatus(XFMessage.Status.SUCCESS);
                ((AudioMessageBody) message.getMessageBody()).setAudioFile(file);
                ((AudioMessageBody) message.getMessageBody()).setCurPath(file.getAbsolutePath());
            }
        }
        // Remote address of the recording, used for playback when no local path is set.
        String cdnurl = HttpService.getHttpUrl(false) + ((AudioMessageBody) message.getMessageBody()).getUrl();
        // On outgoing rows, INPROGRESS shows the spinner, FAIL shows the failure marker, and any
        // other status shows neither.
        if (message.direct == XFMessage.Direct.SEND) {
            holder.getView(R.id.msg_status).setVisibility(View.GONE);
            if (message.getStatus() == XFMessage.Status.INPROGRESS) {
                holder.getView(R.id.pb_sending).setVisibility(View.VISIBLE);
            } else if (message.getStatus() == XFMessage.Status.FAIL) {
                holder.getView(R.id.msg_status).setVisibility(View.VISIBLE);
                holder.getView(R.id.pb_sending).setVisibility(View.GONE);
            } else {
                holder.getView(R.id.pb_sending).setVisibility(View.GONE);
            }
        }
        // The duration is the "HH:MM:SS" string built by sendAudio; minutes and seconds become one
        // second count printed with a double-quote mark. Example: "00:01:05" gives 65 and shows
        // 65", and "00:00:07" shows 07". The hours field is ignored.
        if (((AudioMessageBody) message.getMessageBody()).getSeconds() != null) {
            holder.getView(R.id.tv_length).setVisibility(View.VISIBLE);
            String[] length = ((AudioMessageBody) message.getMessageBody()).getSeconds().split(":");
            ((TextView) holder.getView(R.id.tv_length)).setText(String.format("%02d\"", Integer.valueOf(length[1]) * 60 + Integer.valueOf(length[2])));
        } else {
            holder.getView(R.id.tv_length).setVisibility(View.GONE);
        }
        FrameLayout iv_voice = (FrameLayout) holder.getView(R.id.iv_voice);
        holder.getView(R.id.iv_voice).getLayoutParams();
        // Rows not playing get the static icon. A row still marked playing restarts the animation
        // on animationView when it is bound again, so the running animation survives list
        // refreshes.
        if (!((AudioMessageBody) message.getMessageBody()).isPlaying()) {
            if (message.direct == XFMessage.Direct.SEND) {
                (holder.getView(R.id.iv_voice_view)).setBackgroundResource(R.mipmap.chatto_voice_playing);
            } else {
                (holder.getView(R.id.iv_voice_view)).setBackgroundResource(R.mipmap.chatfrom_voice_playing);
            }
        } else if (animationView != null) {
            if (message.direct == XFMessage.Direct.SEND) {
                animationView.setBackgroundResource(R.drawable.voice_to_icon);
            } else {
                animationView.setBackgroundResource(R.drawable.voice_from_icon);
            }
            animation = (AnimationDrawable) animationView.getBackground();
            animation.start();
        }
        // A click marks the message playing, restores the previously animated row, records this
        // row as the animated one and starts its animation. It then plays the local file if one is
        // set, or streams from the server; on completion it calls playerEnd.
        iv_voice.setOnClickListener(v -> {
            ((AudioMessageBody) message.getMessageBody()).setPlaying(true);
            // reset the previously animated voice item
            if (animationView != null && animationDirect != null) {
                if (animationDirect == XFMessage.Direct.SEND) {
                    animationView.setBackgroundResource(R.mipmap.chatto_voice_playing);
                } else {
                    animationView.setBackgroundResource(R.mipmap.chatfrom_voice_playing);
                }
            }
            animationView = holder.getView(R.id.iv_voice_view);
            animationDirect = message.direct;
            animationXFMessage = message;
            if (message.direct == XFMessage.Direct.SEND) {
                animationView.setBackgroundResource(R.drawable.voice_to_icon);
            } else {
                animationView.setBackgroundResource(R.drawable.voice_from_icon);
            }
            animation = (AnimationDrawable) animationView.getBackground();
            animation.start();
            if (((AudioMessageBody) message.getMessageBody()).getCurPath() != null) {
                XFMediaPlayerManager.playSound(((AudioMessageBody) message.getMessageBody()).getCurPath(), new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        ChatActivity.this.playerEnd(message, mediaPlayer);
                    }
                });
            } else {
                XFMediaPlayerManager.playSound(cdnurl, new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        ChatActivity.this.playerEnd(message, mediaPlayer);
                    }
                });
            }
        });
    }

    /**
     * Restores the static icon on animationView according to the direction of animationXFMessage,
     * clears the message's playing flag and releases the player handed over by the completion
     * callback. animationView is kept, so the next click can reset it once more.
     */
    private void playerEnd(XFMessage message, MediaPlayer mediaPlayer){
        if (animationXFMessage.direct == XFMessage.Direct.SEND) {
            animationView.setBackgroundResource(R.mipmap.chatto_voice_playing);
        } else {
            animationView.setBackgroundResource(R.mipmap.chatfrom_voice_playing);
        }
        ((AudioMessageBody) message.getMessageBody()).setPlaying(false);
        animationXFMessage = null;
        mediaPlayer.release();
    }
    
    /**
     * Text rows use white text on outgoing messages and black on incoming ones, and open the zoom
     * overlay on a double tap.
     */
    private void getMessageText(final EBViewHolder viewHolder, final XFMessage message){
        TextView tv_chatcontent = (TextView) viewHolder.getView(R.id.tv_chatcontent);
        CollapsibleTextView lnyCollapsible = (CollapsibleTextView) viewHolder.getView(R.id.lnyCollapsible);
        if(message.direct == XFMessage.Direct.SEND){
            lnyCollapsible.getDesc().setTextColor(getResources().getColor(R.color.white));
        }else{
            lnyCollapsible.getDesc().setTextColor(getResources().getColor(R.color.black));
        }
        try {
            lnyCollapsible.setDesc(((TextMessageBody) message.getMessageBody()).getMessage(), TextView.BufferType.NORMAL);
            lnyCollapsible.findViewById(R.id.desc_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap records a time; the second tap opens the overlay if it comes
                    // within 500 ms, and resets either way. Example: taps at 1000 and 1300 ms open
                    // it; taps at 1000 and 1700 ms only reset, and the next tap starts a new pair.
                    // The counter is shared by all rows, so the overlay shows the message of the
                    // second tap.
                    if (chatTextClickCount == 0) {
                        preChatTextClickTime = System.currentTimeMillis();
                        chatTextClickCount++;
                    } else if (chatTextClickCount == 1) {
                        long t = System.currentTimeMillis();
                        if (t - preChatTextClickTime < 500) {
                            tv_zoom_content.setText(message.getFrom().getNick() + ":" + ((TextMessageBody) message.getMessageBody()).getMessage());
                            show_fl_chatzoom_text();
                        }
                        chatTextClickCount = 0;
                        preChatTextClickTime = 0;
                    } else {
                        chatTextClickCount = 0;
                        preChatTextClickTime = 0;
                    }
                }
            });
        } catch (Exception e) {
            
        }
        // Outgoing text shows the sending spinner only while the status is INPROGRESS.
        if (message.direct == XFMessage.Direct.SEND) {
            if (message.getStatus() == XFMessage.Status.INPROGRESS) {
                viewHolder.getView(R.id.pb_sending).setVisibility(View.VISIBLE);
            } else {
                viewHolder.getView(R.id.pb_sending).setVisibility(View.GONE);
            }
        }
        // A message with the is_video attribute shows a fixed notice that a new video was posted
        // instead of its text. Its double-tap listener is replaced by one that opens the live
        // video at the "videoUrl" attribute, and any failure there, such as a missing attribute,
        // shows an error toast.
        if (message.getBooleanAttribute("is_video")) {
            tv_chatcontent.setText("发布了新的视频,点击进行查看");
            lnyCollapsible.setDesc("发布了新的视频,点击进行查看", TextView.BufferType.NORMAL);
            lnyCollapsible.findViewById(R.id.desc_tv).setOnClickListener(v -> {
                try {
                    VideoInfoController vic = new VideoInfoController();
                    vic.watchLiveVideo(message.getAttributes().get("videoUrl").toString(),
                            message.getAttributes().get("videoUrl").toString(), context);
                } catch (Exception e1) {
                    Toast.makeText(context, "视频地址有误", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    
    /**
     * Switches the input bar to press-to-speak: hides the keyboard, the text layout and the send
     * button, and shows the keyboard toggle, the more button and the record button.
     */
    public void setModeVoice(View view) {
        hideKeyboard();
        mEditTextContent.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        buttonSetModeKeyboard.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.GONE);
        btnMore.setVisibility(View.VISIBLE);
        buttonPressToSpeak.setVisibility(View.VISIBLE);
        btnContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.edittext_layout).setVisibility(View.GONE);
    }

    /**
     * Switches back to text input and focuses the field; whether send or more shows depends on
     * whether the field still holds text, as in the TextWatcher.
     */
    public void setModeKeyboard(View view) {
        mEditTextContent.setVisibility(View.VISIBLE);
        more.setVisibility(View.GONE);
        view.setVisibility(View.GONE);
        buttonSetModeVoice.setVisibility(View.VISIBLE);
        findViewById(R.id.edittext_layout).setVisibility(View.VISIBLE);
        mEditTextContent.requestFocus();
        buttonPressToSpeak.setVisibility(View.GONE);
        if (TextUtils.isEmpty(mEditTextContent.getText())) {
            btnMore.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        } else {
            btnMore.setVisibility(View.GONE);
            buttonSend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping the input scrolls to the newest row and closes the tools panel.
     */
    public void editClick(View view) {
        listView.setSelection(listView.getCount() - 1);
        if (more.getVisibility() == View.VISIBLE) {
            more.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the tools panel, hiding the keyboard when opening it; btnContainer is made visible
     * in both branches.
     */
    public void more(View view) {
        if (more.getVisibility() == View.GONE) {
            hideKeyboard();
            more.setVisibility(View.VISIBLE);
            btnContainer.setVisibility(View.VISIBLE);
        } else {
            btnContainer.setVisibility(View.VISIBLE);
            more.setVisibility(View.GONE);
        }
    }

    /**
     * Stops with a toast when no external storage is present. The target name includes the current
     * milliseconds so that each capture gets its own file, and only the parent directory is
     * created beforehand. From API 24 on, a file URI passed to another app throws
     * FileUriExposedException, so a FileProvider content URI under the package name plus
     * ".provider" is used instead.
     */
    private void selectPicFromCamera() {
        if (!Util.isExitsSdcard()) {
            String st = getResources().getString(R.string.sd_card_does_not_exist);
            Toast.makeText(context, st, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraFile = new File(PathUtil.getInstance().getImagePath(),
                "ebangxf" + System.currentTimeMillis() + ".jpg");
        cameraFile.getParentFile().mkdirs();
        Uri cameraUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(this, getApplicationInfo().packageName + ".provider", cameraFile);
        } else {
            cameraUri = Uri.fromFile(cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }
    

    /**
     * Every handled click hides the keyboard first.
     */
    @Override
    public void onClick(View view) {
        hideKeyboard();
        int id = view.getId();
        if (id == R.id.btn_send) {
            sendText(mEditTextContent.getText().toString());
        } else if (id == R.id.view_xphc) {
            // The video tool opens the chooser dialog; without it, the video picker opens directly
            // and returns under REQUEST_CODE_XPHC.
            if (videoRecorderToolsDialog != null) {
                videoRecorderToolsDialog.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_XPHC);
            }
        } else if (id == R.id.view_photo) {
            // The picture and camera tools only record which action is wanted and reset
            // isPermission; setPermission decides whether to act now or ask for access first.
            typeNumber = 1;

            isPermission = true;
            setPermission();
        } else if (id == R.id.view_camera) {
            typeNumber = 0;
            isPermission = true;
            setPermission();
        } else if (id == R.id.view_location) {
            // The map screen returns the chosen coordinates and address under REQUEST_CODE_MAP.
            startActivityForResult(new Intent(ChatActivity.this, BaiduMapLocationActivity.class), REQUEST_CODE_MAP);
        } else if (id == R.id.img_chatzoom_down) {
            // The zoom buttons change the overlay text size by one step within the view's own
            // minimum and maximum. Example: at the maximum size, the up button leaves the size
            // unchanged.
            if (tv_zoom_content.getTextSizeEx() > tv_zoom_content.getMinSizeEx()) {
                tv_zoom_content.setTextSizeEx(tv_zoom_content.getTextSizeEx() - 1);
            }
        } else if (id == R.id.img_chatzoom_up) {
            if (tv_zoom_content.getTextSizeEx() < tv_zoom_content.getMaxSizeEx()) {
                tv_zoom_content.setTextSizeEx(tv_zoom_content.getTextSizeEx() + 1);
            }
        }
    }

    /**
     * Storage access is always needed, and the camera only for typeNumber 0. Any missing
     * permission shows a toast each time, but a request is made only while isPermission is true.
     * After the user answers, onRequestPermissionsResult calls this again: if access was granted
     * the action runs, otherwise only the toast appears. That gives one request per user action
     * and no loop.
     */
    private void setPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (typeNumber == 0) {
            permissions.add(Manifest.permission.CAMERA);
        }
        ArrayList<String> failPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                failPermission.add(permission);
            }
        }
        if (failPermission.size() > 0) {
            Toast.makeText(ChatActivity.this,"无权限,请同意权限",Toast.LENGTH_SHORT).show();
            if (isPermission){
                isPermission = false;
                String[] PERMISSIONS = new String[failPermission.size()];
                for (int i=0;i<failPermission.size(); i++){
                    PERMISSIONS[i] = failPermission.get(i);
                }
                requestPermissions(PERMISSIONS, 101);
            }

        } else {
            // With everything granted, typeNumber picks the action: 0 opens the camera, 1 the
            // gallery's image picker, 2 the video picker.
            if (typeNumber == 0) {
                selectPicFromCamera();
            } else if (typeNumber == 1) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_LOCAL);
            } else if (typeNumber == 2) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_XPHC);
            }
        }
    }

    /**
     * Code 101 is the one setPermission uses, so the retry happens only for its own request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            setPermission();
        }
    }
    
    /**
     * Branches on the request code alone; within each branch, the returned data or the camera
     * file's presence decides whether there is anything to send.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOCAL) {
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    sendPicByUri(selectedImage);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // The file exists only if something was written to that path, since only its parent
            // directory was created earlier. The picture is scaled with a limit of 1024, rotated
            // by its recorded orientation, written back over the same file and sent; any exception
            // drops it without a message.
            if (cameraFile != null && cameraFile.exists()) {
                try {

                    Bitmap bitmap = BitmapUtil.scaleBitmap(cameraFile.getAbsolutePath(), 1024);
                    bitmap = BitmapUtil.rotateBitmapByDegree(bitmap, BitmapUtil.getBitmapDegree(cameraFile.getAbsolutePath()));
                    BitmapUtil.bitmapToFile(cameraFile, bitmap);
                    sendPicture(cameraFile.getAbsolutePath(), cameraFile.getName());
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } catch (Exception ex) {
                }
            }
        } else if (requestCode == REQUEST_CODE_SEND_ZZBS) {
            if (data != null) {
                String sendTp = data.getStringExtra("imgpath");
                if (sendTp != null && !sendTp.equals("")){
                    // The viewer's chosen path is sent as a picture with an empty original name.
                    sendPicture(data.getStringExtra("imgpath"), "");
                }
            }
        } else if (requestCode == REQUEST_CODE_MAP) {
            // A result without data is ignored. Missing coordinates default to 0.0, and an empty
            // address shows a toast instead of sending. Passing the panel to more() closes it,
            // since it is open when a tool was used.
            if (data == null) {
                return;
            }
            double latitude = data.getDoubleExtra("latitude", 0.0D);
            double longitude = data.getDoubleExtra("longitude", 0.0D);
            String locationAddress = data.getStringExtra("address");
            if (locationAddress != null && !locationAddress.equals("")) {
                more(more);
                sendLocationMsg(latitude, longitude, "", locationAddress);
            } else {
                String st = getResources().getString(R.string.unable_to_get_loaction);
                Toast.makeText(context, st, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_XPHC) {
            // A picked video goes through sendFile, which checks it and asks for confirmation; a
            // recorded one goes through sendFileByPath.
            if (data != null) {
                Uri selectedVideo = data.getData();
                if (selectedVideo != null) {
                    sendFile(selectedVideo);
                }
            }
        } else if (requestCode == REQUEST_CODE_XPHC_VIDEO) {
            if (data != null) {
                String strPath = data.getStringExtra("videoPath");
                if (strPath != null) {
                    sendFileByPath(strPath);
                }
            }
        }
    }
    
    /**
     * Hands ChatUtil.addChatRecord a MessageHistoryBean for this conversation together with the
     * message. The peer's phone number is included only for one-to-one chats and is null for
     * groups; the current user time is the record time.
     */
    private void setMessageHistory(XFMessage chatMessage){
        String number = "";
        if (type == CHATTYPE_PERSONAGE) {
            number = PhoneNumber;
        } else {
            number = null;
        }
        ChatUtil.addChatRecord(ChatActivity.this, new MessageHistoryBean(caseId,
                caseName, null, number, 0, DateUtils.getUserTime(), type), chatMessage);
    }
    
    /**
     * The common send path. It sets the chat type (left unset for type values other than the two
     * constants), body, topic, time and a sender built from the application's user info, then asks
     * the presenter to save. The message is appended and shown at once, before the save reports
     * back; onSuccess only refreshes the rows. It relies on xfMessageController created in
     * getXFMessage.
     */
    private void sendMessage(XFMessage message, MessageBody messageBody){
        if (type == CHATTYPE_GROUP) {
            message.setChatType(XFMessage.ChatType.GroupChat);
        } else if (type == CHATTYPE_PERSONAGE) {
            message.setChatType(XFMessage.ChatType.PersonageChat);
        }
        message.setMessageBody(messageBody);
        message.setTopicId(caseId);
        message.setCreatedTime(DateUtils.getUserTime());
        XFContact contact = new XFContact();
        contact.setUsername(BaseApplication.getInstance().getUserInfo().getUserName());
        contact.setNick(BaseApplication.getInstance().getUserInfo().getDisplayName());
        contact.setJgjc(BaseApplication.getInstance().getUserInfo().getOrgName());
        contact.setUserPhone(BaseApplication.getInstance().getUserInfo().getPhoneNumber());
        message.setFrom(contact);
        xfMessageController.saveMessage(message, new BaseView<XFMessage>() {
            public void onSuccess(XFMessage xfMessage) {
                updataMsgAdapter();
            }

            public void onFailed(String s) {
            }
        });
        dataList.add(message);
        // The adapter is reattached and the last row selected so that the new message is in view;
        // unlike incoming messages, it is appended without re-sorting.
        listView.setAdapter(msgAdapter);
        listView.setSelection(listView.getCount() - 1);
        // RESULT_OK tells the launching screen that something was sent.
        setResult(RESULT_OK);
        setMessageHistory(message);
    }
    
    /**
     * Coordinates are stored as decimal strings, e.g. 39.9 becomes "39.9"; getMessageLocation
     * parses them back with Double.valueOf.
     */
    public void sendLocationMsg(double latitude, double longitude, String imagePath, String locationAddress) {
        XFMessage message = XFMessage.createSendMessage(XFMessage.Type.LOCATION);
        LocationMessageBody locationBody = new LocationMessageBody();
        locationBody.setLat(latitude+"");
        locationBody.setLon(longitude+"");
        locationBody.setAddress(locationAddress);
        sendMessage(message, locationBody);
    }

    /**
     * After another 300 ms, builds a voice message with its duration formatted as "00:MM:SS", the
     * format that getMessageVoice parses.
     */
    public void sendAudio(final float seconds, final String filePath) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                XFMessage message = XFMessage.createSendMessage(XFMessage.Type.VOICE);
                AudioMessageBody body = new AudioMessageBody(new File(filePath));
                // Fractions are cut off and minutes and seconds are zero-padded. Examples: 7.8
                // gives "00:00:07", 42.5 gives "00:00:42", 65.3 gives "00:01:05", 130 gives
                // "00:02:10", and 605 gives "00:10:05".
                if (seconds < 10.0F) {
                    body.setSeconds("00:00:0" + (int) seconds);
                } else if (seconds >= 10.0F && seconds < 60.0F) {
                    body.setSeconds("00:00:" + (int) seconds);
                } else if (seconds % 60.0F < 10.0F && seconds >= 60.0F && seconds / 60.0F < 10.0F) {
                    body.setSeconds("00:0" + (int) (seconds / 60.0F) + ":0" + (int) (seconds % 60.0F));
                } else if (seconds % 60.0F >= 10.0F && seconds >= 60.0F && seconds / 60.0F < 10.0F) {
                    body.setSeconds("00:0" + (int) (seconds / 60.0F) + ":" + (int) (seconds % 60.0F));
                } else if (seconds % 60.0F < 10.0F && seconds >= 60.0F && seconds / 60.0F >= 10.0F) {
                    body.setSeconds("00:" + (int) (seconds / 60.0F) + ":0" + (int) (seconds % 60.0F));
                } else if (seconds % 60.0F >= 10.0F && seconds >= 60.0F && seconds / 60.0F >= 10.0F) {
                    body.setSeconds("00:" + (int) (seconds / 60.0F) + ":" + (int) (seconds % 60.0F));
                }
                
                // Setting the local path lets the sender play the recording without a download.
                body.setCurPath(filePath);
                sendMessage(message, body);
            }
        }, 300);
    }
    
    /**
     * Reads the file path from the "_data" column and the name from "title". With no cursor, the
     * URI's own path is taken as a file path, which covers file URIs. A path that is null or the
     * literal text "null" counts as not found and shows a centred toast.
     */
    public void sendPicByUri(Uri selectedImage) {
        Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
        String st8 = getResources().getString(R.string.cant_find_pictures);
        if (cursor != null) {
            // No row or no such column gives no path (or name).
            boolean hasRow = cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("_data");
            int fileNameIndex = cursor.getColumnIndex("title");
            String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            String fileName = hasRow && fileNameIndex >= 0 ? cursor.getString(fileNameIndex) : null;
            cursor.close();
            if (picturePath == null || picturePath.equals("null")) {
                Toast toast = Toast.makeText(context, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendPicture(picturePath, fileName);
        } else {
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast.makeText(context, st8, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendPicture(file.getAbsolutePath(), file.getName());
        }
    }
    
    /**
     * The local path is also set as imageUrl, so the row's extension check and drawing work before
     * any upload. The attached file marks the image as local for getMessageImage, which shows the
     * upload progress bar for it.
     */
    public void sendPicture(String filePath, String fileName) {
        XFMessage message = XFMessage.createSendMessage(XFMessage.Type.IMAGE);
        ImageMessageBody body = new ImageMessageBody(new File(filePath));
        body.setImageUrl(filePath);
        body.setOriginFileName(fileName);
        sendMessage(message, body);
    }
    
    /**
     * An empty string sends nothing; whitespace-only text is still sent. Clearing the field first
     * lets the TextWatcher swap back to the more button.
     */
    public void sendText(String content) {
        if (content.length() > 0) {
            XFMessage message = XFMessage.createSendMessage(XFMessage.Type.TXT);
            TextMessageBody body = new TextMessageBody(content);
            mEditTextContent.setText("");
            sendMessage(message, body);
        }
    }

    /**
     * Resolves the URI to a path, which must exist, and requires ".MP4" or ".3GP" anywhere in it,
     * ignoring case. Example: "/sdcard/a.mp4" passes and "/sdcard/a.avi" is rejected. The
     * confirmation dialog is created once and reused, with its OK listener replaced on every call.
     */
    public void sendFile(Uri fileUri) {
        String fileName = GetPathFromUri4kitkat.getPath(context, fileUri);

        if (fileName == null || !new File(fileName).exists()) {
            Toast.makeText(context,"文件不存在",Toast.LENGTH_SHORT).show();
            return;
        }

        if (fileName != null &&
                (!fileName.toUpperCase().contains(".MP4") && !fileName.toUpperCase().contains(".3GP"))){
            Toast.makeText(context,"视频文件格式错误",Toast.LENGTH_SHORT).show();
            return;
        }

        if (warnTipDialog == null) {
            warnTipDialog = new WarnTipDialog(context,"");
        }
        warnTipDialog.setText("您确定上传[ " + fileName + " ]文件吗?");
        warnTipDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a button value of 1 sends; the finally block dismisses the dialog even if
                // sending throws.
                if (which == 1){
                    try {
                        String filePath = fileUri.getPath();
                        String displayName = "";
                        try {
                            // Looks up the display name from OpenableColumns.DISPLAY_NAME, or the
                            // last path segment when there is no cursor; the message itself
                            // carries the resolved path held in fileName.
                            Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
                            if (cursor == null) {
                                int startIndex = filePath.lastIndexOf("/");
                                int endIndex = filePath.lastIndexOf(".");
                                if (startIndex != -1 && endIndex != -1) {
                                    displayName = filePath.substring(startIndex + 1);
                                }
                            }
                            if ((null == cursor) || (!cursor.moveToFirst())) {

                            } else {
                                int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                                displayName = cursor.getString(nameIndex);
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "获取文件路径错误", Toast.LENGTH_SHORT).show();
                        }
                        sendVideoHis(fileName);
                    } catch (Exception e) {
                    } finally {
                        if (warnTipDialog != null){
                            warnTipDialog.dismiss();
                        }
                    }
                }
            }
        });
        warnTipDialog.show();
    }

    /**
     * The recorder's path gets the same format check and confirmation as a picked file.
     */
    public void sendFileByPath(final String strPath) {
        if (strPath != null && (!strPath.toUpperCase().contains(".MP4") && !strPath.toUpperCase().contains(".3GP"))){
            Toast.makeText(context,"视频文件格式错误",Toast.LENGTH_SHORT).show();
            return;
        }

        if (warnTipDialog == null) {
            warnTipDialog = new WarnTipDialog(context,"");
        }
        warnTipDialog.setText("您确定上传[ " + strPath + " ]文件吗?");
        warnTipDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1){
                    try {
                        sendVideoHis(strPath);
                    } catch (Exception e) {
                    } finally {
                        if (warnTipDialog != null){
                            warnTipDialog.dismiss();
                        }
                    }
                }
            }
        });
        warnTipDialog.show();
    }
    
    /**
     * Builds a video message whose encoded file name is the given path or id; getMessageVideo
     * later passes that name to VideoInfoController for playback.
     */
    public void sendVideoHis(String videoid) {
        XFMessage message = XFMessage.createSendMessage(XFMessage.Type.VIDEO);
        VideoMessageBody body = new VideoMessageBody();
        body.setEncodedFileName(videoid);
        sendMessage(message, body);
    }
    
    private void hide_fl_chatzoom_text(){
        fl_chatzoom_text.setVisibility(View.GONE);
    }
    
    /**
     * Opens the zoom overlay filled by a double tap on a text row; tapping the text or
     * hide_fl_chatzoom_text closes it.
     */
    private void show_fl_chatzoom_text(){
        fl_chatzoom_text.setVisibility(View.VISIBLE);
        fl_chatzoom_text.setFocusable(true);
    }
    
    /**
     * Does nothing when the window's soft input mode is exactly STATE_HIDDEN or when no view has
     * focus, since the focused view's window token is needed.
     */
    private void hideKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null)
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Public way to add one message. It follows the receiver's steps without the topic filter and
     * without a history record. With auto-play enabled, a voice message is downloaded at once with
     * no adapter and the flag set to true.
     */
    public void addListData(XFMessage message){
        dataList.add(message);
        try {
            if (message.getType() == XFMessage.Type.TXT) {
                String rs = ((TextMessageBody) message.getMessageBody()).getMessage()
                        .toString().trim();
                if (rs.matches(getString(R.string.mqtt_msg_location))) {
                    if (!rs.contains("@" + BaseApplication.getInstance().getUserInfo().getDisplayName())) {
                        if (rs.contains("@")) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (message.getType() == XFMessage.Type.VOICE && SysInfo.bAutoAudioPlay){
            if (xfMessageController != null){
                xfMessageController.downloadMessage(new BaseView() {
                    public void onSuccess(Object o) {
                    }

                    @Override
                    public void onFailed(String s) {

                    }
                }, message, null, true, context);
            }
        }
        // Re-sorting is needed because an arriving message may be older than the newest row shown.
        // The view then jumps to the end unless the user has scrolled up, in which case the
        // new-message hint appears.
        Collections.sort(dataList, new SortUtils.SortByMsgTime());
        msgAdapter.notifyDataSetChanged();
        if (!isListViewMoved) {
            listView.setSelection(msgAdapter.getCount() - 1);
            tvHasMsg.setVisibility(View.GONE);
        } else {
            tvHasMsg.setVisibility(View.VISIBLE);
        }
    }

    
    /**
     * An inner class, so it reads the activity's caseId, type, dataList and list state directly.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        private NewMessageBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Any exception, including a broadcast with no action, ends handling without effect.
            try {
                if (intent.getAction().equals("com.mivelix.newmessage") ||
                        intent.getAction().equals("com.mivelix.newmessage.personage")) {
                    if (intent.getParcelableExtra("data_mqtt") != null) {
                        XFMessage message = intent.getParcelableExtra("data_mqtt");
                        // Accepts only this topic, and then only a matching chat kind: a
                        // one-to-one screen takes PersonageChat messages, and any other screen
                        // takes everything else. Example: a group screen with the same topic id
                        // ignores a PersonageChat message.
                        if (message.getTopicId().equals(caseId)) {
                            if ((type == CHATTYPE_PERSONAGE && message.getChatType() == XFMessage.ChatType.PersonageChat)
                                    || (type != CHATTYPE_PERSONAGE && message.getChatType() != XFMessage.ChatType.PersonageChat)) {
                                // Incoming messages are recorded in history as well, then added,
                                // sorted and shown with the same scroll-or-hint rule as
                                // addListData.
                                setMessageHistory(message);
                                dataList.add(message);
                                try {
                                    if (message.getType() == XFMessage.Type.TXT) {
                                        String rs = ((TextMessageBody) message.getMessageBody()).getMessage()
                                                .toString().trim();
                                        if (rs.matches(getString(R.string.mqtt_msg_location))) {
                                            if (!rs.contains("@" + BaseApplication.getInstance().getUserInfo().getDisplayName())) {
                                                if (rs.contains("@")) {
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                if (message.getType() == XFMessage.Type.VOICE && SysInfo.bAutoAudioPlay){
                                    if (xfMessageController != null) {
                                        xfMessageController.downloadMessage(new BaseView<String>() {
                                            @Override
                                            public void onSuccess(String s) {

                                            }

                                            @Override
                                            public void onFailed(String s) {

                                            }
                                        }, message, null, true, ChatActivity.this);
                                    }
                                }
                                Collections.sort(dataList, new SortUtils.SortByMsgTime());
                                msgAdapter.notifyDataSetChanged();
                                if (!isListViewMoved) {
                                    listView.setSelection(msgAdapter.getCount() - 1);
                                    tvHasMsg.setVisibility(View.GONE);
                                } else {
                                    tvHasMsg.setVisibility(View.VISIBLE);
                                }
                                // abortBroadcast applies only to ordered broadcasts. It stops
                                // lower-priority receivers from getting a message this screen has
                                // accepted; messages for other conversations are passed on.
                                if (isOrderedBroadcast()) {
                                    abortBroadcast();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
}
