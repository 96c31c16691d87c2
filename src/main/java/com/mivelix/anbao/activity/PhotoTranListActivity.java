/*
 * Shows a paged list of uploaded photo, audio and video records fetched through PhotoPresenter,
 * twenty per request. onCreate sets up the title and list view, binds an adapter over the shared
 * list, then asks for page 1. Pull-to-refresh resets pageIndex and empties the list. Load-more
 * raises pageIndex before asking again. Each response is appended to the same list the adapter
 * reads, and the count on the first record decides whether load-more stays enabled. Tapping a row
 * opens an image viewer, plays the audio or starts the video, depending on the first attachment's
 * file type.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.audio.XFMediaPlayerManager;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.components.listview.XListView;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ImageMessageBody;
import com.mivelix.anbao.model.PhotoBean;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.PhotoPresenter;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拍传记录
 */
public class PhotoTranListActivity extends BaseActivity implements XListView.IXListViewListener {

    private TextView titleName;

    private XListView xListView;

    private EBCommonAdapter adapter;

    private PhotoPresenter photoPresenter;

    /**
     * Backing list shared with the adapter: pages are appended here in order and emptied only by
     * onRefresh, so the adapter must be notified after each change.
     */
    private List<PhotoBean> list = new ArrayList<>();

    /**
     * 1-based page number sent with each request; onLoadMore raises it before fetching, and a
     * failed fetch lowers it again but never below 1.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_group);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏的颜色(true:深色)
        StatusBarUtil.setStatusBarDarkTheme(this, true);

        initTitle();

        initView();

        // Must run after initView, because it uses xListView, and before getDataList, so the first
        // page has an adapter to notify.
        setAdapter();

        getDataList();
    }

    private void initView() {
        xListView = findViewById(R.id.sipList);
    }

    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText("拍传记录");
        titleName.setOnClickListener(view -> finish());
    }

    private void getDataList() {
        if (photoPresenter == null) {
            photoPresenter = new PhotoPresenter();
        }

        Map<String, String> params = new HashMap<>();
        params.put("pageSize", "20");
        // The page size of 20 here must match the 20 used in the load-more check of the success
        // callback.
        params.put("pageIndex", pageIndex + "");

        photoPresenter.readPhotoTran(params, new BaseView<List<PhotoBean>>() {
            @Override
            public void onSuccess(List<PhotoBean> data) {
                if (data != null && data.size() > 0) {
                    list.addAll(data);
                    // The count on the first record is taken as the total available. With a count
                    // of 45, page 2 gives 40 < 45, so load-more stays on; page 3 gives 60 >= 45,
                    // so it turns off.
                    if (pageIndex * 20 < list.get(0).getCount()) {
                        xListView.setPullLoadEnable(true);
                    } else {
                        xListView.setPullLoadEnable(false);
                    }
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                // Runs on every success, even an empty page, so both spinners stop; an empty page
                // leaves the load-more setting as it was.
                onLoad();
            }

            @Override
            public void onFailed(String msg) {
                // The failed page is asked for again by the next load.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                onLoad();
            }
        });
    }

    private void setAdapter() {
        adapter = new EBCommonAdapter<PhotoBean>(this, list, R.layout.item_photo) {
            @Override
            public void setViewValue(EBViewHolder holder, PhotoBean photoBean) {
                ImageView img = (ImageView) holder.getView(R.id.img);
                TextView itemPhotoTime = (TextView) holder.getView(R.id.itemPhotoTime);
                TextView itemPhotoName = (TextView) holder.getView(R.id.itemPhotoName);
                TextView itemPhotoType = (TextView) holder.getView(R.id.itemPhotoType);
                TextView itemPhotoOrgName = (TextView) holder.getView(R.id.itemPhotoOrgName);
                TextView itemPhotoAddress = (TextView) holder.getView(R.id.itemPhotoAddress);
                TextView itemPhotoRemark = (TextView) holder.getView(R.id.itemPhotoRemark);
                // Only the first attachment supplies the thumbnail and the type. Its relative
                // thumbnail path is joined to the base URL from HttpService, and the default image
                // shows while loading and on error.
                Glide.with(PhotoTranListActivity.this).load(HttpService.getHttpUrl(false) + photoBean.getAttachmentList().get(0).getThumbnailUrl()).error(R.mipmap.default_image).placeholder(R.mipmap.default_image).fitCenter().into(img);
                itemPhotoTime.setText(photoBean.getCreatedTime());
                itemPhotoName.setText(photoBean.getDisplayName());
                // File types other than these three set no text here.
                switch (photoBean.getAttachmentList().get(0).getFileType()) {
                    case "PIC":
                        itemPhotoType.setText("文件类型:图片");
                        break;
                    case "AUDIO":
                        itemPhotoType.setText("文件类型:语音");
                        break;
                    case "VIDEO":
                        itemPhotoType.setText("文件类型:视频");
                        break;
                }
                itemPhotoOrgName.setText("组织机构:" + photoBean.getOrgName());
                itemPhotoAddress.setText("上传地址:" + photoBean.getAddress());
                // A null remark, an empty one or the literal text "null" all show just the label
                // with nothing after it.
                if (photoBean.getRemark()==null||photoBean.getRemark().equals("")||photoBean.getRemark().equals("null"))
                    itemPhotoRemark.setText("拍传描述:");
                else
                    itemPhotoRemark.setText("拍传描述:"+photoBean.getRemark());
                holder.getView(R.id.itemPhoto).setOnClickListener(view -> {
                    itemClick(photoBean.getAttachmentList().get(0));
                });
            }
        };
        xListView.setAdapter(adapter);
        // Load-more starts off and is switched on only after a page reports more records than have
        // been requested so far.
        xListView.setPullLoadEnable(false);
        xListView.setXListViewListener(this);
    }

    private void itemClick(PhotoBean.Attachments attachments) {
        switch (attachments.getFileType()) {
            case "PIC":
                ArrayList<XFMessage> listData = new ArrayList<>();
                if (attachments.getFileUrl() != null && !attachments.getFileUrl().equals("")) {
                    XFMessage xfMessage = new XFMessage();
                    ImageMessageBody img = new ImageMessageBody();
                    img.setImageUrl(attachments.getFileUrl());
                    xfMessage.setMessageBody(img);
                    listData.add(xfMessage);
                }
                // The viewer gets a list of at most one message; with an empty file URL the list
                // is empty, but the viewer is still opened at item 0.
                Intent intent = new Intent(context,
                        ShowMutilImageActivity.class);
                intent.putParcelableArrayListExtra("datalist",
                        listData);
                intent.putExtra("from", ChatActivity.class.toString());
                intent.putExtra("currentitem", 0);
                intent.putExtra("isEdie", true);
                context.startActivity(intent);
                break;
            case "AUDIO":
                // Audio is played from the base URL plus the relative file path, and the callback
                // releases the player it is given.
                XFMediaPlayerManager.playSound(HttpService.getHttpUrl(false) + attachments.getFileUrl(), player -> player.release());
                break;
            case "VIDEO":
                VideoInfoController videoInfoController = new VideoInfoController();
                // The same file URL is passed for both arguments.
                videoInfoController.watchMsgVideo(this, attachments.getFileUrl(), attachments.getFileUrl());
                break;
        }
    }


    private void onLoad() {
        if (xListView != null) {
            xListView.stopRefresh();
            xListView.stopLoadMore();
            // Both refresh and load-more are stopped, because onLoad serves both kinds of fetch.
            xListView.setRefreshTime("刚刚");
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts from page 1 and clears the list first, so page 1 is not appended after
        // the old rows. The adapter is notified at once, so the list shows empty until the data
        // arrives.
        pageIndex = 1;
        list.clear();
        adapter.notifyDataSetChanged();
        getDataList();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request, so the fetch asks for the next page; onFailed undoes this
        // step.
        pageIndex++;
        getDataList();
    }
}
