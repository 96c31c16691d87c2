/*
 * Shows a paged list of notices from GroupPresenter in an XListView and reacts to new-message
 * broadcasts. onCreateView builds the view once and reuses it on later calls. The first build
 * runs, in order: view lookup, adapter setup, the first page request, receiver registration and a
 * code lookup. Pull-to-refresh resets pageIndex to 1 and clears beanList, while load-more raises
 * pageIndex; both then call getGroupList, whose callback appends to beanList, the list the adapter
 * draws. The receiver passes non-private messages to SysInfo, may download voice messages, and
 * raises a notification only when no message came in the previous minute.
 */
package com.mivelix.anbao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.MapNavActivity;
import com.mivelix.anbao.activity.SipGroupActivity;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.controller.LockWindowController;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.CodeInfo;
import com.mivelix.anbao.model.NoticeBean;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.presenter.CodePresenter;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息
 */
public class MessageGjFragment extends BaseFragment implements XListView.IXListViewListener {


    /**
     * Cached across onCreateView calls, so the list and its loaded pages survive the fragment's
     * view being recreated.
     */
    private View mView;
    private EBCommonAdapter adapter;
    /**
     * Backing list handed to the adapter; it is filled and cleared in place and never reassigned,
     * so the adapter keeps drawing the same list.
     */
    private List<NoticeBean> beanList = new ArrayList<>();
    private XListView xListView;
    /**
     * One-based page number sent with each notice request; the page size is fixed at 20.
     */
    private int pageIndex = 1;
    private GroupPresenter groupPresenter;
    private NewMessageBroadcastReceiver receiver;
    private XFMessagePresenter presenter;
    private TextView messgePttName;
    private CodePresenter codePresenter;
    /**
     * Category codes for the GROUP_CATEGORY master code, appended on each successful lookup.
     */
    private List<CodeInfo> codeInfos = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before setAdapter and getGroupList, because both use xListView, which
        // initView looks up.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_message, null);
            initView();
            setAdapter();
            getGroupList();
            ininReceiver();
            getCodeList();
        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before the fragment returns it again.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    private void getCodeList() {
        if (codePresenter == null) {
            codePresenter = new CodePresenter();
        }
        Map<String, String> map = new HashMap<>();
        map.put("MasterCode", "GROUP_CATEGORY");
        // Results are appended without clearing, and a failed lookup is ignored.
        codePresenter.getCodeRead(map, new BaseView<List<CodeInfo>>() {
            @Override
            public void onSuccess(List<CodeInfo> data) {
                codeInfos.addAll(data);
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so the label follows the current SysInfo.duplexPtt each time
        // the fragment comes back.
        if (SysInfo.duplexPtt != null) {
            messgePttName.setText(SysInfo.duplexPtt.getGroupName());
        } else {
            messgePttName.setText("没有对讲");
        }
    }

    private void ininReceiver() {
        // Registered once per fragment instance, since this runs only on the first onCreateView;
        // onDestroy unregisters it.
        receiver = new NewMessageBroadcastReceiver();
        IntentFilter dynamic_filter = new IntentFilter();
        dynamic_filter.addAction("com.mivelix.newmessage");
        dynamic_filter.addAction("com.mivelix.newmessage.personage");
        //设置优先级（设置的值越大越优先）
        dynamic_filter.setPriority(30);
        // From API 33 a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, dynamic_filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, dynamic_filter);
        }
    }

    private void getGroupList() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", 20);
        map.put("pageIndex", pageIndex);
        groupPresenter.readNotice(map, new BaseView<List<NoticeBean>>() {
            @Override
            public void onSuccess(List<NoticeBean> list) {
                if (list != null && list.size() > 0) {
                    beanList.addAll(list);
                    // The first item's count is taken as the total; with pageIndex 2 and count 45,
                    // 40 < 45 turns load-more on, while with count 40 it turns off.
                    if (pageIndex * 20 < list.get(0).getCount()) {
                        xListView.setPullLoadEnable(true);
                    } else {
                        xListView.setPullLoadEnable(false);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs for empty results too, so the refresh and load-more indicators stop either
                // way.
                onLoad();
            }

            @Override
            public void onFailed(String message) {
                // The failed page is asked for again by the next load.
                if (pageIndex > 1) {
                    // The guard keeps the index at 1 or above when page 1 fails.
                    pageIndex--;
                }
                onLoad();
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });


    }

    private void setAdapter() {
        // Binds each NoticeBean in beanList to an item_message row with the group icon,
        // organisation, name, relative time and address.
        adapter = new EBCommonAdapter<NoticeBean>(getContext(), beanList, R.layout.item_message) {
            @Override
            public void setViewValue(EBViewHolder viewHolder, NoticeBean item) {
                ImageView imageView = (ImageView) viewHolder.getView(R.id.img);
                TextView messsage_time = (TextView) viewHolder.getView(R.id.message_time);
                TextView message_name = (TextView) viewHolder.getView(R.id.message_name);
                TextView message_text = (TextView) viewHolder.getView(R.id.message_text);
                TextView message_address = (TextView) viewHolder.getView(R.id.message_address);
                TextView messageOrg = (TextView) viewHolder.getView(R.id.messageOrg);
                messageOrg.setVisibility(View.VISIBLE);
                messageOrg.setText(item.getOrgName());
                message_name.setText(item.getDisplayName());
                messsage_time.setText(DateUtils.displayTime(DateUtils.getTimeToLong(item.getCreatedTime())));
                // An address counts as present only if it is non-null, non-empty and not the
                // literal text "null"; a value of "null" hides the field.
                if (item.getAddress() != null && !item.getAddress().equals("") && !item.getAddress().equals("null")) {
                    message_address.setVisibility(View.VISIBLE);
                    message_address.setText(item.getAddress());
                } else {
                    // INVISIBLE rather than GONE, so rows keep the same height whether or not they
                    // have an address.
                    message_address.setVisibility(View.INVISIBLE);
                }
                message_text.setVisibility(View.GONE);
                imageView.setImageResource(R.mipmap.message_group);
                // The listener is set on every bind and replaces the old one, so a recycled row
                // opens the map for the item it now shows.
                viewHolder.getView(R.id.relCon1).setOnClickListener(v -> {
                    if (item.getAddress() != null && !item.getAddress().equals("") && !item.getAddress().equals("null")) {
                        Intent intent = new Intent(getContext(), MapNavActivity.class);
                        intent.putExtra("BaiduLat", Double.valueOf(item.getBaiduLat()));
                        intent.putExtra("BaiduLon", Double.valueOf(item.getBaiduLng()));
                        intent.putExtra("address", item.getAddress());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), "地址为空,无法导航", Toast.LENGTH_SHORT).show();
                    }
                });
                message_address.setOnClickListener(v -> {
                    Intent intent = new Intent(getContext(), MapNavActivity.class);
                    intent.putExtra("BaiduLat", Double.valueOf(item.getBaiduLat()));
                    intent.putExtra("BaiduLon", Double.valueOf(item.getBaiduLng()));
                    intent.putExtra("address", item.getAddress());
                    startActivity(intent);
                });
            }
        };
        xListView.setAdapter(adapter);
        // Load-more stays off until a loaded page reports more items than pageIndex * 20.
        xListView.setPullLoadEnable(false);
        xListView.setXListViewListener(this);
    }

    private void initView() {
        messgePttName = mView.findViewById(R.id.messgePttName);
        xListView = mView.findViewById(R.id.messageList);
        // The SIP group entry is hidden, though its click listener is still set.
        mView.findViewById(R.id.messageSipGroup).setVisibility(View.GONE);
        mView.findViewById(R.id.messageSipGroup).setOnClickListener(view -> startActivity(new Intent(getContext(), SipGroupActivity.class)));
    }

    private void onLoad() {
        if (xListView != null) {
            xListView.stopRefresh();
            xListView.stopLoadMore();
            xListView.setRefreshTime("刚刚");
        }
    }

    @Override
    public void onRefresh() {
        // Clearing the list and notifying before the request takes old rows off the screen while
        // page 1 loads.
        pageIndex = 1;
        beanList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        getGroupList();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request; onFailed steps it back if this page fails.
        pageIndex++;
        getGroupList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in ininReceiver.
        getContext().unregisterReceiver(receiver);
    }

    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both actions go through the same path; the chat type inside the message decides
                // what happens.
                if (intent.getAction().equals("com.mivelix.newmessage") || intent.getAction().equals("com.mivelix.newmessage.personage")) {
                    //收消息 XFMessage
                    if (intent.getParcelableExtra("data_mqtt") != null) {
                        XFMessage message = intent.getParcelableExtra("data_mqtt");
                        //如果不是私聊消息的话，
                        if (message.getChatType() != XFMessage.ChatType.PersonageChat) {
                            SysInfo.setZaiqingInfos(message, 1);
                            if (adapter != null) {
                                // The adapter is refreshed after SysInfo changes.
                                adapter.notifyDataSetChanged();
                            }
                            //语音消息
                            if (message.getType() == XFMessage.Type.VOICE && SysInfo.bAutoAudioPlay) {
                                if (presenter == null) {
                                    presenter = new XFMessagePresenter();
                                }
                                presenter.downloadMessage(new BaseView<String>() {
                                    @Override
                                    public void onSuccess(String data) {

                                    }

                                    @Override
                                    public void onFailed(String message) {

                                    }
                                }, message, null, true,context);
                            }
                            try {
                                if (message.getType() == XFMessage.Type.TXT) {
                                    ((TextMessageBody) message.getMessageBody()).getMessage().toString().trim().matches(getString(R.string.mqtt_msg_location));
                                }
                            } catch (Exception e) {
                            }
                        }
                        // With a previous message at time T, one at T+30000 ms raises no
                        // notification and moves the stamp to T+30000, so one at T+70000 also
                        // raises none, because only 40000 ms have passed.
                        if (SysInfo.lastNotificationTime == 0 || System.currentTimeMillis() - SysInfo.lastNotificationTime > 60000L) {
                            //从系统里获取一个实例
                            XFNotificationManager notificationManager = XFNotificationManager.getInstance(getActivity().getApplicationContext());
                            notificationManager.createMsgNofification(getActivity().getApplicationContext(), message, 1);
                        }
                        //打开锁屏窗口
                        LockWindowController.openLockWindow(context);
                        // Stamped for every message with data, whether or not a notification was
                        // raised, and the lock window opens for each such message.
                        SysInfo.lastNotificationTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {

            }
        }
    }


}
