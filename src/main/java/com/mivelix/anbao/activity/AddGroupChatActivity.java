/*
 * Shows the address book as a list grouped under department headers and, when opened for a chat
 * type or an existing group, lets the user tick members and then either return them or create a
 * group. initData reads the intent to pick the mode and button label, then getInternetDB loads
 * users from the server into lstUserinfo. initAdapter builds a fresh adapter and check-flag array
 * for whichever list is on screen. Typing in the search box filters lstUserinfo on a background
 * thread and hands the result to the main-thread handler. The selection lives in addList, which
 * survives adapter rebuilds; the confirm button either returns it to the caller or names and saves
 * a new group, then adds members or opens a talk screen depending on the type.
 */
package com.mivelix.anbao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.CircleImageView;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.dialog.WarnTipDialog;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.AddressPresenter;
import com.mivelix.anbao.presenter.GroupPresenter;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the title-bar views. Item clicks are registered but do
 * nothing; rows are handled by the adapter's checkbox and avatar listeners.
 */
public class AddGroupChatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    private TextView txt_img_left_title,txtTopHeader,txt_right;
    private TextView txt_title;//标题
    private ImageView img_back,img_contacts,img_right;
    private EditText et_search;
    private ListView listView;
    private ImageView iv_search;
    private TextView mDialogText;
    private LinearLayout menuLinerLayout;
    private WindowManager mWindowManager;
    private boolean isSignleChecked;
    private GroupPresenter groupPresenter;

    final int GET_USER_MSG = 0x0001;

    EBCommonAdapter<UserInfo> commonAdapter;
    private ProgressBar progressbar;
    private XFMessage.ChatType strType;
    int curPosition;
    final int GET_SQLITE_USER_MSG = 0x0010;
    final int SEARCH_USER = 0x0020;
    private String groupname;
    protected boolean isCreatingNewGroup;
    /**
     * Row to scroll to after each adapter change, set by initPosition to the first row of the
     * logged-in user's organization. It keeps its last value when no row matches.
     */
    private int mPosition = 0;
    /**
     * User ids already in the group, replaced in initData by the intent's list, which may be null.
     * Rows with these ids start checked, and unchecking one removes its id here so a later bind
     * does not add it back.
     */
    private ArrayList<String> exitingMembers = new ArrayList<String>();
    int total=0;
    String strTip;
    WarnTipDialog tipdialog;
    private String hxid ;
    private String userId=null;
    private String groupId=null;
    /**
     * The current selection, kept across adapter rebuilds from search and reload. It is what the
     * confirm button returns to the caller or sends to the server.
     */
    private ArrayList<UserInfo> addList = new ArrayList<>();
    /**
     * Full user list from the last non-empty load; the search filters a copy of it, and clearing
     * the search shows it again.
     */
    List<UserInfo> lstUserinfo = new ArrayList<UserInfo>();
    /**
     * Set in initData; while false, rows get no checkbox handling and the confirm button stays
     * hidden.
     */
    boolean isAddUser=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chatroom);
        StatusBarUtil.setRootViewFitsSystemWindows(this,true);
        //设置状态栏文字颜色及图标为深色
        StatusBarUtil.setStatusBarDarkTheme(this,true);
        // Order matters: initData uses the views found in initView and starts the load that fills
        // the list.
        initView();
        initData();
        setListener();
    }
    private void initView() {
        et_search = findViewById(R.id.et_search);
        progressbar = findViewById(R.id.progressbar);

        txt_title = findViewById(R.id.txt_title);
        txt_title.setVisibility(View.GONE);
        txt_title.setText("通信录");

        txt_img_left_title = findViewById(R.id.txt_image_left);
        txt_img_left_title.setVisibility(View.VISIBLE);
        txt_img_left_title.setOnClickListener(this);
        txt_img_left_title.setText("通信录");

        txt_right = findViewById(R.id.txt_right);
        txt_right.setText("确定");

        // Resizes the right title button to 80x40 dp and pins it to the parent's right edge; the
        // cast assumes its parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txt_right.getLayoutParams();
        layoutParams.width = Util.dip2Px(context,80);
        layoutParams.height = Util.dip2Px(context,40);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        txt_right.setLayoutParams(layoutParams);
        txt_right.setOnClickListener(this);

        img_right = findViewById(R.id.img_right);
        img_right.setImageResource(R.mipmap.top_menu_refresh);
        img_right.setOnClickListener(this);

        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        listView = findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Updates the floating department header only when the first visible row changes,
                // not on every scroll event.
                if(topVisiblePosition != firstVisibleItem){
                    topVisiblePosition = firstVisibleItem;
                    setTopHeader(topVisiblePosition);
                }
            }
        });
        // Runs before any adapter is attached, so reading the list throws inside setTopHeader's
        // try and is ignored, and the header keeps its layout text.
        setTopHeader(0);

        img_contacts = findViewById(R.id.img_contacts);
        img_contacts.setOnClickListener(this);

        txtTopHeader = findViewById(R.id.contactitem_catalog);
    }
    /**
     * Starts at -1 so the first onScroll call, at row 0, always refreshes the header.
     */
    private int topVisiblePosition = -1;

    //上下滑动，显示当前项
    private void setTopHeader(int position) {
        try{
            List<UserInfo> list = ((EBCommonAdapter<UserInfo>)listView.getAdapter()).getDataList();
            if(list != null && list.size() > 0){
                // Reads the department of the row after the first visible one; past the end of the
                // list the exception is swallowed and the header text stays as it was.
                String orgName = list.get(position + 1).getTreeDepName();
                txtTopHeader.setText(orgName);
            }
        }catch (Exception ex){
        }
    }
    private void setListener() {
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty change starts a background filter; an empty box rebuilds the adapter
                // over the full list right away on the main thread.
                if(s.length()>0){
                    // The query is trimmed and upper-cased, while the fields are matched with
                    // case-sensitive contains as they are. Example: typing "ab" searches for "AB",
                    // which matches an org named "ABC" but not one named "Abc".
                    String str_s = et_search.getText().toString().trim().toUpperCase();
                    progressbar.setVisibility(View.VISIBLE);
                    runOnBgThread(new Runnable() {
                            @Override
                            public void run() {
                                List findlist = new ArrayList<>();
                                // The loop walks an array copy rather than the list itself, so
                                // once copied, later changes to lstUserinfo do not affect it.
                                Object[] objs = lstUserinfo.toArray();
                                for(int k =0;k<objs.length;k++){
                                    UserInfo user = (UserInfo)objs[k];
                                    if (user.getDisplayName().contains(str_s) || user.getPhoneNumber().contains(str_s)
                                            || user.getPhoneNumber().contains(str_s) || user.getUserName().contains(str_s)
                                            ||user.getOrgName().contains(str_s)) {
                                        findlist.add(user);
                                    }
                                }
                                // The filtered list goes to the main thread through SEARCH_USER,
                                // where its adapter and check flags are made and attached: the
                                // shown rows read those flags there.
                                Message msg = handler.obtainMessage();
                                msg.obj = findlist;
                                msg.what = SEARCH_USER;
                                msg.getData().putString("query", str_s);
                                msg.sendToTarget();
                            }
                        });
                }else{
                    // Clearing the box restores the full list, with check flags recomputed from
                    // exitingMembers and the selection still held in addList.
                    commonAdapter = initAdapter(lstUserinfo);
                    listView.setAdapter(commonAdapter);
                    initPosition(commonAdapter.getDataList());
                    listView.setSelection(mPosition);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * Created while the activity object is constructed on the main thread, so every message it
     * handles runs there and may touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                // A non-empty list replaces lstUserinfo and is shown; an empty one falls back to
                // loading from the server.
                case GET_SQLITE_USER_MSG:
                    ArrayList<UserInfo> finalUserinfos = (ArrayList<UserInfo>) message.obj;
                    if (finalUserinfos.size()>0) {
                        lstUserinfo.clear();
                        lstUserinfo.addAll(finalUserinfos);
                        commonAdapter = initAdapter(lstUserinfo);
                        listView.setAdapter(commonAdapter);
                        initPosition(lstUserinfo);
                        listView.setSelection(mPosition);
                        progressbar.setVisibility(View.GONE);
                    }else{
                        getInternetDB();
                    }
                    break;
                case SEARCH_USER:
                    // Only the result for the text now in the search box is shown: a late one for
                    // earlier text, or after the box was cleared, is dropped.
                    if (message.obj!=null && message.getData().getString("query").equals(et_search.getText().toString().trim().toUpperCase())) {
                        commonAdapter = initAdapter((List<UserInfo>) message.obj);
                        listView.setAdapter(commonAdapter);
                        initPosition(commonAdapter.getDataList());
                        listView.setSelection(mPosition);
                    }
                    progressbar.setVisibility(View.GONE);
                    break;
            }
            // Returning false lets Handler's own handleMessage run as well, which does nothing
            // here since it is not overridden.
            return false;
        }
    });
    /**
     * Builds a new adapter for the given list and resets isCheckedArray to that list's size, so
     * flags index rows of exactly this list. Each search or reload therefore loses the old flags,
     * and the checked state is re-derived from exitingMembers and addList.
     */
    private EBCommonAdapter<UserInfo> initAdapter(List<UserInfo> findlist) {
        isCheckedArray = new boolean[findlist.size()];
        try {
            // Pre-checks rows whose user id is in exitingMembers. An exception stops the marking
            // and leaves the remaining flags false.
            if (exitingMembers!=null && findlist!=null) {
                int k = 0;
                for (UserInfo userInfo : findlist){
                        for (String userId : exitingMembers){
                            if (userId.equals(userInfo.getUserId())){
                                isCheckedArray[k] = true;
                            }
                        }
                    k++;
                }
            }
        }catch (Exception ex){
            //ignore
        }
        // Captured so the row binder can compare each row's department with the row above it.
        final List<UserInfo> flist = findlist;
        return new EBCommonAdapter<UserInfo>(context,findlist,R.layout.item_select_user) {
            @Override
            public void setViewValue(EBViewHolder holder, final UserInfo item) {
                // A department header shows on the first row and wherever a row's department
                // differs from the row above, so each department gets one header only if its rows
                // are contiguous. Example: departments X, X, Y show headers on rows 0 and 2.
                if(holder.mPosition == 0){
                    ((TextView)holder.getView(R.id.contactitem_catalog)).setVisibility(View.VISIBLE);
                    ((TextView)holder.getView(R.id.contactitem_catalog)).setText(item.getTreeDepName());
                } else {
                    if (flist.get(holder.mPosition-1).getTreeDepName().equals(item.getTreeDepName())){
                        ((TextView)holder.getView(R.id.contactitem_catalog)).setVisibility(View.GONE);
                    }else{
                        ((TextView)holder.getView(R.id.contactitem_catalog)).setVisibility(View.VISIBLE);
                        ((TextView)holder.getView(R.id.contactitem_catalog)).setText(item.getTreeDepName());
                    }
                }
                ((TextView)holder.getView(R.id.contactitem_nick)).setText(item.getDisplayName());
                ((TextView)holder.getView(R.id.contactitem_phone)).setText(item.getPhoneNumber());
                // The title is set only when present and not the literal text "null".
                if(item.getTitle() != null && !item.getTitle().equals("") && !item.getTitle().equals("null") ) {
                    ((TextView) holder.getView(R.id.contactitem_title)).setText(item.getTitle());
                }
                final CheckBox checkbox = ((CheckBox)holder.getView(R.id.checkbox));
                if (isAddUser){
                    checkbox.setVisibility(View.VISIBLE);
                    // An existing member is added to addList the first time its row is bound, so
                    // it counts as selected only once it has been displayed. The isHave scan
                    // compares by user id so the same person is not added twice.
                    if (exitingMembers!=null && exitingMembers.contains(item.getUserId())){
                        boolean isHave = false;
                        for(UserInfo userinfo : addList){
                            if (userinfo.getUserId().equals(item.getUserId()))
                                isHave = true;
                        }
                        if (!isHave&&isAddUser){
                            isCheckedArray[holder.mPosition] = true;
                            addList.add(item);
                        }
                    }
                    // Flags are applied first, then addList forces the box on, which keeps a
                    // selection made before a search or reload visible after the flags were reset.
                    checkbox.setChecked(isCheckedArray[holder.mPosition]);
                    if (addList!=null &&addList.contains(item)){
                        checkbox.setChecked(true);
                    }
                }

                if(checkbox!=null && isAddUser)
                    checkbox.setOnClickListener((View v) -> {
                    if (checkbox.isChecked()){
                        if (!addList.contains(item)){
                            addList.add(item);
                            // The button label shows the count; with two users selected it reads
                            // strBtnName followed by "(2)".
                            txt_right.setText(strBtnName+"("+addList.size()+")");
                            isCheckedArray[holder.mPosition] = ((CheckBox)holder.getView(R.id.checkbox)).isChecked();
                        }
                    }else{
                        if (addList.contains(item)){
                            addList.remove(item);
                            // Dropping the id from exitingMembers stops the bind step above from
                            // re-adding this user when the row is drawn again.
                            if (exitingMembers!=null) {
                                for(int k=0;k<exitingMembers.size();k++){
                                    if (exitingMembers.get(k).equals(item.getUserId())) {
                                        exitingMembers.remove(k);
                                        break;
                                    }
                                }
                            }
                            txt_right.setText(strBtnName+"("+addList.size()+")");
                            if (addList.size()<1)
                                txt_right.setText(strBtnName);

                            isCheckedArray[holder.mPosition] = ((CheckBox)holder.getView(R.id.checkbox)).isChecked();
                        }else{
                            // Unchecking a row that is not in addList only shows a toast; addList
                            // and the flag are left unchanged.
                            Toast.makeText(AddGroupChatActivity.this, "请选择您要添加人员", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The confirm button is usable only while something is selected; initData
                    // starts it disabled.
                    if (addList.size()>0){
                        txt_right.setEnabled(true);
                    }else{
                        txt_right.setEnabled(false);
                    }
                    Log.i("ADDGROUP",holder.mPosition+"-"+item.getUserName()+"-"+addList.size());
                    // Redraws all rows so every box reflects the updated flags and addList.
                    notifyDataSetChanged();
                });

                CircleImageView headImageView = ((CircleImageView)holder.getView(R.id.contactitem_avatar_iv));
                headImageView.setImageResource(R.mipmap.hugh);
                // Tapping the avatar opens the user's profile; the phone number is passed as both
                // PhoneNumber and SIPNumber.
                headImageView.setOnClickListener((View v) -> {
                    if (item!=null){
                        Intent intent = new Intent(AddGroupChatActivity.this.context, AccountMsgActivity.class);
                        intent.putExtra("UserName",item.getUserName());
                        intent.putExtra("NAME",item.getDisplayName());
                        intent.putExtra("OrgName",item.getOrgName());
                        intent.putExtra("PhoneNumber",item.getPhoneNumber());
                        intent.putExtra("SIPNumber",item.getPhoneNumber());
                        intent.putExtra("Title",item.getTitle());
                        intent.putExtra("id",item.getUserId());
                        startActivity(intent);
                    }
                });
            }
        };
    }
    /**
     * Base label of the confirm button, chosen by chat type in initData; the selection count is
     * appended to it.
     */
    String strBtnName="确定";
    /**
     * Sets mPosition to the first row whose organization equals the logged-in user's and shows
     * that row's department in the floating header. With no match, mPosition keeps its previous
     * value; any exception, such as a null organization, resets it to 0.
     */
    private void initPosition(List<UserInfo> list) {
        try{
            for(UserInfo item : list){
                 if (item.getOrgName().equals(BaseApplication.getInstance().getUserInfo().getOrgName())){
                    mPosition = list.indexOf(item);
                    txtTopHeader.setText(item.getTreeDepName());
                    break;
                 }
            }

        }
        catch (Exception ex){
            mPosition=0;
        }

    }
    /**
     * Fetches a single page of up to 5000 users. The reply replaces the list only when it is
     * non-empty; otherwise the current list stays, though the completion toast still appears.
     */
    private void getInternetDB() {
        Toast.makeText(context, "正在从网络加载数据，请稍后", Toast.LENGTH_LONG).show();
        progressbar.setVisibility(View.VISIBLE);
        //从网络获取用户信息
        Map<String,String> m = new HashMap<>();
        m.put("pageSize","5000");
        m.put("pageIndex","1");
        m.put("NotDog","1");
        new AddressPresenter().readUser(m, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> list) {
                if (list.size()>0){
                    lstUserinfo.clear();
                    lstUserinfo.addAll(list);
                    // Sorting puts users of the same organization next to each other before the
                    // list is shown; the department headers still rely on department names being
                    // contiguous.
                    Collections.sort(lstUserinfo, new SortByOrgName());
                    commonAdapter = initAdapter(lstUserinfo);
                    listView.setAdapter(commonAdapter);
                    initPosition(lstUserinfo);
                    listView.setSelection(mPosition);
                }
                Toast.makeText(context, "加载完成", Toast.LENGTH_LONG).show();
                progressbar.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String errMsg) {
                // On failure only the spinner is hidden; the list on screen and lstUserinfo stay
                // as they were.
                progressbar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Reads the intent to choose the mode: a non-empty group id or any of the five listed chat
     * types turns on selection, otherwise the screen is a plain address book with the refresh
     * icon. The server load runs at the end in both cases.
     */
    private void initData() {
        try{
            // A missing TYPE extra gives null here; only a value of another type throws and falls
            // back to TaskChat.
            strType=(XFMessage.ChatType)getIntent().getSerializableExtra("TYPE");
        }catch (Exception ex){
            strType=XFMessage.ChatType.TaskChat;
        }
        groupId=getIntent().getStringExtra("id");
        // May be null when the caller sends no member list; each use below checks for null.
        exitingMembers = getIntent().getStringArrayListExtra("exitingmembers");
        if ((groupId!=null && groupId.isEmpty()==false)
                || strType==XFMessage.ChatType.PttChat ||  strType==XFMessage.ChatType.GroupChat ||
                strType==XFMessage.ChatType.TaskChat || strType==XFMessage.ChatType.SgChat
                || strType==XFMessage.ChatType.VideoChat)
            isAddUser = true;
        if (isAddUser){
            txt_right.setVisibility(View.VISIBLE);
            img_contacts.setVisibility(View.GONE);
        }else{
            txt_right.setVisibility(View.GONE);
            img_right.setVisibility(View.VISIBLE);
        }
        // Each branch sets the base label and disables the button until the first checkbox click
        // selects someone.
        if (strType==XFMessage.ChatType.PttChat || strType==XFMessage.ChatType.SgChat ||
                strType==XFMessage.ChatType.VideoChat) {
            strBtnName="发起对讲";
            txt_right.setText("发起对讲");
            txt_right.setEnabled(false);
        }
        else if (strType==XFMessage.ChatType.GroupChat){
            strBtnName="发起聊天";
            txt_right.setText("发起聊天");
            txt_right.setEnabled(false);
        }
        else{
            strBtnName="保存";
            txt_right.setText("保存");
            txt_right.setEnabled(false);
        }
        getInternetDB();
    }
    /**
     * 用于判断是否选中联系人项,避免出现选中错乱的问题
     */
    boolean[] isCheckedArray;
    /**
     * Orders users by organization name in reverse.
     */
    class SortByOrgName implements
            Comparator<UserInfo> {
        public int compare(UserInfo object1, UserInfo object2) {
            String name1 = object1.getOrgName();
            String name2 = object2.getOrgName();
            // Arguments are swapped for descending order: comparing "A" with "B" returns
            // "B".compareTo("A"), which is positive, so "B" sorts first.
            return name2.compareTo(name1);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    /**
     * Joins the first three display names with "、" and appends "..." when more were chosen.
     * Example: A, B, C, D gives "A、B、C..."; A, B gives "A、B"; an empty list gives an empty name.
     */
    public String genernateGroupNameFromList(   List<UserInfo> selectedUserList){
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (UserInfo item : selectedUserList){
            sb.append(item.getDisplayName());
            i++;
            // Breaking right after the third name skips its separator, so no trailing "、" comes
            // before "...".
            if (i>=3)
                break;
            if (i!=selectedUserList.size())
                sb.append("、");
        }
        if (selectedUserList.size()>3)
            sb.append("...");
        return sb.toString();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_image_left:
                Util.finish(this);
                break;
            case R.id.txt_right:
                // A group chat, or a group given by id, only returns the selection to the caller,
                // which adds it to its group. Every other type creates a group on the server.
                if (strType==XFMessage.ChatType.GroupChat || (groupId!=null && !groupId.isEmpty())){
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("UserInfo", addList);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    saveGroup();
                }
                break;
            case R.id.img_contacts://从手机中的通信录里获取联系人信息
                // Opens the system contact picker with request code 0.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 0);
                break;
            case R.id.img_right://刷新
                // Refresh asks for confirmation first; the dialog's OK button runs onclick, which
                // reloads from the server.
                strTip = "您确认更新通信录吗?";
                tipdialog = new WarnTipDialog(context,strTip);
                tipdialog.setBtnOkLinstener(onclick);
                tipdialog.show();
                break;
        }
    }
    private DialogInterface.OnClickListener onclick=new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getInternetDB();
            // The dialog is dismissed and the field cleared, so the next refresh builds a fresh
            // one.
            tipdialog.dismiss();
            tipdialog=null;
        }
    };
    String hint="";
    /**
     * Asks for a group name, prefilled from the selection, and on OK sends the new group to the
     * server. It is reached from onClick only for types other than GroupChat and only without a
     * group id.
     */
    private void saveGroup(){
        WarnTipDialog customizeDialog = new WarnTipDialog(context,"");
        String groupname = genernateGroupNameFromList(addList);
        hint = "请输入组名称";
        customizeDialog.setEdt_name(hint);
        customizeDialog.getEdtName().setText(groupname);
        // Puts the cursor after the prefilled name.
        customizeDialog.getEdtName().setSelection(groupname.length());
        customizeDialog.setBtnOkLinstener((dialog, which) -> {
            // A blank name only shows the hint and sends nothing.
            if(customizeDialog.getEdt_name().trim().equals("")){
                Toast.makeText(getApplicationContext(),hint,Toast.LENGTH_SHORT).show();
            } else {
                // The name is sent untrimmed; only the blank check trims it.
                String strGroupName = customizeDialog.getEdt_name();
                Map<String, String> m = new HashMap<String, String>();
                m.put("GroupType", "L");
                m.put("GroupName", strGroupName);
                m.put("OrgId", BaseApplication.getInstance().getUserInfo().getOrgId());
                // Push-to-talk, SG and video groups each send their own fixed GroupCategory; group
                // and task chats send none.
                switch (strType){
                    case GroupChat:
                        break;
                    case PttChat:
                        m.put("GroupCategory","19032ec7-6914-4886-ae1d-04c8f6fa95bb");
                        break;
                    case SgChat:
                        m.put("GroupCategory","0a5f70ff-8ce7-4e46-b081-03c40b5fc0b8");
                        break;
                    case VideoChat:
                        m.put("GroupCategory","0e9a580b-442a-4976-a8c8-a8b0ea51c72b");
                        break;

                }
                // Created on the first save and reused for later ones.
                if (groupPresenter==null)
                    groupPresenter = new GroupPresenter();
                groupPresenter.saveGroup(m, new BaseView<ChatInfo>() {
                    @Override
                    public void onSuccess(ChatInfo info) {
                        customizeDialog.dismiss();
                        // Push-to-talk and SG groups are registered in SysInfo.listPttInfos and
                        // opened in DuplexActivity. Task and video groups get their members, and
                        // a video group's call then starts.
                        switch (strType){
                                case GroupChat:
                                    break;
                                case PttChat:
                                case SgChat:
                                    SysInfo.listPttInfos.add(info);
                                    Intent intent = new Intent(AddGroupChatActivity.this, DuplexActivity.class);
                                    intent.putExtra("id",info.getChatGroupId());
                                    intent.putExtra("pttNumber",info.getGroupNumber());
                                    intent.putExtra("pttName",info.getGroupName());
                                    intent.putExtra("UserInfo", addList);
                                    startActivity(intent);
                                    finish();
                                    break;
                                case TaskChat:
                                case VideoChat:
                                    addGroupUser(info, addList);
                                    break;
                        }
                    }

                    @Override
                    public void onFailed(String errMsg) {
                        // On failure the server message is shown and the dialog closed; addList is
                        // kept, so the user can press the button again.
                        Toast.makeText(AddGroupChatActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        customizeDialog.dismiss();
                    }
                });
            }
        });
        customizeDialog.show();
    }
    /**
     * Sends the selected ids, plus the logged-in user's id when it is not among them, as one
     * comma-separated string. Example: selected u1 and u2 with current user u9 gives "u1,u2,u9";
     * if u2 is the current user it gives "u1,u2".
     */
    public void addGroupUser(ChatInfo group,List<UserInfo> selectedList){
        String strUserId = "";
        boolean isContainCureent=false;
        int k = 0;
        for (UserInfo user : selectedList){
            if (user.getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId()))
                isContainCureent = true;
            if (k==0)
                strUserId = user.getUserId();
            else
                strUserId = strUserId +","+user.getUserId();
            k++;
        }
        if (!isContainCureent)
            strUserId = strUserId+","+BaseApplication.getInstance().getUserInfo().getUserId();
        new XFMessagePresenter().addGroupUsers(group.getChatGroupId(),strUserId, new BaseView<String>() {
            @Override
            public void onSuccess(String s) {
                // A video group's call starts only after the members were added. On failure the
                // activity stays open and nothing happens.
                if (strType == XFMessage.ChatType.VideoChat)
                    SysInfo.core.outgoingVideo(group.getGroupNumber());
                finish();
            }

            @Override
            public void onFailed(String errMsg) {

            }
        });
    }
}
