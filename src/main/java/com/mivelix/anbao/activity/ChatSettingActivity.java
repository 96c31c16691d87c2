/*
 * Shows the settings page of a group chat: the member grid, the task description and a list of
 * past messages for the topic id passed in the launching Intent. onCreate builds the views from
 * the Intent extras, then loads members and history through XFMessagePresenter. Both lists are
 * shared with their adapters and refreshed from the asynchronous callbacks. The member list always
 * ends with null placeholders that the grid draws as control cells: one add cell for "BA"
 * accounts, and an add cell plus a delete cell for others. Users picked in AddUserActivity come
 * back through onActivityResult, and leaving the group drops the MQTT subscriptions and broadcasts
 * an exit action.
 */
package com.mivelix.anbao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.base.BaseApplication;
import com.mivelix.anbao.components.ExpandGridView;
import com.mivelix.anbao.data.Constants;
import com.mivelix.anbao.dialog.WarnTipDialog;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.model.XFMessage;
import com.mivelix.anbao.presenter.XFMessagePresenter;
import com.mivelix.anbao.service.MqttService;
import com.mivelix.anbao.utils.DateUtils;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from the launching Intent in initView. ID is the group's topic id and is sent with
     * every server call here.
     */
    private String Description, BZ, ID, Name, PF, Phone;
    int chatType;

    private ListView groupHisList;
    private ProgressBar progressbar;
    TextView txt_img_left_title;
    private WarnTipDialog tipdialog;
    private ExpandGridView gridview;
    private EBCommonAdapter<UserInfo> adapter;
    private EBCommonAdapter<XFMessage> xfMessageEBCommonAdapter;
    final int GET_USER_MSG = 1;
    public static final int REQUEST_CODE = 1;
    /**
     * Holds the members followed by one or two trailing null placeholders. The number of
     * placeholders depends on account type and must match both the adapter's position checks and
     * the size arithmetic in getGroupUser and the add-cell handler.
     */
    ArrayList<UserInfo> lstUserinfo = new ArrayList<UserInfo>();
    /**
     * When true, the control cells hide and other members show a delete badge. Tapping the delete
     * cell sets it, and a touch-down on the grid clears it.
     */
    public boolean isInDeleteMode = false;
    /**
     * Shared with the history adapter; getHisMessage appends to this list in place, so the adapter
     * sees the new rows.
     */
    private List<XFMessage> xfMessages = new ArrayList<>();
    private XFMessagePresenter xfMessagePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupsetting);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // initView creates the member adapter that getGroupUser's callback refreshes.
        // setHisAdapter runs before getHisMessage so the history callback finds an adapter to
        // notify.
        initView();
        getGroupUser();
        setHisAdapter();
        getHisMessage();
    }
    private void initView(){
        progressbar= (ProgressBar) findViewById(R.id.progressbar);
        // The progress bar is moved to the right edge and centred vertically. It stays visible
        // until a member load or an add request finishes.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        progressbar.setLayoutParams(layoutParams);
        progressbar.setVisibility(View.VISIBLE);
        groupHisList =(ListView) findViewById(R.id.groupHisList);
        findViewById(R.id.btn_chat).setOnClickListener(view ->{
            goChat();
        });
        // Defaults to ChatActivity.CHATTYPE_GROUP when the Intent has no "TYPE" extra; this screen
        // only passes the value on to ChatActivity.
        chatType=getIntent().getIntExtra("TYPE", ChatActivity.CHATTYPE_GROUP);
        txt_img_left_title = (TextView) findViewById(R.id.txt_image_left);
        txt_img_left_title.setOnClickListener(this);
        txt_img_left_title.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.txt_title) ;
        title.setVisibility(View.GONE);
        ID = getIntent().getStringExtra("id");
        Name = getIntent().getStringExtra("NAME");
        txt_img_left_title.setText(Name);
        Description=getIntent().getStringExtra("Description");
        Phone=getIntent().getStringExtra("PhoneNumber");
        PF = getIntent().getStringExtra("PF");
        BZ = getIntent().getStringExtra("BZ");
        TextView namegroup = (TextView) findViewById(R.id.txt_groupname);
        namegroup.setText(Name);
        // The description row is shown only for a non-null, non-empty description.
        if(Description!=null&&!Description.isEmpty()){
            findViewById(R.id.descrRl).setVisibility(View.VISIBLE);
            TextView description = (TextView) findViewById(R.id.txt_description);
            description.setText(Description);
        }else {
            findViewById(R.id.descrRl).setVisibility(View.GONE);
        }
        ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        Button exitBtn = (Button) findViewById(R.id.btn_exit_grp);
        exitBtn.setOnClickListener(this);
        btn_pl =(Button) findViewById(R.id.btn_pl);
        if(BaseApplication.getInstance().getUserInfo().getAccountType().equals("GA")){//公安人员显示点评按钮
            btn_pl.setVisibility(View.VISIBLE);
        }else{
            btn_pl.setVisibility(View.GONE);
        }
        btn_pl.setOnClickListener(this);
        // onclick is a field initializer, so it is already set by the time onCreate runs initView.
        tipdialog = new WarnTipDialog(context, "退出任务后 ， 将不再接收此群组信息");
        tipdialog.setBtnOkLinstener(onclick);
        gridview=(ExpandGridView)findViewById(R.id.gridview);
        //判断是嘛么用户数据的显示
        if(BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA")){
            // Before any members arrive the list holds only placeholders, so the grid first shows
            // just the control cells: one add cell for "BA", and an add and a delete cell
            // otherwise.
            lstUserinfo.add(null);
        }else{
            lstUserinfo.add(null);
            lstUserinfo.add(null);
        }
        // The cell kind comes from the position, not the item. With n members on a non-BA account
        // the list size is n+2, so position n+1 is the delete cell and position n is the add cell.
        // For "BA" the size is n+1 and position n is the add cell. Member cells use the bound
        // UserInfo t, which is null only for placeholders.
        adapter=new EBCommonAdapter<UserInfo>(context,lstUserinfo, R.layout.item_chatsetting_gridview) {
            @Override
            public void setViewValue(EBViewHolder holder, final UserInfo t) {
                ImageView iv= (ImageView)holder.getView(R.id.iv_avatar);
                if (!BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA")&&holder.mPosition == getCount() - 1) {//删除按钮，进入删除模式
                    if(isInDeleteMode){
                        // In delete mode the control cells hide themselves, leaving only member
                        // cells with their badges.
                        holder.getConvertView().setVisibility(View.GONE);
                    }else{
                        holder.getConvertView().setVisibility(View.VISIBLE);
                    }
                    TextView tv_avatar = (TextView)holder.getView(R.id.tv_username);
                    tv_avatar.setText("");
                    ImageView iv_badge_delete = (ImageView)holder.getView(R.id.badge_delete);
                    iv_badge_delete.setVisibility(View.GONE);
                    // Loads the bare server base URL with the delete icon as Glide's error image,
                    // so the icon shows when that load yields no image.
                    Glide.with(ChatSettingActivity.this).load(HttpService.getHttpUrl(false)).error(R.mipmap.icon_btn_deleteperson).into(iv);
                    iv.setOnClickListener(v -> {
                            // Redrawing every cell after entering delete mode shows the badges and
                            // hides both control cells.
                            isInDeleteMode=true;
                        adapter.notifyDataSetChanged();
                    });
                }else   if ((BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA")&&holder.mPosition == getCount() - 1)||(!(BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA"))&&holder.mPosition == getCount() - 2)) {// 添加按钮
                    if(isInDeleteMode){
                        holder.getConvertView().setVisibility(View.GONE);
                    }else{
                        holder.getConvertView().setVisibility(View.VISIBLE);
                    }
                    TextView tv_avatar = (TextView)holder.getView(R.id.tv_username);
                    tv_avatar.setText("");
                    ImageView iv_badge_delete = (ImageView)holder.getView(R.id.badge_delete);
                    iv_badge_delete.setVisibility(View.GONE);
                    Glide.with(ChatSettingActivity.this).load(HttpService.getHttpUrl(false)).error(R.mipmap.icon_btn_addperson).into(iv);
                    iv.setOnClickListener(v -> {
                            v.setEnabled(true);
                            Intent intent = new Intent(ChatSettingActivity.this, AddUserActivity.class);
                            intent.putExtra("TYPE", XFMessage.ChatType.TaskChat);
                            intent.putExtra("id", ID);
                            ArrayList<String> list=new ArrayList<String>();
                            // 列表末尾的占位项不是成员
                            int placeholders = BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA") ? 1 : 2;
                            // For example, three members on a non-BA account give a list of size
                            // 5, so the loop reads indices 0 to 2. Those ids go to AddUserActivity
                            // as "exitingmembers".
                            for(int i=0;i<lstUserinfo.size()-placeholders;i++){
                                list.add(lstUserinfo.get(i).getUserId());
                            }
                            intent.putStringArrayListExtra("exitingmembers",list);
                            // The picked users come back in onActivityResult under REQUEST_CODE.
                            startActivityForResult(intent, REQUEST_CODE);
                    });
                } else {// 普通item，显示群组成员
                    holder.getConvertView().setVisibility(View.VISIBLE);
                    TextView tv_avatar = (TextView)holder.getView(R.id.tv_username);
                    tv_avatar.setText(t.getDisplayName());
                    ImageView iv_badge_delete = (ImageView)holder.getView(R.id.badge_delete);
                    // The current user never gets a badge, so they cannot remove themselves from
                    // this grid; leaving goes through the exit button instead.
                    if(isInDeleteMode&&!t.getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId())){
                        iv_badge_delete.setVisibility(View.VISIBLE);
                    }else{
                        iv_badge_delete.setVisibility(View.GONE);
                    }
                    TextView tv_badge = (TextView)holder.getView(R.id.tv_org_name);
                    tv_badge.setText(t.getOrgName());
                    Glide.with(ChatSettingActivity.this).load(HttpService.getHttpUrl(false)+t.getIcon()).error(R.mipmap.hugh).into(iv);
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Uses the same self-check as the badge. The removal request goes to
                            // the server, while the local removal and redraw happen at once and do
                            // not depend on the request's outcome.
                            if(isInDeleteMode&&!t.getUserId().equals(BaseApplication.getInstance().getUserInfo().getUserId())){
                                XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
                                xfMessagePresenter.deleteGroupUsers(ID,t.getUserId());
                                lstUserinfo.remove(t);
                                adapter.notifyDataSetChanged();
                            }else{
                                // Outside delete mode a tap opens AccountMsgActivity. The member's
                                // phone number is sent as both "PhoneNumber" and "SIPNumber".
                                if(t!=null){
                                    Intent intent =new Intent(context, AccountMsgActivity.class);
                                    intent.putExtra("UserName",t.getUserName());
                                    intent.putExtra("NAME",t.getDisplayName());
                                    intent.putExtra("PhoneNumber",t.getPhoneNumber());
                                    intent.putExtra("SIPNumber",t.getPhoneNumber());
                                    intent.putExtra("id",t.getUserId());
                                    context.startActivity(intent);
                                }
                            }
                                }
                            });
                   }
                 }
            };
           gridview.setAdapter(adapter);
           // A touch-down while in delete mode leaves that mode and returns true, consuming the
           // event so the same touch is not handled further by the grid.
           gridview.setOnTouchListener((view, ev) -> {
               if (ev.getAction() == MotionEvent.ACTION_DOWN && isInDeleteMode) {
                   isInDeleteMode = false;
                   adapter.notifyDataSetChanged();
                   return true;
               }
               return false;
           });
    }

    private void goChat(){
        // Forwards the group id, name, type and description, plus the latitude and longitude
        // extras copied unchanged from this screen's Intent.
        Intent mainIntent = new Intent(this, ChatActivity.class);
        mainIntent.putExtra("id", ID);
        mainIntent.putExtra("NAME", Name);
        mainIntent.putExtra("TYPE", chatType);
        mainIntent.putExtra("Description", Description);
        mainIntent.putExtra("latitude", getIntent().getStringExtra("latitude"));
        mainIntent.putExtra("longitude",getIntent().getStringExtra("longitude"));
        startActivity(mainIntent);
    }

    private void getHisMessage(){
        // Creates one presenter lazily and reuses it for later history calls.
        if(xfMessagePresenter==null){
            xfMessagePresenter = new XFMessagePresenter();
        }
        Map<String,String> param = new HashMap<>();
        // Asks for this topic's history with MsgType "N".
        param.put("TopicId",ID);
        param.put("MsgType","N");
        xfMessagePresenter.readHisMessage(param, new BaseView<List<XFMessage>>() {
            @Override
            public void onSuccess(List<XFMessage> xfMessages) {
                // Appends rather than replaces, so each call adds to the rows already shown.
                ChatSettingActivity.this.xfMessages.addAll(xfMessages);
                if(xfMessageEBCommonAdapter!=null){
                    xfMessageEBCommonAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String t) {

            }
        });
    }

    private void  setHisAdapter(){
        xfMessageEBCommonAdapter = new EBCommonAdapter<XFMessage>(this,xfMessages,R.layout.item_his_message) {
            @Override
            public void setViewValue(EBViewHolder holder, XFMessage t) {
                TextView messageTime = (TextView)holder.getView(R.id.hisMessagetime);
                TextView messageText = (TextView)holder.getView(R.id.hisMessageCon);
                TextView userName = (TextView)holder.getView(R.id.hisMessageUserName);
                TextView userOrg = (TextView)holder.getView(R.id.hisMessageUserOrg);
                TextView userPhone = (TextView)holder.getView(R.id.hisMessageUserPhone);
                TextView userType = (TextView)holder.getView(R.id.hisMessageUserType);

                // The time is shown only when CreatedTime is non-empty. Otherwise the text is
                // cleared, so a recycled row does not keep an old time.
                if(t.getCreatedTime()!=null&&!t.getCreatedTime().equals("")){
                    long timeStamp = DateUtils.getTimeToLong(t.getCreatedTime());
                    messageTime.setText(DateUtils.displayTime(timeStamp));
                }else{
                    messageTime.setText("");
                }
                messageText.setText(t.getMsgContent());
                userName.setText(t.getSenderName());
                userOrg.setText(t.getSenderOrg());
                userPhone.setText(t.getSenderPhone());
                // "BA" and "GA" each get their own role label and every other value gets the
                // generic user label. A switch on a null String throws NullPointerException.
                switch (t.getAccountType()){
                    case "BA":
                        userType.setText("保安");
                        break;
                    case "GA":
                        userType.setText("民警");
                        break;
                    default:
                        userType.setText("用户");
                        break;
                }
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The number is read from the view at tap time and kept in phoneNumber,
                        // because toPhone may run again after the permission dialog.
                        phoneNumber = userPhone.getText().toString();
                        toPhone();
                    }
                };
                userPhone.setOnClickListener(onClickListener);
            }
        };
        groupHisList.setAdapter(xfMessageEBCommonAdapter);
    }

    private void toPhone(){
        // Collects whichever of the three permissions are not yet granted.
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.CALL_PHONE);
        ArrayList<String> newPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 未授权
                newPermissionList.add(permission);
            }
        }
        // 拨号只需要CALL_PHONE权限，其余权限未授权时照样拨号
        if (newPermissionList.contains(Manifest.permission.CALL_PHONE)) {
            //有未授权的权限
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();
            // The permission dialog is requested at most once per activity instance. After that, a
            // missing CALL_PHONE only produces the toast.
            if (isPermission) {
                isPermission = false;
                requestPermissions(newPermissionList.toArray(
                        new String[newPermissionList.size()]), 103);
            }
        } else {
            // ACTION_CALL places the call directly; the check above ensures CALL_PHONE is granted
            // before this branch runs.
            Intent it = new Intent(Intent.ACTION_CALL);
            Uri uri = Uri.parse("tel:" + phoneNumber);
            it.setData(uri);
            startActivity(it);
        }
    }
    /**
     * 权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the dialog, toPhone runs again. It dials if CALL_PHONE was granted; otherwise it
        // only shows the toast, since isPermission is now false.
        if (requestCode == 103) {
            toPhone();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE    //requestcode是你在startActivityForResult()传入的参数
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The picked users arrive as a Parcelable list under "UserInfo". A null result
                // Intent skips the add.
                ArrayList<UserInfo> items = data.getParcelableArrayListExtra("UserInfo") ;
                addGroupUser(items);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs exitGroup, which also finishes the activity, and then dismisses and drops the
            // dialog.
            exitGroup();
            tipdialog.dismiss();
            tipdialog=null;
        }
    };
    private Button btn_pl;
    private String phoneNumber;
    private boolean isPermission =true;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_exit_grp) {
            // Leaving needs confirmation: the dialog's OK listener calls exitGroup.
            tipdialog.show();
        } else if (id == R.id.txt_image_left || id == R.id.img_back) {
            Util.finish(this);
        } else if (id == R.id.btn_pl) {
            // Only reachable while btn_pl is visible, which initView allows only for "GA"
            // accounts.
            Intent pl = new Intent(this, PlActivity.class);
            pl.putExtra("TYPE", "Group");
            pl.putExtra("id", ID);
            pl.putExtra("PF", PF);
            pl.putExtra("BZ", BZ);
            startActivity(pl);
        }
    }

    public void addGroupUser(List<UserInfo> items){
        // Joins the ids with commas: ids a, b and c give "a,b,c", and an empty list gives an empty
        // string.
        String addUser = "";
        for(int i =0;i<items.size();i++){
            if(i==0){
                addUser = items.get(i).getUserId();
            }else{
                addUser =addUser+','+items.get(i).getUserId();
            }
        }
        XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
        xfMessagePresenter.addGroupUsers(ID,addUser,new BaseView<String>() {
            @Override
            public void onSuccess(String t) {
                // On success the member list is reloaded from the server rather than patched
                // locally.
                getGroupUser();
                progressbar.setVisibility(View.GONE);
                Toast.makeText(ChatSettingActivity.this, "添加成员成功", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailed(String t) {
                progressbar.setVisibility(View.GONE);

            }
        });

    }

    public void getGroupUser(){

        XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
        xfMessagePresenter.getReadMembers(ID,new BaseView<List<UserInfo>>(){
            @Override
            public void onSuccess(List<UserInfo> items) {
                progressbar.setVisibility(View.GONE);
                // A null or empty reply leaves the current list, placeholders and count unchanged.
                // Otherwise the placeholders are appended after the members and subtracted from
                // the shown count: four members on a non-BA account give a list of size 6 and a
                // count of 4.
                if(items!=null&&items.size()>0){
                    lstUserinfo.clear();
                    lstUserinfo.addAll(items);
                    if(BaseApplication.getInstance().getUserInfo().getAccountType().equals("BA")){
                        lstUserinfo.add(null);
                        TextView txt_nuber = (TextView) findViewById(R.id.txt_nuber);
                        txt_nuber.setText(lstUserinfo.size()-1+"");
                    }else{
                        lstUserinfo.add(null);
                        lstUserinfo.add(null);
                        TextView txt_nuber = (TextView) findViewById(R.id.txt_nuber);
                        txt_nuber.setText(lstUserinfo.size()-2+"");
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(String t) {
                progressbar.setVisibility(View.GONE);
            }
        });
    }

    public void exitGroup(){
        // Drops the MQTT subscriptions for this group's chat topic, its live topic and the shared
        // live-done topic, then removes the current user from the group on the server.
        MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_GROUP + ID);
        MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_NEWLIVE + ID);
        MqttService.actionUnSubcribe(BaseApplication.getInstance(), Constants.TOPIC_FOR_LIVEDONE);
        XFMessagePresenter xfMessagePresenter = new XFMessagePresenter();
        xfMessagePresenter.deleteGroupUsers(ID,BaseApplication.getInstance().getUserInfo().getUserId());
        Intent exit = new Intent();
        // Broadcasts the exit action so other components listening for it can react, then closes
        // this screen.
        exit.setAction("com.mivelix.chat.exit");
        sendBroadcast(exit);
        Util.finish(ChatSettingActivity.this);
    }
}
