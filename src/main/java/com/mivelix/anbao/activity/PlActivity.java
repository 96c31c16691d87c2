/*
 * Lets the user rate an item on a star bar with an optional note, then sends both through
 * PfPresenter after a confirm dialog. The id, TYPE, PF and BZ intent extras are read first,
 * because initView uses PF and BZ to preset the bar and the note. The bar listener keeps pfNumber
 * and the score label in step, and a text watcher keeps the note's character count up to date. On
 * success a toast is shown and the screen closes; a failed request leaves the screen open.
 */
package com.mivelix.anbao.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.presenter.PfPresenter;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 *  评分
 */
public class PlActivity extends BaseActivity {
    private TextView titleName;
    /**
     * Preset score from the intent; null, empty and the text "null" are all treated as absent.
     */
    private String PF;
    /**
     * Preset note from the intent, with the same absent cases as PF.
     */
    private String BZ;
    private String id;
    private String type;
    /**
     * The rating sent: the preset one until the user moves the bar.
     */
    private float pfNumber;
    private RatingBar number;
    private EditText rejectEdit;
    private TextView rejectTxtNumber;
    private Button rejectSubmitBtn;
    private TextView text_Number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl);

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏的颜色(true:深色)
        StatusBarUtil.setStatusBarDarkTheme(this, true);


        // Must run before initView, which reads PF and BZ.
        initData();

        initTitle();

        initView();
    }

    /**
     * 初始化参数
     */
    private void initData() {
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("TYPE");
        PF = getIntent().getStringExtra("PF");
        BZ = getIntent().getStringExtra("BZ");
    }
    /**
     * 初始化title
     */
    private void initTitle() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);

        titleName.setOnClickListener(view -> finish());
        titleName.setText("评分");
    }
    /**
     * 初始化view
     */
    private void initView() {
        number = findViewById(R.id.pl_number);
        rejectEdit = findViewById(R.id.rejectEdit);
        rejectTxtNumber = findViewById(R.id.rejectTxtNumber);
        rejectSubmitBtn = findViewById(R.id.rejectSubmitBtn);
        text_Number = findViewById(R.id.text_Number);
        if (PF != null && !PF.isEmpty() && !PF.equals("null")) {
            number.setRating(Float.parseFloat(PF));
            // pfNumber is read back from the bar rather than from the parsed text, so it holds the
            // value the bar accepted, while the label shows PF as given.
            pfNumber = number.getRating();
            text_Number.setText(PF + "分");
        }
        if (BZ != null && !BZ.isEmpty() && !BZ.equals("null")) {
            rejectEdit.setText(BZ);
            // The cursor goes to the end of the preset note. The counter is set here by hand
            // because the text watcher is only added later and does not fire for this text.
            rejectEdit.setSelection(rejectEdit.getText().length());
            rejectTxtNumber.setText(rejectEdit.getText().length() + "");
        }
        number.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // rating is a float, so a rating of 4 shows as "4.0分".
            pfNumber = rating;
            text_Number.setText(pfNumber + "分");
        });

        rejectEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Counts characters in the whole note after each edit, so deletions and pastes are
                // both reflected.
                rejectTxtNumber.setText(editable.toString().length() + "");
            }
        });
        rejectSubmitBtn.setOnClickListener(view -> {
            savePf();
        });
    }


    /**
     * 评分确认
     */
    private void savePf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("提示");
        builder.setMessage("是否评分");

        // Only the positive button saves; the negative button just closes the dialog.
        builder.setPositiveButton("确定", (dialogInterface, i) -> saveCasePf());
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 保存评分
     *
     */
    private void saveCasePf() {
        final Map<String, Object> dataMap = new HashMap<>();
        // ChatGroupId is sent only when TYPE is "Group"; for any other type the map carries no id.
        if (type.equals("Group")) {
            dataMap.put("ChatGroupId", id);
        }
        // Stays 0 when there was no preset score and the bar was never moved.
        dataMap.put("PF", pfNumber);
        // An empty note is left out of the map rather than sent as an empty string.
        if(!rejectEdit.getText().toString().isEmpty() ){
            dataMap.put("BZ", rejectEdit.getText().toString());
        }

        PfPresenter pfPresenter = new PfPresenter();
        pfPresenter.pfCase(dataMap, new BaseView() {
            @Override
            public void onSuccess(Object data) {
                Toast.makeText(PlActivity.this, "评分成功", Toast.LENGTH_SHORT).show();
                Util.finish(PlActivity.this);
            }

            @Override
            public void onFailed(String msg) {
            }
        });
    }
}
