/*
 * Shows the user's open groups or cases, those with status 未处置, as a list loaded 20 rows per page,
 * and reacts to new-message broadcasts. onResume and pull-down reset pageIndex to 1, unbind the
 * groups held in the shared SysInfo.listZaiQingInfos, and clear that list and beanList.
 * getTypeGroup then sends the case request for account type GA and the group request for any other
 * type. A non-empty result is appended to both lists, bound again, and used to rebuild
 * SysInfo.listPttInfos from the "L" rows; addItem then prepends shortcut rows on the first page.
 * Row taps are routed by group type, or by the category name found in codeInfos. A receiver
 * registered for the fragment's lifetime handles incoming group messages and lets at most one
 * notification through per quiet minute.
 */
package com.mivelix.anbao.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.ChatSettingActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.MapActivity;
import com.mivelix.anbao.activity.MapNavActivity;
import com.mivelix.anbao.activity.MessageActivity;
import com.mivelix.anbao.activity.PhotoTranListActivity;
import com.mivelix.anbao.activity.PlActivity;
import com.mivelix.anbao.activity.SipGroupActivity;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.BadgeView;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.controller.LockWindowController;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.CodeInfo;
import com.mivelix.anbao.model.TextMessageBody;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.notification.XFNotificationManager;
import com.mivelix.anbao.presenter.CasePresenter;
import com.mivelix.anbao.presenter.CodePresenter;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.CodeUtils;
import com.mivelix.anbao.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Non-null after the first onCreateView. initView finds the child views through it, so it must
     * be inflated before initView runs.
     */
    private View mView;
    private XListView xListView;
    private TextView messgePttName;//群通话名称
    /**
     * Never reassigned. setAdapter hands it to the adapter, and all later changes are made in
     * place with clear, addAll, add and remove, then shown through notifyDataSetChanged or the
     * next load.
     */
    private List<ChatInfo> beanList = new ArrayList<ChatInfo>();
    private EBCommonAdapter adapter;
    private GroupPresenter groupPresenter;
    private CodePresenter codePresenter;
    private XFMessagePresenter presenter;
    /**
     * 1-based page number sent with each list request. onLoadMore raises it before the request,
     * onRefresh resets it to 1, and a failed request lowers it again while it is above 1.
     */
    private int pageIndex = 1;
    private NewMessageBroadcastReceiver receiver;
    /**
     * Group category codes from the GROUP_CATEGORY request. setItemClick maps a row's
     * GroupCategory to a name through it, and the list stays empty until that request succeeds.
     */
    private List<CodeInfo> codeInfos = new ArrayList<>();
    /**
     * Set from the tapped phone field's text just before toPhone runs.
     */
    private String phone;//电话号
    /**
     * Becomes false on the first permission request, so toPhone asks at most once per fragment
     * instance. Later taps without CALL_PHONE only show the toast.
     */
    private boolean isPhone = true;//是否还可请求权限

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation, so view setup, the receiver and the
        // first code request happen once per fragment instance.
        if (mView == null) {
            // Inflated with a null parent, so the root's layout_* attributes are not resolved
            // against the container.
            mView = inflater.inflate(R.layout.fragment_message, null);
            initView();
            setAdapter();
            // Registered here and not in onResume, so messages keep being handled while the
            // fragment is paused, until onDestroy unregisters the receiver.
            ininReceiver();
            getCodeList();
        } else {
            // A cached view may still hang on the old container. A view can have only one parent,
            // so it is detached first; otherwise the new container would throw when it adds the
            // returned view.
            ViewGroup v = (ViewGroup) mView.getParent();
            if (v != null) {
                v.removeView(mView);
            }
        }
        return mView;
    }

    /**
     * 获取Code
     */
    private void getCodeList() {
        // Created on first use and reused by later calls from onRefresh.
        if (codePresenter == null) {
            codePresenter = new CodePresenter();
        }
        Map<String, String> map = new HashMap<>();
        // Only the GROUP_CATEGORY master code is asked for. setItemClick compares the names looked
        // up from it against 语音对讲, 视频会商 and 电话会议.
        map.put("MasterCode", "GROUP_CATEGORY");
        codePresenter.getCodeRead(map, new BaseView<List<CodeInfo>>() {
            @Override
            public void onSuccess(List<CodeInfo> value) {
                // Replaces the list: a refresh asks again while it is still empty, so two answers
                // may arrive.
                codeInfos.clear();
                codeInfos.addAll(value);
            }

            // A failure leaves codeInfos as it was.
            @Override
            public void onFailed(String msg) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both run on every resume. Coming back from a chat, case or call screen therefore shows
        // the current call group and reloads page 1.
        updataPttName();
        onRefresh();
    }

    /**
     * Shows the group name held in SysInfo.duplexPtt, or 没有对讲 when it is null. It is public, and
     * it writes to messgePttName, so it needs onCreateView to have run first.
     */
    public void updataPttName() {
        if (SysInfo.duplexPtt != null) {
            messgePttName.setText(SysInfo.duplexPtt.getGroupName());
        } else {
            messgePttName.setText("没有对讲");
        }
    }


    /**
     * One receiver takes both new-message actions. From Android 13 (TIRAMISU) on it is registered
     * as not exported, so broadcasts sent by other apps do not reach it; older versions use the
     * plain overload. The priority of 30 only ranks this receiver among others for ordered
     * broadcasts.
     */
    private void ininReceiver() {
        receiver = new NewMessageBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivelix.newmessage");//接收消息
        filter.addAction("com.mivelix.newmessage.personage");//接收消息
        filter.setPriority(30);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles a broadcast whose data_mqtt extra holds an XFMessage. An exception anywhere in
     * onReceive is caught and dropped, and processing of that broadcast simply stops at that
     * point.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is matched with equals on getAction, which must be non-null. The
                // extra is read once to test for null and read again to keep the value.
                if ((intent.getAction().equals("com.mivelix.newmessage") || intent.getAction().equals("com.mivelix.newmessage.personage"))
                        && intent.getParcelableExtra("data_mqtt") != null) {
                    final XFMessage data = intent.getParcelableExtra("data_mqtt");
                    // Only the list update, the voice download and the text check are skipped for
                    // personal-chat messages. The notification, lock-window and badge steps below
                    // still run for them.
                    if (data.getChatType() != XFMessage.ChatType.PersonageChat) {//个人的消息不处理
                        // The shared group state is updated with this message before the list is
                        // redrawn.
                        SysInfo.setZaiqingInfos(data, 1);
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                        // Voice messages are downloaded at once only when SysInfo.bAutoAudioPlay
                        // is set. Both result callbacks are empty, so the outcome of the download
                        // has no effect here.
                        if (data.getType() == XFMessage.Type.VOICE && SysInfo.bAutoAudioPlay) {
                            if (presenter == null) {
                                presenter = new XFMessagePresenter();
                            }
                            presenter.downloadMessage(new BaseView<String>() {
                                @Override
                                public void onSuccess(String value) {

                                }

                                @Override
                                public void onFailed(String msg) {

                                }
                            }, data, null, true, context);
                        }
                        try {
                            if (data.getType() == XFMessage.Type.TXT) {
                                String text = ((TextMessageBody) data.getMessageBody()).getMessage().toString().trim();
                                text.matches(getString(R.string.mqtt_msg_location));
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A notification is created only when none has been recorded (the time is 0)
                    // or the last stamp is more than 60 000 ms old.
                    if (SysInfo.lastNotificationTime == 0L || System.currentTimeMillis() - SysInfo.lastNotificationTime > 60000L) {
                        XFNotificationManager.getInstance(getActivity().getApplicationContext()).createMsgNofification(getActivity().getApplicationContext(), data, 1);
                    }
                    // Called for every accepted message, outside the notification throttle.
                    LockWindowController.openLockWindow(context);
                    // The time is stamped after every accepted message, not only after notified
                    // ones. Example: messages at 0 s, 30 s and 61 s notify only at 0 s, because at
                    // 61 s just 31 s have passed since the 30 s stamp.
                    SysInfo.lastNotificationTime = System.currentTimeMillis();
                    // The badge is recomputed only when the host is MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setBadge();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取群组或案件列表
     */
    private void getTypeGroup() {
        // GA accounts load cases, and every other account type, BA included, loads groups. Both
        // requests use pageIndex and end in addItem on success or onLoad on failure.
        if (BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA")) {//案件列表
            getCaseList();
        } else {
            getGroupList();
        }
    }

    /**
     * 获取群组列表
     */
    private void getGroupList() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        // Request: pageSize 20 and pageIndex. BA accounts send Isuse false together with their
        // OrgTree, all other types send Isuse true, and every request filters on Status 未处置.
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", 20);
        map.put("pageIndex", pageIndex);
        if (BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA")) {
            map.put("Isuse", false);
            map.put("OrgTree", BaseApplication.getInstance().getUserInfo().getOrgTree());
        } else {
            map.put("Isuse", true);
        }
        map.put("Status", "未处置");
        groupPresenter.readGroup(map, new BaseView<List<ChatInfo>>() {
            @Override
            public void onSuccess(List<ChatInfo> value) {
                // A null or empty page skips the appends and leaves the load-more switch as it
                // was. addItem still runs, so the spinner stops.
                if (value != null && value.size() > 0) {
                    SysInfo.listZaiQingInfos.addAll(value);
                    SysInfo.bindMqtt(mActivity);
                    beanList.addAll(value);
                    // The total comes from getCount on the first returned row. Example: with a
                    // total of 45, page 1 (20 < 45) and page 2 (40 < 45) keep pull-up loading on,
                    // and page 3 (60 ≥ 45) turns it off.
                    if (pageIndex * 20 < value.get(0).getCount()) {
                        xListView.setPullLoadEnable(true);
                    } else {
                        xListView.setPullLoadEnable(false);
                    }
                    // Rebuilt from the whole accumulated shared list on every page load.
                    SysInfo.listPttInfos.clear();
                    for (ChatInfo info : SysInfo.listZaiQingInfos) {
                        // Every row in the shared list must have a non-null group type, since
                        // equals is called on it directly.
                        if (info.getGroupType().equals("L")) {
                            SysInfo.listPttInfos.add(info);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs after both empty and non-empty pages.
                addItem();
            }

            @Override
            public void onFailed(String msg) {
                // The loaded groups were unbound before the request: bind them again. The failed
                // page is asked for again by the next load.
                if (pageIndex > 1) {
                    // Undoes the increment made by onLoadMore, so retrying a failed page 1 keeps
                    // sending page 1.
                    pageIndex--;
                }
                SysInfo.bindMqtt(mActivity);
                onLoad();
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取案件列表
     */
    private void getCaseList() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", 20);
        map.put("pageIndex", pageIndex);
        // Unlike the group request, cases are always asked for with Isuse true and are filtered by
        // the user's OrgId as Jurisdiction, not by OrgTree.
        map.put("Isuse", true);
        map.put("Status", "未处置");
        map.put("Jurisdiction", BaseApplication.getInstance().getUserInfo().getOrgId());
        groupPresenter.readCase(map, new BaseView<List<ChatInfo>>() {
            @Override
            public void onSuccess(List<ChatInfo> value) {//"S"告警消息,A拍传记录,K考勤记录
                if (value != null && value.size() > 0) {
                    // Every case is retagged D, the type the row binder, the dispatch and end
                    // buttons and setItemClick treat as a case. So none of the rows added here
                    // goes into listPttInfos below.
                    for (ChatInfo info : value) {
                        info.setGroupType("D");
                    }
                    SysInfo.listZaiQingInfos.addAll(value);
                    SysInfo.bindMqtt(mActivity);
                    beanList.addAll(value);
                    if (pageIndex * 20 < value.get(0).getCount()) {
                        xListView.setPullLoadEnable(true);
                    } else {
                        xListView.setPullLoadEnable(false);
                    }
                    SysInfo.listPttInfos.clear();
                    for (ChatInfo info : SysInfo.listZaiQingInfos) {
                        if (info.getGroupType().equals("L")) {
                            SysInfo.listPttInfos.add(info);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                addItem();
            }

            @Override
            public void onFailed(String msg) {
                // The loaded groups were unbound before the request: bind them again. The failed
                // page is asked for again by the next load.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                SysInfo.bindMqtt(mActivity);
                onLoad();
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 添加自定义Item
     */
    private void addItem() {
        // Only on the first page (at most 20 rows, the page size). The inserts at index 0 leave the
        // order 拍传记录, 告警消息, 考勤记录 at the top.
        boolean firstPage = beanList.size() <= 20;
        // Each shortcut row is gated by getTheModuleRight with its module code. Because every row
        // is inserted at index 0, the last one inserted ends up on top. Example: page 1 brings 20
        // rows and the user has all three rights, so the list grows to 23; after page 2 it holds
        // more than 20 rows and nothing is added.
        if (firstPage && getTheModuleRight("APP_KQ")) {
            ChatInfo info = new ChatInfo();
            info.setOrgName("考勤记录");
            info.setGroupType("K");
            beanList.add(0, info);
        }
        if (firstPage && getTheModuleRight("APP_GJXX")) {
            ChatInfo info = new ChatInfo();
            info.setOrgName("告警消息");
            info.setGroupType("S");
            beanList.add(0, info);
        }
        if (firstPage && getTheModuleRight("APP_PCJL")) {
            ChatInfo info = new ChatInfo();
            info.setOrgName("拍传记录");
            info.setGroupType("A");
            beanList.add(0, info);
        }
        // Stops both pull indicators whether or not a row was added.
        onLoad();
    }

    /**
     * 打电话
     */
    public void toPhone() {
        // Three permissions are checked, but only a missing CALL_PHONE blocks the call. When one
        // is requested, every missing permission is asked for in the same request.
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        permissionList.add(Manifest.permission.CALL_PHONE);
        ArrayList<String> needPermissionList = new ArrayList<>();
        //是否有权限
        for (String permission : permissionList) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissionList.add(permission);
            }
        }
        if (needPermissionList.contains(Manifest.permission.CALL_PHONE)) {
            Toast.makeText(getContext(), "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            if (isPhone) {
                isPhone = false;
                String[] permissions = needPermissionList.toArray(new String[needPermissionList.size()]);//将List转为数组
                // The request goes through the activity, so result code 103 arrives in the host
                // activity's callback, not in this fragment's.
                getActivity().requestPermissions(permissions, 103);
            }
        } else {
            // ACTION_CALL places the call directly instead of opening the dialer, which is why
            // CALL_PHONE must be granted. The number is whatever text the tapped field showed.
            Intent intent = new Intent(Intent.ACTION_CALL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            startActivity(intent);
        }
    }


    /**
     * 适配器
     */
    private void setAdapter() {
        // Binds one ChatInfo per row. Type D rows show the case block and hide the group block,
        // and every other row does the reverse. Row views are reused, so each toggled view is set
        // in both branches.
        adapter = new EBCommonAdapter<ChatInfo>(getContext(), beanList, R.layout.item_case_message) {
            @Override
            public void setViewValue(EBViewHolder holder, final ChatInfo info) {
                ImageView img = (ImageView) holder.getView(R.id.img);
                TextView time = (TextView) holder.getView(R.id.message_time);
                TextView name = (TextView) holder.getView(R.id.message_name);
                TextView text = (TextView) holder.getView(R.id.message_text);
                TextView address = (TextView) holder.getView(R.id.message_address);

                TextView messageOrg = (TextView) holder.getView(R.id.messageOrg);
                messageOrg.setVisibility(View.VISIBLE);
                messageOrg.setText(info.getOrgName());
                Button sendButton = (Button) holder.getView(R.id.message_send);
                Button endButton = (Button) holder.getView(R.id.message_end);
                Button messageMap = (Button) holder.getView(R.id.message_map);

                TextView caseMessageName = (TextView) holder.getView(R.id.caseMessageName);//Case专属
                TextView caseMessageStatus = (TextView) holder.getView(R.id.caseMessageStatus);//Case专属
                TextView caseMessageOrg = (TextView) holder.getView(R.id.caseMessageOrg);//Case专属
                TextView caseMessageTime = (TextView) holder.getView(R.id.caseMessageTime);//Case专属
                TextView caseMessageAddress = (TextView) holder.getView(R.id.caseMessageAddress);//Case专属
                TextView caseMessagePhone = (TextView) holder.getView(R.id.caseMessagePhone);//Case专属
                TextView caseMessageType = (TextView) holder.getView(R.id.caseMessageType);//Case专属

                // The text "null" is treated like a missing address.
                if (info.getAddress() != null && !info.getAddress().equals("") && !info.getAddress().equals("null")) {
                    address.setVisibility(View.VISIBLE);
                    address.setText(info.getAddress());
                } else {
                    address.setVisibility(View.GONE);
                }
                if (info.getGroupType() != null && info.getGroupType().equals("D")) {
                    img.setVisibility(View.GONE);
                    holder.getView(R.id.groupMessageView).setVisibility(View.GONE);//把组专属View设成不可见
                    holder.getView(R.id.caseMessageView).setVisibility(View.VISIBLE);//把Case专属View设成可见
                    caseMessageStatus.setText(info.getStatus());
                    caseMessageOrg.setText(info.getOrgName());
                    if (info.getSendTime() == null || info.getSendTime().equals("")) {
                        caseMessageTime.setText("");
                    } else {
                        caseMessageTime.setText(DateUtils.displayTime(DateUtils.getTimeToLong(info.getSendTime())));
                    }
                    caseMessageAddress.setText(info.getAddress());
                    caseMessagePhone.setText(info.getPhoneNumber());
                    // The type text is LevelName alone when CategoryName is null or empty, and
                    // otherwise Category(Level). Example: category X with level 2 gives X(2).
                    caseMessageType.setText(info.getCategoryName() == null || info.getCategoryName().isEmpty() ? info.getLevelName() : info.getCategoryName() + "(" + info.getLevelName() + ")");
                } else {
                    img.setVisibility(View.VISIBLE);
                    holder.getView(R.id.groupMessageView).setVisibility(View.VISIBLE);//把组专属View设成可见
                    holder.getView(R.id.caseMessageView).setVisibility(View.GONE);//把Case专属View设成不可见
                }
                // The number is read back from the field's shown text, not from info, then handed
                // to toPhone.
                caseMessagePhone.setOnClickListener(view -> {
                    phone = caseMessagePhone.getText().toString();
                    toPhone();
                });
                // The dispatch button is shown for case rows on non-GA accounts whose status is
                // not yet 处置中; the end button below is shown for case rows on GA accounts. The &&
                // stops at the type test, so getStatus is never read for shortcut rows, which have
                // a type but no status.
                if (info.getGroupType().equals("D") && !BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA") && !info.getStatus().equals("处置中")) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
                if (info.getGroupType().equals("D") && BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA")) {
                    endButton.setVisibility(View.VISIBLE);
                } else {
                    endButton.setVisibility(View.GONE);
                }
                text.setVisibility(View.VISIBLE);
                // P, F and D rows show the send time and the case name. L rows show the created
                // time and the group name. S, A and K are the shortcut rows and show no time.
                if (info.getGroupType() != null) {
                    switch (info.getGroupType()) {
                        case "P":
                        case "F":
                        case "D":
                            if (info.getSendTime() == null || info.getSendTime().equals("")) {
                                time.setVisibility(View.GONE);
                            } else {
                                time.setVisibility(View.VISIBLE);
                                time.setText(DateUtils.displayTime(DateUtils.getTimeToLong(info.getSendTime())));
                            }
                            name.setText(!info.getCaseName().isEmpty() ? info.getCaseName() : "");
                            caseMessageName.setText(!info.getCaseName().isEmpty() ? info.getCaseName() : "");
                            img.setImageResource(R.mipmap.message_group);
                            break;
                        case "L":
                            img.setImageResource(R.mipmap.msg_ptt_group);
                            if (info.getCreatedTime() == null || info.getCreatedTime().equals("")) {
                                time.setVisibility(View.GONE);
                            } else {
                                time.setVisibility(View.VISIBLE);
                                time.setText(DateUtils.displayTime(DateUtils.getTimeToLong(info.getCreatedTime())));
                            }
                            name.setText(!info.getGroupName().isEmpty() ? info.getGroupName() : "");
                            caseMessageName.setText(!info.getCaseName().isEmpty() ? info.getCaseName() : "");
                            break;
                        case "S":
                            time.setVisibility(View.GONE);
                            img.setImageResource(R.mipmap.message_jq);
                            name.setText("");
                            caseMessageName.setText("");
                            break;
                        case "A":
                        case "K":
                            time.setVisibility(View.GONE);
                            img.setImageResource(R.mipmap.message_case_kq);
                            name.setText("");
                            caseMessageName.setText("");
                            break;
                    }
                }
                // The preview puts the sender name and a colon in front when there is a name.
                // Non-text types show a bracketed placeholder; example: sender A with an image
                // gives A:[图片消息].
                if (info.getChatType() != null) {
                    switch (info.getChatType()) {
                        case TXT:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText(info.getMessageText());
                            } else {
                                text.setText(info.getSendName() + ":" + info.getMessageText());
                            }
                            break;
                        case IMAGE:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText("[图片消息]");
                            } else {
                                text.setText(info.getSendName() + ":[图片消息]");
                            }
                            break;
                        case VOICE:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText("[语音消息]");
                            } else {
                                text.setText(info.getSendName() + ":[语音消息]");
                            }
                            break;
                        case FILE:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText("[文件消息]");
                            } else {
                                text.setText(info.getSendName() + ":[文件消息]");
                            }
                            break;
                        case VIDEO:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText("[视频消息]");
                            } else {
                                text.setText(info.getSendName() + ":[视频消息]");
                            }
                            break;
                        case LOCATION:
                            if (info.getSendName() == null || info.getSendName().equals("")) {
                                text.setText("[地址消息]");
                            } else {
                                text.setText(info.getSendName() + ":[地址消息]");
                            }
                            break;
                    }
                }

                // The badge is shown only for a positive unread count and is pinned to the
                // top-right of the row image.
                BadgeView badgeView = (BadgeView) holder.getView(R.id.badgeView);
                if (info.getUnRedMessageCount() > 0) {
                    badgeView.setText("" + info.getUnRedMessageCount());
                    badgeView.setTargetView(img);
                    badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
                    badgeView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                    badgeView.setShadowLayer(2, -1, -1, Color.GREEN);
                    badgeView.setVisibility(View.VISIBLE);
                } else {
                    badgeView.setVisibility(View.GONE);
                }
                // The listeners are set on every bind so that each captures this row's info rather
                // than that of a row the view showed before.
                holder.getView(R.id.relCon1).setOnClickListener(view -> {
                    setItemClick(info);
                });
                sendButton.setOnClickListener(view -> updataState(info, 0));
                endButton.setOnClickListener(view -> updataState(info, 1));
                // The row of the group held in SysInfo.duplexPtt is highlighted gray; every other
                // row is set back to white.
                if (SysInfo.duplexPtt != null && SysInfo.duplexPtt.getChatGroupId().equals(info.getChatGroupId())) {
                    holder.getView(R.id.relCon1).setBackgroundResource(R.color.gray);
                } else {
                    holder.getView(R.id.relCon1).setBackgroundResource(R.color.white);
                }
                address.setOnClickListener(view -> {
                    Intent intent = new Intent(MessageFragment.this.getContext(), MapNavActivity.class);
                    // The coordinates are converted with Double.valueOf and passed as Double
                    // extras, together with the address text.
                    intent.putExtra("BaiduLat", Double.valueOf(info.getBaiduLat()));
                    intent.putExtra("BaiduLon", Double.valueOf(info.getBaiduLng()));
                    intent.putExtra("address", info.getAddress());
                    startActivity(intent);
                });
                caseMessageAddress.setOnClickListener(view -> {
                    Intent intent = new Intent(MessageFragment.this.getContext(), MapNavActivity.class);
                    intent.putExtra("BaiduLat", Double.valueOf(info.getBaiduLat()));
                    intent.putExtra("BaiduLon", Double.valueOf(info.getBaiduLng()));
                    intent.putExtra("address", info.getAddress());
                    startActivity(intent);
                });
                messageMap.setOnClickListener(view -> goMap(info));
            }
        };
        xListView.setAdapter(adapter);
        // Load-more stays off until a loaded page shows that more rows remain.
        xListView.setPullLoadEnable(false);
        // This fragment is the pull listener: pull-down calls onRefresh and pull-up calls
        // onLoadMore.
        xListView.setXListViewListener(this);
    }

    /**
     * 跳转地图
     */
    private void goMap(ChatInfo infoGroup) {
        Intent intent = new Intent(getContext(), MapActivity.class);
        // The map screen gets the chat group id, the case name and the coordinates as returned by
        // the getters.
        intent.putExtra("id", infoGroup.getChatGroupId());
        intent.putExtra("NAME", infoGroup.getCaseName());
        intent.putExtra("BaiduLat", infoGroup.getBaiduLat());
        intent.putExtra("BaiduLon", infoGroup.getBaiduLng());
        startActivity(intent);
    }

    private void updataState(ChatInfo info, final int state) {
        // state 0 (dispatch) always goes to the confirm dialog. state 1 (end) first needs a score:
        // when PF is null, empty or "null", the dialog offers the score screen instead.
        if (state != 0 && (info.getPF() == null || info.getPF().isEmpty() || info.getPF().equals("null"))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle("提示");
            alertDialog.setMessage("未评分");
            alertDialog.setPositiveButton("评分", (dialog, which) -> {
                // This branch only opens PlActivity; caseState is reached only from the confirm
                // dialog, so the case is ended by a later tap.
                Intent intent = new Intent(getContext(), PlActivity.class);
                intent.putExtra("TYPE", "Group");
                intent.putExtra("id", info.getChatGroupId());
                startActivity(intent);
            });
            //添加取消
            alertDialog.setNegativeButton("取消", null);
            alertDialog.show();
        } else {
            //创建AlertDialog构建类
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT);
            String message = "";
            if (state == 0) {
                message = "是否去处理";
            } else {
                message = "是否结束";
            }
            alertDialog.setTitle("提示");
            alertDialog.setMessage(message);
            //添加确定
            alertDialog.setPositiveButton("确定", (dialog, which) -> caseState(info, state));
            //添加取消
            alertDialog.setNegativeButton("取消", null);
            //显示这个AlertDialog
            alertDialog.show();
        }
    }

    /**
     * state 0 marks the case 处置中 and 1 marks it 处理完成. Any other value sends no Status. The local row
     * changes only after the server reports success; failure leaves it as it was.
     */
    private void caseState(ChatInfo info, int state) {
        Map<String, Object> map = new HashMap<>();
        map.put("CaseId", info.getCaseId());
        if (state == 0) {
            map.put("Status", "处置中");
        } else if (state == 1) {
            map.put("Status", "处理完成");
        }
        // A new CasePresenter is made for each call.
        new CasePresenter().saveCase(map, new BaseView() {
            @Override
            public void onSuccess(Object value) {
                if (state == 0) {
                    info.setStatus("处置中");
                } else if (state == 1) {
                    info.setStatus("处理完成");
                    // A finished case is dropped from the shown rows at once. A dispatched case
                    // stays in the list with its new status.
                    beanList.remove(info);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String msg) {
            }
        });
    }

    /**
     * 点击条目
     */
    private void setItemClick(ChatInfo info) {
        // The row's unread count is cleared and the activity badge recomputed before any screen
        // opens.
        info.setUnRedMessageCount(0);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBadge();
        }
        adapter.notifyDataSetChanged();
        // Chat rows D, F and P open ChatSettingActivity with TYPE 0, and the row is also published
        // in SysInfo.mainChatInfo.
        if (info.getGroupType().equals("D") || info.getGroupType().equals("F") || info.getGroupType().equals("P")) {
            SysInfo.mainChatInfo = info;
            Intent intent = new Intent(getContext(), ChatSettingActivity.class);
            intent.putExtra("id", info.getChatGroupId());
            intent.putExtra("NAME", info.getCaseName());
            intent.putExtra("TYPE", 0);
            intent.putExtra("Description", info.getDescription());
            intent.putExtra("latitude", info.getBaiduLat());
            intent.putExtra("longitude", info.getBaiduLng());
            intent.putExtra("PF", info.getPF());
            intent.putExtra("BZ", info.getBZ());
            startActivity(intent);
        } else if (info.getGroupType().equals("A")) {//拍传记录
            info.setUnRedMessageCount(0);
            adapter.notifyDataSetChanged();
            startActivity(new Intent(getContext(), PhotoTranListActivity.class));
        } else if (info.getGroupType().equals("S")) {//告警消息
            startActivity(new Intent(getContext(), MessageActivity.class));
        } else if (CodeUtils.getCodeString(info.getGroupCategory(), codeInfos) != null) {
            switch (CodeUtils.getCodeString(info.getGroupCategory(), codeInfos)) {
                case "语音对讲":
                    Intent intent = new Intent(getContext(), DuplexActivity.class);
                    intent.putExtra("id", info.getChatGroupId());
                    intent.putExtra("pttNumber", info.getGroupNumber());
                    intent.putExtra("pttName", info.getGroupName());
                    startActivity(intent);
                    break;
                case "视频会商":
                    // The video and audio choices call SysInfo.core directly with the group
                    // number. Only 语音对讲 opens a screen, DuplexActivity.
                    SysInfo.core.outgoingVideo(info.getGroupNumber());
                    break;
                case "电话会议":
                    SysInfo.core.outgoingAudio(info.getGroupNumber());
                    break;
            }
        }
    }

    /**
     * Public hook that adds one unread to the 拍传记录 row (type A). Without the APP_PCJL right there
     * is no such row and nothing changes. A refresh replaces the shortcut rows with new ChatInfo
     * objects.
     */
    public void setPhotoNumber() {
        if (beanList == null) {
            return;
        }
        for (ChatInfo model : beanList) {
            if (model.getGroupType().equals("A")) {
                model.setUnRedMessageCount(model.getUnRedMessageCount() + 1);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as setPhotoNumber, but for the 告警消息 row (type S), which exists only with the APP_GJXX
     * right.
     */
    public void setGaojingNumber() {
        if (beanList == null) {
            return;
        }
        for (ChatInfo model : beanList) {
            if (model.getGroupType().equals("S")) {
                model.setUnRedMessageCount(model.getUnRedMessageCount() + 1);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        // Reads from mView, so it must run after the inflate in onCreateView.
        messgePttName = mView.findViewById(R.id.messgePttName);
        xListView = mView.findViewById(R.id.messageList);
        mView.findViewById(R.id.messageSipGroup).setOnClickListener(view -> startActivity(new Intent(getContext(), SipGroupActivity.class)));
    }

    /**
     * Both list-request paths end here, on success through addItem and directly on failure. It
     * stops both indicators and shows 刚刚 as the last refresh time.
     */
    private void onLoad() {
        if (xListView != null) {
            xListView.stopRefresh();
            xListView.stopLoadMore();
            xListView.setRefreshTime("刚刚");
        }
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        // Codes that failed to load are asked for again, or the group taps would do nothing.
        if (codeInfos.isEmpty()) {
            getCodeList();
        }
        // The old rows are unbound while the shared list still holds them. Clearing first would
        // leave those subscriptions with nothing to unbind them by.
        SysInfo.unbindMtt(mActivity, SysInfo.listZaiQingInfos);
        SysInfo.listZaiQingInfos.clear();
        // The shortcut rows go too; addItem puts them back when page 1 arrives.
        beanList.clear();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        getTypeGroup();
    }

    @Override
    public void onLoadMore() {
        // Pages are appended: only the page number moves and nothing is cleared. All current rows
        // are unbound here, and both the success and the failure path call bindMqtt again.
        pageIndex++;
        SysInfo.unbindMtt(mActivity, SysInfo.listZaiQingInfos);
        getTypeGroup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the receiver lives as long as the
        // fragment, not its view.
        getContext().unregisterReceiver(receiver);
    }
}
