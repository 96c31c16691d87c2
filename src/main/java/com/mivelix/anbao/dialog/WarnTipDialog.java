/*
 * Dialog showing a message with cancel and OK buttons, which can swap the message for a text field
 * with a hint. The content is inflated in the constructor, so the setters and getters work before
 * show. Cancel closes the dialog. OK only calls the listener with which = 1 and leaves the dialog
 * open, so the listener must dismiss it itself. The dismiss override skips the close when the
 * dialog is not showing.
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivelix.anbao.R;

public class WarnTipDialog extends Dialog implements View.OnClickListener {
    private EditText edt_name;

    private TextView mHtvText;
    private TextView btn_cancel;
    private TextView btn_ok;
    private String mText;


    private DialogInterface.OnClickListener mOnClickListener;

    public WarnTipDialog(Context context, String text) {
        super(context);
        mText = text;
        // init runs from the constructor, so every view field is set as soon as the object exists.
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_warntip);
        mHtvText = (TextView) findViewById(R.id.dialog_generic_htv_message);
        mHtvText.setText(mText);
        edt_name = (EditText) findViewById(R.id.edtReason);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
    }

    public void setText(String text) {
        // A null text hides the message view but keeps the previous mText and the previous text in
        // the view.
        if (text == null) {
            mHtvText.setVisibility(View.GONE);
        } else {
            mText = text;
            mHtvText.setText(text);
        }
    }

    /**
     * Unlike setEdt_name, this passes the hint on even when it is null.
     */
    public void setEditTex(String hint) {
        mHtvText.setVisibility(View.GONE);
        edt_name.setVisibility(View.VISIBLE);
        edt_name.setHint(hint);
    }

    /**
     * Takes a CharSequence so styled text keeps its spans in the view, while mText stores only its
     * plain string.
     */
    public void setHtmlText(CharSequence html) {
        if (html == null) {
            mHtvText.setVisibility(View.GONE);
        } else {
            mText = html.toString();
            mHtvText.setText(html);
        }
    }

    public void setBtnOkLinstener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Swaps the message for the text field. A null hint leaves the layout's own hint in place.
     */
    public void setEdt_name(String hint) {
        mHtvText.setVisibility(View.GONE);
        edt_name.setVisibility(View.VISIBLE);
        if (hint != null) {
            edt_name.setHint(hint);
        }
    }

    public EditText getEdtName() {
        return edt_name;
    }

    /**
     * Returns what the user typed, or an empty string if the field is blank.
     */
    public String getEdt_name() {
        return edt_name.getText().toString();
    }

    @Override
    public void dismiss() {
        // Makes calls made before show, or after the dialog has already closed, do nothing.
        if (isShowing()) // 仅在正在显示时关闭
            super.dismiss();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_cancel) {
            if (isShowing()) // 仅在正在显示时关闭
                super.dismiss();
        } else if (viewId == R.id.btn_ok) {
            if (mOnClickListener != null) {
                // The dialog is passed as the DialogInterface with which = 1, and it stays open
                // after the call.
                mOnClickListener.onClick(this, 1);
            }
        }
    }
}
