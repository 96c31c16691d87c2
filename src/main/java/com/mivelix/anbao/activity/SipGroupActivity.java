/*
 * Lists the talk groups of one fixed category in a pull-to-refresh list and starts a call or a
 * talk screen when a group is tapped. Each resume runs onRefresh, which resets to page one, clears
 * both the local list and the shared SysInfo.listPttInfos, and fetches twenty groups per page.
 * onLoadMore asks for the next page, and getSipList appends each answer to both lists. Taps go
 * through setItemClick, which maps a group's category to a name through codeInfos. That list is
 * loaded by getCodeList at creation and again on any refresh while it is empty. The row binder
 * greys out the group held in SysInfo.duplexPtt.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.components.BadgeView;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.CodeInfo;
import com.mivelix.anbao.presenter.AddressPresenter;
import com.mivelix.anbao.presenter.CodePresenter;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.utils.CodeUtils;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipGroupActivity extends BaseActivity implements XListView.IXListViewListener  {

    private XListView xListView;

    private TextView titleName;
    private EBCommonAdapter adapter;
    /**
     * Rows shown by the adapter. onRefresh empties it and each page answer is appended, so it
     * holds pages 1 to pageIndex in order.
     */
    private List<ChatInfo> list = new ArrayList<>();
    private List<CodeInfo> codeInfos = new ArrayList<>();
    private GroupPresenter groupPresenter;
    /**
     * Page last asked for, counted from 1. onRefresh sets it to 1, onLoadMore raises it, and a
     * failed load above page 1 lowers it again.
     */
    private int pageIndex = 1;
    private CodePresenter codePresenter;
    private AddressPresenter addressPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_group);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        initView();
        setAdapter();
        // setAdapter must run before onResume follows, because onRefresh calls
        // adapter.notifyDataSetChanged and would fail on a null adapter.
        getCodeList();
    }


    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
    }

    /**
     * Loads the group-category codes, at creation and on a refresh while the list is empty;
     * setItemClick maps each group's category through this list. It fills asynchronously, so
     * clicks made before it returns see an empty list.
     */
    private void getCodeList(){
        if (codePresenter == null) {
            codePresenter = new CodePresenter();
        }
        Map<String, String> params = new HashMap<>();
        params.put("MasterCode", "GROUP_CATEGORY");
        codePresenter.getCodeRead(params, new BaseView<List<CodeInfo>>() {
            @Override
            public void onSuccess(List<CodeInfo> codeInfoList) {
                // Replaces the list: a refresh asks again while it is still empty, so two answers
                // may arrive.
                codeInfos.clear();
                codeInfos.addAll(codeInfoList);
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    private void initView(){
        xListView = findViewById(R.id.sipList);
    }

    private void setAdapter(){
        // Binds one group row: the time only when sendTime is non-empty, an avatar chosen by group
        // type, an unread badge for counts above zero, and a click that passes this row's item to
        // setItemClick.
        adapter = new EBCommonAdapter<ChatInfo>(this,list, R.layout.item_message_sip) {
            @Override
            public void setViewValue(EBViewHolder holder, ChatInfo item) {
                ImageView mAvatar = holder.getView(R.id.img);
                TextView mTimeStamp = holder.getView(R.id.message_time);
                TextView mName = holder.getView(R.id.message_name);
                if (item.getSendTime() != null && !item.getSendTime().equals("")){
                    mTimeStamp.setVisibility(View.VISIBLE);
                    mTimeStamp.setText(DateUtils.displayTime(DateUtils.getTimeToLong(item.getSendTime())));
                }else {
                    mTimeStamp.setVisibility(View.GONE);
                }
                mName.setText(item.getGroupName());

                // Types P, D and F share the group icon. A null or any other type leaves the image
                // unchanged.
                if(item.getGroupType() != null){
                    switch (item.getGroupType()) {
                        case "P":
                        case "D":
                        case "F":
                            mAvatar.setImageResource(R.mipmap.message_group);
                            break;
                        case "L":// 语音对讲
                            mAvatar.setImageResource(R.mipmap.msg_ptt_group);
                            break;
                        case "K":// 案件指挥
                            mAvatar.setImageResource(R.mipmap.message_case_kq);
                            break;
                        default:
                            break;
                    }
                }
                BadgeView badgeView = holder.getView(R.id.badgeView);

                // Example: a count of 3 shows "3" at the avatar's top right. Zero or less hides
                // the badge.
                if (item.getUnRedMessageCount() > 0){
                    badgeView.setText(item.getUnRedMessageCount()+"");
                    badgeView.setTargetView(mAvatar);
                    badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
                    badgeView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                    badgeView.setShadowLayer(2, -1, -1, Color.GREEN);
                    badgeView.setVisibility(View.VISIBLE);
                }else {
                    badgeView.setVisibility(View.GONE);
                }
                holder.getView(R.id.relCon1).setOnClickListener((view) ->{
                    setItemClick(item);
                });
                // The row of the group in SysInfo.duplexPtt is drawn gray and every other row
                // white. Both branches set a colour, so each row gets the right one whatever it
                // showed before.
                if (SysInfo.duplexPtt != null && SysInfo.duplexPtt.getChatGroupId().equals(item.getChatGroupId())){
                    holder.getView(R.id.relCon1).setBackgroundResource(R.color.gray);
                }else {
                    holder.getView(R.id.relCon1).setBackgroundResource(R.color.white);
                }
            }
        };
        xListView.setAdapter(adapter);
        xListView.setPullLoadEnable(false);
        xListView.setXListViewListener(this);
    }

    private void initTitle() {
        View textView = this.findViewById(R.id.txt_title);
        textView.setVisibility(View.GONE);
        titleName = this.findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText("对讲组");
        titleName.setOnClickListener((view) -> finish());
    }

    private void getSipList(){
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        Map<String, Object> params = new HashMap<>();
        // The page size of 20 must match the pageIndex*20 test in onSuccess.
        params.put("pageSize", 20);
        params.put("pageIndex", pageIndex);
        params.put("Isuse", true);
        // Fixed category value that limits the query to one kind of group.
        params.put("GroupCategory","19032ec7-6914-4886-ae1d-04c8f6fa95bb");
        groupPresenter.readGroup(params, new BaseView<List<ChatInfo>>() {
            @Override
            public void onSuccess(List<ChatInfo> groups) {
                // A null or empty page leaves both lists as they were; only the refresh and load
                // indicators stop.
                if (groups != null && groups.size() > 0) {
                    list.addAll(groups);
                    // The shared SysInfo.listPttInfos gets the same groups, and onRefresh clears
                    // it together with the list, keeping the two in step.
                    SysInfo.listPttInfos.addAll(groups);
                    // Pull-to-load stays on while fewer groups have been asked for than the total
                    // carried in the first group's count. Example: page 2 with a count of 45 gives
                    // 40 < 45, so a third page may load, while a count of 40 turns loading off.
                    if (pageIndex*20 < groups.get(0).getCount()){
                        xListView.setPullLoadEnable(true);
                    }else {
                        xListView.setPullLoadEnable(false);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                onLoad();
            }

            @Override
            public void onFailed(String msg) {
                // The failed page is asked for again by the next load.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                onLoad();
                Toast.makeText(SipGroupActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up the category's name in codeInfos. A null result ends the tap without doing
     * anything.
     */
    private void setItemClick(ChatInfo info){
        String result = CodeUtils.getCodeString(info.getGroupCategory(), codeInfos);
        if (result == null) {
            return;
        }
        // The phone-conference name dials an audio call and then falls through to open
        // DuplexActivity. The video-consultation name dials video and stops there. The
        // voice-intercom name only opens DuplexActivity, and any other name does nothing.
        switch (result) {
            case "电话会议":
                SysInfo.core.outgoingAudio(info.getGroupNumber());
                break;
            case "视频会商":
                SysInfo.core.outgoingVideo(info.getGroupNumber());
                return;
            case "语音对讲":
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, DuplexActivity.class);
        // DuplexActivity receives the group's id, number and name as extras.
        intent.putExtra("id", info.getChatGroupId());
        intent.putExtra("pttNumber", info.getGroupNumber());
        intent.putExtra("pttName", info.getGroupName());
        startActivity(intent);
    }

    /**
     * 停止刷新控件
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
        // The shared list is cleared along with the local one, so the pages that follow are not
        // added on top of the old groups.
        SysInfo.listPttInfos.clear();
        list.clear();
        // The emptied list is shown at once, before the first page arrives asynchronously.
        adapter.notifyDataSetChanged();
        getSipList();
    }

    @Override
    public void onLoadMore() {
        // The page number is raised before the request. If that page fails, onFailed lowers it
        // back.
        pageIndex += 1;
        getSipList();
    }
}
