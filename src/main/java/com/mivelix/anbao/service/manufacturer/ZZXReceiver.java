/*
 * Handles key broadcasts from body-worn camera devices. For the talk action, zzx_state 1 starts a
 * recording, 2 is only logged, and any other value ends the recording. A missing value reads as 0
 * and so also ends it. The record action only warns when no case is selected. The capture and mic
 * actions are registered but have no branch, so they do nothing.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.mivelix.anbao.data.SysInfo;

public class ZZXReceiver extends BaseReceiver {

    public static final String ACTION_TALK = "zzx_action_ppt";

    public static final String ACTION_CAPTURE = "zzx_action_capture";

    public static final String ACTION_RECORD = "zzx_action_record";

    public static final String ACTION_MIC = "zzx_action_mic";


    public ZZXReceiver(Context context) {
        registerReceiver(context);
    }

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TALK);
        filter.addAction(ACTION_CAPTURE);
        filter.addAction(ACTION_MIC);
        filter.addAction(ACTION_RECORD);
        filter.setPriority(40);
        context.registerReceiver(this, filter);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are read separately for each comparison, so state 2 is looked up twice before
        // being logged.
        if (ACTION_TALK.equals(intent.getAction())){
            if (intent.getExtras().getInt("zzx_state") == 1) {
                RecordOperationUtils.getOperation().receiverDown(intent.getAction());
                Log.e("zzx_state","1");
            } else if (intent.getExtras().getInt("zzx_state") == 2) {
                // State 2 changes nothing, so a recording already running keeps going.
                Log.e("zzx_state","2");
            } else {
                RecordOperationUtils.getOperation().receiverUp(context);
                Log.e("zzx_state","0");
            }
        } else if (ACTION_RECORD.equals(intent.getAction())){
            if (SysInfo.mainChatInfo==null){
                // When no case is selected, a long toast asks the user to pick one from the list;
                // nothing else happens.
                Toast.makeText(context, "请在列表中选择一个案件", Toast.LENGTH_LONG).show();
            }
        }
    }
}
