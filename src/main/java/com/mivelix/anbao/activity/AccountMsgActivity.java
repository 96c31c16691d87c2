package com.mivelix.anbao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.ArrayList;

/**
 * Shows one contact's details taken from intent extras and offers a direct phone call, an audio or
 * video call through SysInfo.core, and a chat.
 */
public class AccountMsgActivity extends BaseActivity {

    private TextView msgName, msgPhone,titleName;
    private ImageView msgIcon;
    private TextView tv_title,tv_phone,tv_orgName;
    private String Name, PhoneNumber, OrgName, m_title,Icon,UserId;


    private boolean isPermission = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_msg);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // initView must run before initData, because initData writes into the views it looks up.
        // initTitle also has to come first, since initData sets titleName's text.
        initTitle();
        initView();
        initData();
    }

    private void initTitle() {
        TextView txt_title = findViewById(R.id.txt_title);
        txt_title.setVisibility(View.GONE);

        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(view -> {
            finish();
        });
    }



    private void initData() {
        Name = getIntent().getStringExtra("NAME");
        // Missing extras become "", but NAME is not defaulted, so Name can be null.
        PhoneNumber = getIntent().getStringExtra("PhoneNumber")==null?"":getIntent().getStringExtra("PhoneNumber");
        OrgName = getIntent().getStringExtra("OrgName")==null?"":getIntent().getStringExtra("OrgName");
        m_title = getIntent().getStringExtra("Title")==null?"":getIntent().getStringExtra("Title");
        Icon = getIntent().getStringExtra("Icon")==null?"":getIntent().getStringExtra("Icon");
        UserId = getIntent().getStringExtra("id")==null?"":getIntent().getStringExtra("id");

        msgName.setText(Name);
        msgPhone.setText(PhoneNumber);
        tv_orgName.setText(OrgName);
        tv_title.setText(m_title);
        titleName.setText(Name);
        tv_phone.setText(PhoneNumber);
        tv_phone.setOnClickListener(view -> {
            toPhone();
        });
        // The icon path is appended to the base URL. If loading fails, person_hean is shown
        // instead.
        Glide.with(this).load(HttpService.getHttpUrl(false) + Icon).error(R.mipmap.person_hean).into(msgIcon);
    }

    /**
     * A direct call is placed once CALL_PHONE is granted. Without it a toast is shown and the
     * missing permissions are requested.
     */
    private void toPhone(){
        //判断权限
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(Manifest.permission.READ_PHONE_NUMBERS);
        arrayList.add(Manifest.permission.READ_PHONE_STATE);
        arrayList.add(Manifest.permission.CALL_PHONE);
        //缺失权限集合
        ArrayList<String> arrayListPer = new ArrayList<String>();
        //检查权限
        for (String per : arrayList) {
            if (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                //没有改权限
                arrayListPer.add(per);
            }
        }
        if (arrayListPer.contains(Manifest.permission.CALL_PHONE)) {
            Toast.makeText(this, "无权限,请同意权限", Toast.LENGTH_SHORT).show();


            // The flag is cleared before asking, so the retry from onRequestPermissionsResult
            // after a denial only shows the toast. Without it, the permission dialog would be
            // requested in a loop.
            if (isPermission) {
                isPermission = false;
                // 103 must match the code checked in onRequestPermissionsResult.
                requestPermissions(arrayListPer.toArray(new String[arrayListPer.size()]), 103);
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            Uri data = Uri.parse("tel:" + PhoneNumber);
            intent.setData(data);
            startActivity(intent);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-runs toPhone once the dialog closes, so a grant goes straight to the call.
        if (requestCode==103){
            toPhone();
        }
    }

    private void initView() {
        msgName = findViewById(R.id.msgName);
        msgPhone = findViewById(R.id.msgPhone);
        tv_orgName = findViewById(R.id.tv_orgName);
        tv_title = findViewById(R.id.tv_title);
        msgIcon = findViewById(R.id.msgIcon);
        tv_phone = findViewById(R.id.tv_phone);





        findViewById(R.id.accountSendAudio).setOnClickListener(view -> {
            if (PhoneNumber==null||PhoneNumber.equals("")){
                Toast.makeText(this,"没有号码",Toast.LENGTH_SHORT).show();
            }else {
                SysInfo.core.outgoingAudio(PhoneNumber);
            }
        });
        findViewById(R.id.accountSendVideo).setOnClickListener(view -> {
            if (PhoneNumber == null || PhoneNumber.equals("")) {
                Toast.makeText(this, "没有号码", Toast.LENGTH_SHORT).show();
            } else {
                SysInfo.core.outgoingVideo(PhoneNumber);
            }
        });

        findViewById(R.id.accountSendMessage).setOnClickListener(view -> {
            Intent intent = new Intent(AccountMsgActivity.this, ChatActivity.class);
            // Uses the same "id" and "NAME" keys this activity reads.
            intent.putExtra("id", UserId);
            intent.putExtra("NAME", Name);
            intent.putExtra("TYPE", 2);
            intent.putExtra("PhoneNumber", PhoneNumber);
            startActivity(intent);
        });


    }
}
