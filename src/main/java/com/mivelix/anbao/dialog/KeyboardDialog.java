/*
 * A dial-pad popup that slides in at the bottom of the screen. Digit keys append to the number
 * shown in sipAddress, the erase key removes its last character, and the two call keys pass the
 * entered number to SysInfo.core for an outgoing audio or video call. The constructor configures
 * the popup and builds its content through initView. All keys share the single onClick dispatcher,
 * which maps view ids to actions. On dismiss, the host window's alpha is set back to 1 through
 * Util.setWindowAlpha, so the context must be an Activity or the cast in that listener fails.
 */
package com.mivelix.anbao.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelix.anbao.R;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.utils.Util;

public class KeyboardDialog extends PopupWindow implements View.OnClickListener {

    private Context context;
    private TextView sipAddress;

    public KeyboardDialog(Context context) {
        this.context = context;
        // Outside touch and focus, together with the non-null background set below, let a tap
        // outside the popup close it.
        this.setOutsideTouchable(true);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setAnimationStyle(R.style.bottom_enter_anim);

        this.setOnDismissListener(()->{
                Util.setWindowAlpha((Activity) context, 1f);
        });

        initView();
    }

    private void initView() {
        // The layout is inflated with a null parent, so the width and height set on the popup
        // above decide its size, not the XML root's layout parameters.
        View mView = LayoutInflater.from(context).inflate(R.layout.dialog_keyboar, null);
        sipAddress = mView.findViewById(R.id.sipAddress);
        mView.findViewById(R.id.sipDigit00).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit1).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit2).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit3).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit4).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit5).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit6).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit7).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit8).setOnClickListener(this);
        mView.findViewById(R.id.sipDigit9).setOnClickListener(this);
        mView.findViewById(R.id.sipDigitStar).setOnClickListener(this);
        mView.findViewById(R.id.sipErase).setOnClickListener(this);
        mView.findViewById(R.id.sipSendAudio).setOnClickListener(this);
        mView.findViewById(R.id.sipSendVideo).setOnClickListener(this);
        mView.findViewById(R.id.sipSendMessage).setOnClickListener(this);
        setContentView(mView);
        this.update();
    }

    @Override
    public void onClick(View v) {
        // Every key shares this listener. An id not listed here falls through every branch and
        // does nothing.
        int id = v.getId();
        if (id == R.id.sipDigit00) {
            setSipMunber("0");
        } else if (id == R.id.sipDigit1) {
            setSipMunber("1");
        } else if (id == R.id.sipDigit2) {
            setSipMunber("2");
        } else if (id == R.id.sipDigit3) {
            setSipMunber("3");
        } else if (id == R.id.sipDigit4) {
            setSipMunber("4");
        } else if (id == R.id.sipDigit5) {
            setSipMunber("5");
        } else if (id == R.id.sipDigit6) {
            setSipMunber("6");
        } else if (id == R.id.sipDigit7) {
            setSipMunber("7");
        } else if (id == R.id.sipDigit8) {
            setSipMunber("8");
        } else if (id == R.id.sipDigit9) {
            setSipMunber("9");
        } else if (id == R.id.sipErase) {
            // The erase key passes the sentinel "-1", which setSipMunber treats as delete rather
            // than append.
            setSipMunber("-1");
        } else if (id == R.id.sipDigitStar) {
            // The star key closes the keypad instead of adding a character.
            dismiss();
        } else if (id == R.id.sipSendAudio) {
            sendAudioPhone();
        } else if (id == R.id.sipSendVideo) {
            sendVideoPhone();
        } else if (id == R.id.sipSendMessage) {
            sendMessage();
        }
    }

    private void sendAudioPhone() {
        // An empty field shows a toast instead of placing a call. Any other text is sent exactly
        // as typed.
        if (!sipAddress.getText().toString().equals("")) {
            SysInfo.core.outgoingAudio(sipAddress.getText().toString());
        } else {
            Toast.makeText(context, "号码为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendVideoPhone() {
        // This check matches the audio path, so an empty number never reaches outgoingVideo.
        if (!sipAddress.getText().toString().equals("")) {
            SysInfo.core.outgoingVideo(sipAddress.getText().toString());
        } else {
            Toast.makeText(context, "号码为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessage() {
    }

    // "-1" removes the last digit, anything else is appended
    private void setSipMunber(String key) {
        // The length check makes erasing an empty field do nothing, so substring never gets an end
        // index of -1. For example, "12" becomes "1", then "", and then stays "".
        if (key.equals("-1")) {
            if (sipAddress.getText().toString().length() > 0) {
                sipAddress.setText(sipAddress.getText().toString().substring(0, sipAddress.getText().toString().length() - 1));
            }
        } else {
            // The new text is built from the current text plus the key, so "12" followed by "3"
            // shows "123".
            sipAddress.setText(sipAddress.getText().toString() + key);
        }
    }
}
