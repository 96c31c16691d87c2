/*
 * A dialog at the bottom of the screen that offers three navigation choices and a cancel button.
 * Each choice calls the matching NavInterface method, if one was set through setDialogInterface,
 * and then dismisses the dialog. Cancel only dismisses. The interface is read when a button is
 * clicked, so it can be set before or after the dialog is shown.
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivelix.anbao.R;

public class NavDialog extends Dialog{
    /**
     * This can stay null; each choice handler checks it before calling, so with no listener a
     * click only closes the dialog.
     */
    private NavInterface navInterface;
    public void setDialogInterface(NavInterface navInterface) {
        this.navInterface = navInterface;
    }
    public interface NavInterface{
        void baiduNav();
        void gaodeNav();
        void tencentNav();

    }
    public NavDialog(Context context) {
        super(context);
    }

    public NavDialog(Context context, int themeResId) {
        super(context, themeResId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_map_navagation);
        findViewById(R.id.baidu_btn).setOnClickListener((v)->{
            if(navInterface!=null) {
                navInterface.baiduNav();
            }
            // The dismiss runs outside the null check, so the dialog closes whether or not a
            // listener is set.
            NavDialog.this.dismiss();
        });
        findViewById(R.id.gaode_btn).setOnClickListener((v)->{
            if(navInterface!=null) {
                navInterface.gaodeNav();
            }
            NavDialog.this.dismiss();
        });
        findViewById(R.id.tencent_btn).setOnClickListener((v)->{
            if(navInterface!=null) {
                navInterface.tencentNav();
            }
            NavDialog.this.dismiss();
        });
        findViewById(R.id.cancel_btn2).setOnClickListener((v)->{
            NavDialog.this.dismiss();
        });
        // Show at the bottom, spanning the full screen width
        getWindow().setGravity(Gravity.BOTTOM);
        // getDefaultDisplay and Display.getWidth are deprecated, which is why the warning is
        // suppressed.
        @SuppressWarnings("deprecation")
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = display.getWidth();
        // The edited attributes must be written back with setAttributes for the new width to reach
        // the window.
        getWindow().setAttributes(layoutParams);
    }
}
