/*
 * Lists the user's tasks in a pull-to-refresh XListView, 20 per page, asking GroupPresenter for
 * cases with Isuse true and a completed status. Each page is appended both to beanList, which the
 * adapter shows, and to the shared SysInfo.listZaiQingInfos. A refresh clears both lists and
 * starts again at page 1. Load-more is enabled only while pageIndex times 20 is below the total
 * count carried by the first item of the latest page.
 */
package com.mivelix.anbao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCaseActivity extends BaseActivity implements XListView.IXListViewListener {

    private TextView titleName;
    private XListView xListView;
    private EBCommonAdapter adapter;

    private GroupPresenter groupPresenter;
    private List<ChatInfo> beanList = new ArrayList<>();
    /**
     * Holds the page last requested. onLoadMore raises it before the request, and onFailed lowers
     * it again when the request fails.
     */
    private int pageIndex = 1;/*默认查询第1页*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_case);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        initView();
        // setAdapter must run before getCaseList, because the success callback sets xListView's
        // load-more state and notifies the adapter.
        setAdapter();
        getCaseList();
    }

    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(v -> finish());
        titleName.setText("我的任务");
    }

    private void initView() {
        xListView = (XListView) findViewById(R.id.messageList);
    }

    private void setAdapter() {
        // Binds one case row. The send time is hidden when it is null or empty, and otherwise
        // shown through DateUtils. Case name, level, status and org name are read without a null
        // check, while category, phone and description fall back to empty text when null.
        adapter = new EBCommonAdapter<ChatInfo>(this, beanList, R.layout.item_my_case_message) {
            @Override
            public void setViewValue(EBViewHolder holder, ChatInfo item) {
                final TextView txtMessageTime = (TextView) holder.getView(R.id.caseTime);
                if (item.getSendTime() == null || item.getSendTime().equals("")) {
                    txtMessageTime.setVisibility(View.GONE);
                } else {
                    txtMessageTime.setVisibility(View.VISIBLE);
                    txtMessageTime.setText(DateUtils.displayTime(DateUtils.getTimeToLong(item.getSendTime())));
                }
                ((TextView) holder.getView(R.id.caseName)).setText(!item.getCaseName().isEmpty() ? item.getCaseName() : "");
                ((TextView) holder.getView(R.id.tv_zaiqing_type)).setText(item.getCategoryName() != null && !item.getCategoryName().isEmpty() ? item.getCategoryName() : "");
                ((TextView) holder.getView(R.id.tv_zaiqing_grade)).setText(!item.getLevelName().isEmpty() ? item.getLevelName() : "");
                ((TextView) holder.getView(R.id.tv_zaiqing_state)).setText(!item.getStatus().isEmpty() ? item.getStatus() : "");
                ((TextView) holder.getView(R.id.tv_zaiqing_org)).setText(!item.getOrgName().isEmpty() ? item.getOrgName() : "");
                if (item.getPhoneNumber() != null) {
                    ((TextView) holder.getView(R.id.tv_zaiqing_phone)).setText(!item.getPhoneNumber().isEmpty() ? item.getPhoneNumber() : "");
                } else {
                    ((TextView) holder.getView(R.id.tv_zaiqing_phone)).setText("");
                }
                if (item.getDescription() != null) {
                    ((TextView) holder.getView(R.id.tv_jingqing_describe)).setText(!item.getDescription().isEmpty() ? item.getDescription() : "");
                } else {
                    ((TextView) holder.getView(R.id.tv_jingqing_describe)).setText("");
                }
            }
        };
        this.xListView.setAdapter(adapter);
        // Load-more starts off and is enabled by the first reply showing that more rows remain.
        this.xListView.setPullLoadEnable(false);
        this.xListView.setXListViewListener(this);
    }

    /**
     * Stops both the refresh and the load-more spinners, whichever one started the request, and
     * sets the refresh-time label.
     */
    private void onLoad() {
        if (xListView != null) {
            xListView.stopRefresh();
            xListView.stopLoadMore();
            xListView.setRefreshTime("刚刚");
        }
    }

    /*刷新*/
    @Override
    public void onRefresh() {
        // Clears the shared list as well as the local one, so neither keeps rows from before the
        // refresh.
        pageIndex = 1;
        SysInfo.listZaiQingInfos.clear();
        beanList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        getCaseList();
    }

    /*加载更多*/
    @Override
    public void onLoadMore() {
        // Moves to the next page before requesting it.
        pageIndex++;
        getCaseList();
    }

    private void getCaseList() {
        if (groupPresenter == null) {
            groupPresenter = new GroupPresenter();
        }
        Map<String, Object> map = new HashMap<>();
        // This page size of 20 must match the 20 in the load-more test in onSuccess.
        map.put("pageSize", 20);
        map.put("pageIndex", pageIndex);
        map.put("Isuse", true);
        map.put("Status", "处理完成");
        groupPresenter.readCase(map, new BaseView<List<ChatInfo>>() {
            @Override
            public void onSuccess(List<ChatInfo> list) {
                // A null or empty page adds nothing and leaves load-more as it was, but the
                // spinners still stop.
                if (list != null && list.size() > 0) {
                    for (ChatInfo chatInfo : list) {
                        chatInfo.setGroupType("D");
                    }
                    SysInfo.listZaiQingInfos.addAll(list);
                    beanList.addAll(list);
                    // The total comes from the first item's count. For example, with a total of
                    // 45, load-more is enabled after page 1 (20 < 45) and page 2 (40 < 45), then
                    // disabled after page 3 (60 >= 45).
                    if ((pageIndex * 20) < list.get(0).getCount()) {
                        xListView.setPullLoadEnable(true);
                    } else {
                        xListView.setPullLoadEnable(false);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                onLoad();
            }

            @Override
            public void onFailed(String message) {
                // The failed page is asked for again by the next load.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                onLoad();
                Toast.makeText(MyCaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
