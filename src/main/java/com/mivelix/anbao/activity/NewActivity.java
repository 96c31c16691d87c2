/*
 * Shows a paged list of news items of the type passed in through the launching intent, and opens a
 * tapped item in StudyWebActivity. onCreate builds the title bar and list, then calls onRefresh,
 * which resets to page one and clears newInfoList before getNewData asks NewPresenter.readNews for
 * 20 items. Each successful page is appended to that same list, which the adapter displays.
 * Whether load-more stays enabled depends on the total count carried by the first returned item.
 * onLoadMore advances pageIndex before fetching, and a failed fetch steps it back.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.NewInfo;
import com.mivelix.anbao.presenter.NewPresenter;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewActivity extends BaseActivity implements XListView.IXListViewListener {
    private TextView titleName;
    private String codeId;
    private XListView gzzyConList;
    private EBCommonAdapter<NewInfo> adapter;
    private NewPresenter newPresenter;
    /**
     * One-based page number sent as "pageIndex"; it must be changed before getNewData runs because
     * the request reads it directly.
     */
    private int pageIndex = 1;
    /**
     * The adapter is built on this same list object, so it is cleared and appended in place rather
     * than replaced, and the adapter is notified after each change.
     */
    private List<NewInfo> newInfoList = new ArrayList<>();
    private TextView tv_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initTitle();
        initView();
        // The first load goes through onRefresh after initView, so that gzzyConList and the
        // adapter already exist when results arrive.
        onRefresh();
    }

    private void initTitle() {
        // Sent unchanged as the "Type" filter of every list request.
        codeId = getIntent().getStringExtra("id");
        View title = findViewById(R.id.txt_title);
        title.setVisibility(View.GONE);
        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(v -> {
            finish();
        });
        titleName.setText(getIntent().getStringExtra("NAME"));
    }

    private void initView() {
        gzzyConList = findViewById(R.id.gzzyConList);
        setConAdapter();
        tv_msg = findViewById(R.id.tv_msg);
    }

    private void setConAdapter() {
        adapter = new EBCommonAdapter<NewInfo>(this, newInfoList, R.layout.item_new) {
            @Override
            public void setViewValue(EBViewHolder holder, NewInfo item) {
                TextView newName = (TextView) holder.getView(R.id.newName);
                TextView newType = (TextView) holder.getView(R.id.newType);
                TextView newOrg = (TextView) holder.getView(R.id.newOrg);
                TextView newTime = (TextView) holder.getView(R.id.newTime);
                newName.setText(item.getTitle());
                newType.setText(item.getTypeName());
                newOrg.setText(item.getOrgName());
                newTime.setText(item.getTime());
            }
        };
        gzzyConList.setAdapter(adapter);
        gzzyConList.setPullRefreshEnable(true);
        // Load-more starts disabled; getNewData turns it on only when the reported total shows
        // more pages remain.
        gzzyConList.setPullLoadEnable(false);
        gzzyConList.setXListViewListener(this);
        gzzyConList.setOnItemClickListener((parent, view, position, id) -> {
            NewInfo newInfo = (NewInfo) parent.getItemAtPosition(position);
            // A tap sends a second readNews request filtered by NewsId, and the first item that
            // request returns is what gets opened.
            getNewsId(newInfo.getNewsId());
        });
    }

    private void getNewsId(String id) {
        if (newPresenter == null) {
            newPresenter = new NewPresenter();
        }
        Map<String, String> map = new HashMap<>();
        map.put("NewsId", id);
        newPresenter.readNews(map, new BaseView<List<NewInfo>>() {
            @Override
            public void onSuccess(List<NewInfo> newInfos) {
                // An empty result opens nothing, and onFailed is empty, so a tap can end without
                // any visible effect.
                if (newInfos.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(NewActivity.this, StudyWebActivity.class);
                intent.putExtra("NewsBean", newInfos.get(0));
                startActivity(intent);
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    private void getNewData() {
        if (newPresenter == null) {
            newPresenter = new NewPresenter();
        }
        Map<String, String> map = new HashMap<>();
        map.put("Type", codeId);
        // Only filter by post when the user has a usable GW id
        if ((BaseApplication.getInstance().getUserInfo().getGWId()) != null && !(BaseApplication.getInstance().getUserInfo().getGWId()).equals("") && !(BaseApplication.getInstance().getUserInfo().getGWId()).equals("null")) {
            map.put("GW", BaseApplication.getInstance().getUserInfo().getGWId());
        }
        map.put("pageIndex", "" + pageIndex);
        map.put("pageSize", "20");
        newPresenter.readNews(map, new BaseView<List<NewInfo>>() {
            @Override
            public void onSuccess(List<NewInfo> newInfos) {
                newInfoList.addAll(newInfos);
                // The total is read from the first item of the current page, and an empty page
                // counts as the end. With a count of 45, page 1 gives 20 < 45 and page 2 gives 40
                // < 45, so both keep load-more on; page 3 gives 60 >= 45 and turns it off.
                if (newInfos.isEmpty() || pageIndex * 20 >= newInfos.get(0).getCount()) {
                    gzzyConList.setPullLoadEnable(false);
                } else {
                    gzzyConList.setPullLoadEnable(true);
                }
                // Runs after the append so that tv_msg reflects the combined list, not just this
                // page.
                updataList();
                onLoad();
            }

            @Override
            public void onFailed(String msg) {
                // The failed page is asked for again by the next load.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // Indicators are stopped on failure too, otherwise the pull spinner would stay
                // visible.
                onLoad();
            }
        });
    }

    private void updataList() {
        if (newInfoList.isEmpty()) {
            tv_msg.setVisibility(View.VISIBLE);
        } else {
            tv_msg.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onLoad() {
        if (gzzyConList != null) {
            // Both indicators are stopped because the callback does not know whether a refresh or
            // a load-more started the request.
            gzzyConList.stopRefresh();
            gzzyConList.stopLoadMore();
            gzzyConList.setRefreshTime("刚刚");
        }
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        // Clearing and notifying before the request stops earlier rows from staying on screen
        // while page one loads.
        newInfoList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        getNewData();
    }

    @Override
    public void onLoadMore() {
        pageIndex += 1;
        getNewData();
    }
}
