/*
 * Passes hand-microphone broadcasts to RecordOperationUtils. State 1 starts a recording; any other
 * state, including a missing extra read as -1, ends it. There is no press tracking, so every
 * broadcast is forwarded as it arrives.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShouMaiReceiver extends BaseReceiver {

    public static final String RUNBO_SHOUMAI = "com.system.gpioacc";

    public ShouMaiReceiver(Context context) {
        registerReceiver(context);
    }

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RUNBO_SHOUMAI);
        filter.setPriority(40);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 手麦事件广播接受
        if (action.equals(RUNBO_SHOUMAI)) {
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {
                RecordOperationUtils.getOperation().receiverDown(action);

            } else {
                RecordOperationUtils.getOperation().receiverUp(context);
            }
        }
    }
}
