/*
 * Passes the third-party push-to-talk broadcast to RecordOperationUtils. The "fromPttDown" extra
 * tells a press from a release. A broadcast without that extra counts as a release and ends the
 * current recording.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShugouReceiver extends BaseReceiver {
    public static final String RUNBO_SHUGUO_S1 = "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION";

    public ShugouReceiver(Context context) {
        registerReceiver(context);
    }

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RUNBO_SHUGUO_S1);
        filter.setPriority(40);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean fromPttDown = intent.getBooleanExtra("fromPttDown", false);
        if (fromPttDown){
            RecordOperationUtils.getOperation().receiverDown(action);
        } else {
            RecordOperationUtils.getOperation().receiverUp(context);
        }
    }
}
