/*
 * Lists messages of content type LIVE in pages of 20 and plays a message's HLS stream when it is
 * tapped. xfMessages backs the adapter, and mPageIndex names the page to fetch. onRefresh resets
 * both and reloads page 1, while onLoadMore advances the page and appends. getLiveData's reply
 * either appends the page or, on failure, steps the index back. Pull-to-load is switched off in
 * setAdapter and pull-to-refresh is on.
 */
package com.mivelix.anbao.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveViewFragment extends BaseFragment implements XListView.IXListViewListener{
    private View mView;
    private XListView videoLiveList;
    private TextView tv_msg;
    private EBCommonAdapter<XFMessage> adapter;
    private XFMessagePresenter xfMessageController;
    /**
     * Page number of the current or next request, starting at 1; only a failed load lowers it, and
     * never below 1.
     */
    private int mPageIndex = 1;
    private List<XFMessage> xfMessages = new ArrayList<XFMessage>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept across view re-creation, so the first load runs once; a kept view is detached from
        // its old parent before it is returned.
        if (mView==null){
            mView = inflater.inflate(R.layout.fragment_video_live,null);
            initView();
        }else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent!=null){
                parent.removeView(mView);
            }
        }
        return mView;
    }

    private void initView() {
        videoLiveList = mView.findViewById(R.id.videoLiveList);
        tv_msg = mView.findViewById(R.id.tv_msg);
        setAdapter();
        getLiveData();
    }

    private void setAdapter() {
        adapter = new EBCommonAdapter<XFMessage>(getContext(),xfMessages , R.layout.item_video_array_list) {

            @Override
            public void setViewValue(EBViewHolder viewHolder, XFMessage value) {
                ((TextView)viewHolder.getView(R.id.array_title)).setText(value.getName());
                ((TextView)viewHolder.getView(R.id.array_text)).setText(value.getFrom().getNick());
                // An unparseable or missing creation time shows an empty time instead of failing
                // the bind.
                try{
                    ((TextView)viewHolder.getView(R.id.array_time)).setText(DateUtils.displayTime(DateUtils.getStringToDate(value.getCreatedTime())));
                }catch (Exception e){
                    ((TextView)viewHolder.getView(R.id.array_time)).setText("");
                }

                // Any exception while reading the organisation short name is swallowed, so the row
                // still binds.
                try{
                    ((TextView)viewHolder.getView(R.id.array_org)).setText(value.getFrom().getJgjc());
                }catch (Exception e){
                }
            }
        };
        videoLiveList.setAdapter(adapter);
        videoLiveList.setXListViewListener(this);
        videoLiveList.setPullLoadEnable(false);
        videoLiveList.setPullRefreshEnable(true);
        videoLiveList.setOnItemClickListener((parent, view, position, id) -> {
            XFMessage xfMessage = (XFMessage) parent.getItemAtPosition(position);
            VideoInfoController vic = new VideoInfoController()   ;
            vic.watchLiveVideo(xfMessage.getHlsUrl(),xfMessage.getHlsUrl(),getContext());
        });
    }

    private void getLiveData() {
        if (xfMessageController==null)
            xfMessageController = new XFMessagePresenter();
        Map<String,String> map = new HashMap<String,String>();
        map.put("pageSize","20");
        map.put("pageIndex",mPageIndex+"");
        map.put("ContentType","LIVE");
        xfMessageController.readMessage(map, new BaseView<List<XFMessage>>() {
            @Override
            public void onSuccess(List<XFMessage> result) {
                // An empty page appends nothing but still stops the indicators and refreshes the
                // empty-state message.
                if (!result.isEmpty()){
                    xfMessages.addAll(result);
                }
                onLoad();
                updataList();
            }

            @Override
            public void onFailed(String result) {
                // The failed page is asked for again by the next load.
                if (mPageIndex > 1) {
                    // E.g. load-more raised the page from 3 to 4 and the request failed: it drops
                    // back to 3, so the next load-more asks for 4 again, while page 1 is never
                    // lowered.
                    mPageIndex--;
                }
                // Failure stops the indicators but leaves the list and the message untouched.
                onLoad();
            }
        });
    }

    private void updataList() {
        adapter.notifyDataSetChanged();
        // The message shows only while no message is loaded.
        if (!xfMessages.isEmpty())
            tv_msg.setVisibility(View.GONE);
        else
            tv_msg.setVisibility(View.VISIBLE);
    }

    private void onLoad() {
        // Both the header and footer indicators are stopped, whichever one started the load, and
        // the refresh-time label is set to a fixed text.
        videoLiveList.stopRefresh();
        videoLiveList.stopLoadMore();
        videoLiveList.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        mPageIndex = 1;
        // Rows are cleared and the adapter is told before the request, so stale rows vanish at
        // once and page 1 is not appended after them.
        xfMessages.clear();
        adapter.notifyDataSetChanged();
        getLiveData();
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request, and a failure lowers it again.
        mPageIndex++;
        getLiveData();
    }
}
