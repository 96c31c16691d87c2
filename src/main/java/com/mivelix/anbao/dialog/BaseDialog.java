/*
 * Builds every view once in the constructor and keeps references to them, so the setters only
 * change text, visibility and listeners. Both buttons route clicks through onButton, which reads
 * the listener stored at click time, so a setButton call after show() takes effect on the next
 * click.
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivelix.anbao.R;

/**
 * Prompt with a title, a line under it, a message and up to two buttons. Views are built in the
 * constructor, so every setter works before show(). A button appears once it is set; a click
 * calls its listener (which = BUTTON_POSITIVE for button 1, BUTTON_NEGATIVE for button 2), or
 * dismisses when the listener is null.
 */
public class BaseDialog extends Dialog {

    private final View mTitleLayout;
    private final TextView mTitle;
    private final View mTitleLine;
    private final View mContentLayout;
    private final TextView mMessage;
    private final Button mButton1;
    private final Button mButton2;
    private OnClickListener mOnClickListener1;
    private OnClickListener mOnClickListener2;

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialog);
        // Must come before setContentView, because the platform rejects window features once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_generic);
        mTitleLayout = findViewById(R.id.dialog_generic_layout_title);
        mTitle = findViewById(R.id.dialog_generic_htv_title);
        mTitleLine = findViewById(R.id.dialog_generic_view_titleline);
        mContentLayout = findViewById(R.id.dialog_generic_layout_content);
        mMessage = findViewById(R.id.dialog_generic_htv_message);
        mButton1 = findViewById(R.id.dialog_generic_btn_button1);
        mButton2 = findViewById(R.id.dialog_generic_btn_button2);
        // The listener fields are read on each click, not captured here, so they can be set or
        // replaced later.
        mButton1.setOnClickListener(v -> onButton(mOnClickListener1, DialogInterface.BUTTON_POSITIVE));
        mButton2.setOnClickListener(v -> onButton(mOnClickListener2, DialogInterface.BUTTON_NEGATIVE));
    }

    private void onButton(OnClickListener listener, int which) {
        if (listener != null) {
            // The dialog stays open; the listener decides whether to dismiss it.
            listener.onClick(this, which);
        } else {
            dismiss();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        // Null hides the whole title area; an empty string keeps it visible but blank.
        mTitleLayout.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleLineVisibility(int visibility) {
        mTitleLine.setVisibility(visibility);
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        // Null hides the message area in the same way.
        mContentLayout.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    public void setButton1(CharSequence text, OnClickListener listener) {
        mButton1.setText(text);
        // Setting a button shows it; nothing in this class hides it again.
        mButton1.setVisibility(View.VISIBLE);
        // A null listener makes this button simply close the dialog.
        mOnClickListener1 = listener;
    }

    public void setButton2(CharSequence text, OnClickListener listener) {
        mButton2.setText(text);
        mButton2.setVisibility(View.VISIBLE);
        mOnClickListener2 = listener;
    }

    public void setButton1Background(int resId) {
        mButton1.setBackgroundResource(resId);
    }

    public void setButton2Background(int resId) {
        mButton2.setBackgroundResource(resId);
    }

    public void setButton2TextColor(int color) {
        mButton2.setTextColor(color);
    }
}
