/*
 * Launches AlarmMsgActivity only when the SysInfo.bSPTC flag is set and the keyguard is
 * restricting input; otherwise it does nothing.
 */
package com.mivelix.anbao.controller;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.mivelix.anbao.activity.AlarmMsgActivity;
import com.mivelix.anbao.data.SysInfo;

public class LockWindowController {
    public static void openLockWindow(Context context){
        if(SysInfo.bSPTC){
            KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean locked = km.inKeyguardRestrictedInputMode();
            if(locked){
                Intent intent_lock = new Intent(context, AlarmMsgActivity.class);
                // NEW_TASK is required because the given context need not be an activity, for
                // example when this is called from a service or a receiver.
                intent_lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent_lock);
            }
        }
        return;
    }
}
