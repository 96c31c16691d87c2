/*
 * Builds a plain Dialog around an inflated spinner layout. The static helpers keep no state, so
 * the caller holds on to the Dialog between show and close.
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivelix.anbao.R;

/**
 * Spinner with a short message for a request in progress. createLoadingDialog does not show the
 * dialog; the caller calls show() and later closeDialog. Back closes it, a touch outside does not.
 */
public class LoadingDialog {

    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView text = view.findViewById(R.id.loadingdialog_htv_text);
        text.setText(msg);
        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Dismisses the dialog if it is showing; null is allowed.
     */
    public static void closeDialog(Dialog dialog) {
        // isShowing makes this a no-op for a dialog that was never shown or is already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
