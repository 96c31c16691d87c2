/*
 * Shows the members of one chat group in a searchable list and hands the member the user taps to a
 * registered listener. onViewCreated binds the views, builds the adapter over lstUserinfo,
 * installs the search watcher and then requests the members. A successful reply is kept in
 * mUserInfos and posted to the handler, which copies it into lstUserinfo, sorts it and refreshes
 * the list. lstUserinfo is shared by the adapter, the search filter and item clicks, so a list
 * position indexes it directly. Tapping the left title reports null to the listener.
 */
package com.mivelix.anbao.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.ChatActivity;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseFragment;
import com.mivelix.anbao.components.CircleImageView;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectedUserFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    String strType;
    private ProgressBar progressbar;
    private ImageView iv_search;
    private EditText et_search;
    ListView list;
    private TextView txt_title;
    private ImageView img_back, img_right;
    private TextView txt_img_left_title, txt_right;
    private String ID;
    private ImageView img_contacts;
    /**
     * Message code that getGroupUser sends and the handler matches.
     */
    final int GET_USER_MSG = 1;
    /**
     * Full member list from the last successful request; null until then, and the search filter
     * returns early while it is null.
     */
    List<UserInfo> mUserInfos;
    /**
     * The list the adapter displays; it is cleared and refilled in place, so the adapter keeps the
     * same instance.
     */
    ArrayList<UserInfo> lstUserinfo = new ArrayList<>();
    private EBCommonAdapter<UserInfo> adapter;
    private ListView listView;
    // 滚动条所处item的position
    private int topVisiblePosition = -1;
    /**
     * curPosition and curInfo hold the most recently bound row, set in setViewValue.
     */
    int curPosition;
    UserInfo curInfo;
    private TextView tv_header;
    boolean isAddUser = false;
    /**
     * Null until setIselectedUserListener is called; selections are dropped while it is null.
     */
    private IselectedUserListener userListener;
    private TextView txtTopHeader;

    /**
     * Compares two to one, so the order is descending by org name: "B" sorts before "A".
     * Collections.sort is stable, so equal names keep their order.
     */
    class SortByOrgName implements Comparator<UserInfo> {

        @Override
        public int compare(UserInfo one, UserInfo two) {
            return two.getOrgName().compareTo(one.getOrgName());
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment, so the list is changed on
     * that thread rather than inside the request callback.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            //处理消息
            switch (message.what) {
                case GET_USER_MSG:
                    // An empty result leaves the previous rows and the progress bar as they are.
                    if (((ArrayList<UserInfo>) message.obj).size() > 0) {
                        lstUserinfo.clear();
                        lstUserinfo.addAll((ArrayList<UserInfo>) message.obj);
                        // Sorting happens before the refresh, because each row's catalog check
                        // compares it with the row above.
                        Collections.sort(lstUserinfo, new SortByOrgName());
                        adapter.notifyDataSetChanged();
                        // Before any scroll topVisiblePosition is -1, so the header reads row 0.
                        setTopHeader(topVisiblePosition);
                        progressbar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;

            }
            // Returning false leaves the message unmarked as handled, so Handler also runs its own
            // handleMessage.
            return false;
        }
    });


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ChatActivity, or this cast throws ClassCastException.
        mActivity = (ChatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatroom, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must come first: initAdapter needs listView and getGroupUser needs ID.
        findView(view);
        initAdapter(lstUserinfo);
        setListener();
        getGroupUser();
    }

    private void initAdapter(final List<UserInfo> lst) {
        adapter = new EBCommonAdapter<UserInfo>(mActivity, lst, R.layout.item_select_user) {

            @Override
            public void setViewValue(EBViewHolder holder, final UserInfo t) {
                // These fields are overwritten on every bind, so they describe only the last row
                // drawn.
                curPosition = holder.mPosition;
                curInfo = t;
                // A catalog line is shown on the first row and wherever the org tree differs from
                // the row above. For trees X, X, Y, rows 0 and 2 get one and row 1 hides it.
                if (holder.mPosition == 0) {
                    ((TextView) holder.getView(R.id.contactitem_catalog)).setVisibility(View.VISIBLE);
                    ((TextView) holder.getView(R.id.contactitem_catalog)).setText(t.getOrgTree());
                } else {
                    if (lst.get(holder.mPosition - 1).getOrgTree().equals(t.getOrgTree())) {
                        ((TextView) holder.getView(R.id.contactitem_catalog)).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.getView(R.id.contactitem_catalog)).setVisibility(View.VISIBLE);
                        ((TextView) holder.getView(R.id.contactitem_catalog)).setText(t.getOrgTree());
                    }
                }
                ((TextView) holder.getView(R.id.contactitem_nick)).setText(t.getDisplayName());
                ((TextView) holder.getView(R.id.contactitem_phone)).setText(t.getPhoneNumber());
                ((TextView) holder.getView(R.id.contactitem_title)).setText(t.getTitle());

                ((CircleImageView) holder.getView(R.id.contactitem_avatar_iv)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The avatar opens AccountMsgActivity with this member's fields as extras.
                        if (t != null) {
                            Intent subordinateIntent = new Intent(mActivity, AccountMsgActivity.class);
                            subordinateIntent.putExtra("UserName", t.getUserName());
                            subordinateIntent.putExtra("NAME", t.getDisplayName());
                            subordinateIntent.putExtra("OrgName", t.getOrgName());
                            subordinateIntent.putExtra("PhoneNumber", t.getPhoneNumber());
                            subordinateIntent.putExtra("SIPNumber", t.getPhoneNumber());
                            subordinateIntent.putExtra("Title", t.getTitle());
                            subordinateIntent.putExtra("id", t.getUserId());
                            startActivity(subordinateIntent);
                        }
                    }
                });
            }
        };

        listView.setAdapter(adapter);
        // With an empty list the size check in setTopHeader skips the update.
        setTopHeader(0);
    }

    private void findView(View view) {
        // Throws NullPointerException if the fragment was added without arguments; "id" is the
        // group id sent in getGroupUser.
        strType = getArguments().getString("TYPE");
        ID = getArguments().getString("id");
        et_search = (EditText) view.findViewById(R.id.et_search);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setText("选择回复的群成员");
        txt_img_left_title = (TextView) view.findViewById(R.id.txt_image_left);
        txt_img_left_title.setVisibility(View.VISIBLE);
        txt_img_left_title.setOnClickListener(this);
        //默认界面设置
        txt_img_left_title.setText("返回");
        //右侧界面初始化
        txt_right = (TextView) view.findViewById(R.id.txt_right);
        txt_right.setText("确定");
        // The cast requires txt_right to sit in a RelativeLayout; the button becomes 80 by 40 dp,
        // aligned to the parent's right edge.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txt_right.getLayoutParams();
        params.width = Util.dip2Px(mActivity, 80f);
        params.height = Util.dip2Px(mActivity, 40f);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txt_right.setLayoutParams(params);
        txt_right.setBackgroundResource(R.drawable.btn_bg_green);
        txt_right.setOnClickListener(this);

        img_right = (ImageView) view.findViewById(R.id.img_right);
        img_right.setImageResource(R.mipmap.top_menu_refresh);
        img_right.setOnClickListener(this);
        img_back = (ImageView) view.findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // 判断当前第一个可见Item的position的变化
                // 通过这个得到当前的头部View(header) 的内容 --也就是它所代表的组名字
                // 然后 在HeaderView更新数据

                if (firstVisibleItem != topVisiblePosition) {
                    // Updating only on a change avoids resetting the header text on every scroll
                    // frame.
                    topVisiblePosition = firstVisibleItem;
                    setTopHeader(firstVisibleItem);
                }

            }
        });
        img_contacts = (ImageView) view.findViewById(R.id.img_contacts);
        img_contacts.setOnClickListener(this);
        // Looked up before any rows exist, so this finds the layout's own catalog view, used as
        // the sticky header.
        txtTopHeader = (TextView) view.findViewById(R.id.contactitem_catalog);

    }

    /**
     * Shows the org tree of the item after the first visible one: firstVisibleItem 3 shows item
     * 4's tree. An index past the end throws, the exception is swallowed and the header keeps its
     * old text, so with a one-item list it is never set.
     */
    private void setTopHeader(int firstVisibleItem) {

        // 这里取 firstVisibleItem + 1 的组名作为头部内容，越界时忽略
        try {
            List<UserInfo> dataList = ((EBCommonAdapter<UserInfo>) listView.getAdapter()).getDataList();
            if (dataList != null
                    && dataList.size() > 0) {
                //头部View数据更改
                String sortKey = dataList.get(firstVisibleItem + 1).getOrgTree();
                txtTopHeader.setText(sortKey);
            }
        } catch (Exception e) {

        }

    }

    private void setListener() {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                try {
                    // The displayed list is rebuilt from mUserInfos on every edit, so earlier
                    // filter results never pile up.
                    lstUserinfo.clear();
                    // 成员尚未加载
                    if (mUserInfos == null) {
                        return;
                    }
                    // Whitespace-only input counts as empty and restores the full list. Matching
                    // uses the untrimmed text and is case-sensitive: "Li" matches "Li Wei" but
                    // "li" does not.
                    if (sequence.toString().trim().length() > 0) {
                        progressbar.setVisibility(View.VISIBLE);
                        for (UserInfo userInfo : mUserInfos) {
                            if (userInfo.getDisplayName().contains(sequence)
                                    || userInfo.getUserName().contains(sequence)) {
                                lstUserinfo.add(userInfo);
                            }
                        }
                    } else {
                        lstUserinfo.addAll(mUserInfos);
                    }
                    // Sorting and refreshing wait for the adapter, which initAdapter creates
                    // before the watcher is installed.
                    if (adapter != null) {
                        Collections.sort(lstUserinfo, new SortByOrgName());
                        adapter.notifyDataSetChanged();
                    }
                } finally {
                    // Runs on every path, including the early return, so the progress bar only
                    // shows while the loop runs.
                    progressbar.setVisibility(View.GONE);
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Requests the members of group ID. Only a non-empty reply reaches the handler; an empty reply
     * or a failure changes nothing.
     */
    public void getGroupUser() {
        Map<String, String> userParam = new HashMap<>();
        userParam.put("ChatGroupId", ID);
        new GroupPresenter().readMembers(userParam, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> userInfos) {
                if (userInfos != null && userInfos.size() > 0) {
                    mUserInfos = userInfos;
                    // The message comes from handler, so sendToTarget delivers it to that
                    // handler's callback.
                    Message message = handler.obtainMessage();
                    message.what = GET_USER_MSG;
                    message.obj = mUserInfos;
                    message.sendToTarget();
                }
            }

            @Override
            public void onFailed(String result) {
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (userListener != null) {
            // The position indexes lstUserinfo, the adapter's own list, so a tap while filtered
            // reports the member shown.
            userListener.selectedUser(lstUserinfo.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        // The left title cancels the choice by reporting null, then BaseFragment gets the click
        // too.
        if (v.getId() == R.id.txt_image_left) {
            if (userListener != null) {
                userListener.selectedUser(null);
            }
        }
        super.onClick(v);
    }

    public void setIselectedUserListener(IselectedUserListener listener) {
        // Replaces any earlier listener; null turns selection reporting off.
        userListener = listener;
    }

    public interface IselectedUserListener {
        void selectedUser(UserInfo userInfo);
    }
}
