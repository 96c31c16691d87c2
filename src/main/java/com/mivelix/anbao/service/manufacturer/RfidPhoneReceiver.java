/*
 * Listens for function-key broadcasts on RFID handsets and turns presses and releases of key code
 * 133 into recording start and stop. isDown records whether a press was passed on. Repeated down
 * broadcasts therefore start only one recording, and a release with no forwarded press is ignored.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RfidPhoneReceiver extends BaseReceiver {

    public static final String ACTION_TALK1 = "android.rfid.FUN_KEY";
    public static final String ACTION_TALK2 = "android.intent.action.FUN_KEY";

    public boolean isDown = false;

    public RfidPhoneReceiver(Context context) {
        registerReceiver(context);
    }

    @Override
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TALK1);
        filter.addAction(ACTION_TALK2);
        filter.setPriority(40);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Senders use either "keyCode" or "keycode". A 0 from the first means it is absent, so the
        // second is tried.
        int keyCode = intent.getIntExtra("keyCode", 0);
        if (keyCode==0){
            keyCode = intent.getIntExtra("keycode", 0);
        }
        // A missing "keydown" extra counts as a release.
        boolean keyDown = intent.getBooleanExtra("keydown", false);
        if (keyDown){
            //判断是否为手麦按键
            if (keyCode == 133 && !isDown) {
                //触发按下监听事件
                RecordOperationUtils.getOperation().receiverDown(intent.getAction());
                // isDown is set even when receiverDown ignores the action. Only ACTION_TALK1 is
                // recognised there, so a press sent as ACTION_TALK2 starts no recording.
                isDown = true;
            }
        }  else {
            if (keyCode == 133 && isDown) {
                //触发抬起监听事件
                RecordOperationUtils.getOperation().receiverUp(context);
                isDown = false;
            }
        }
    }
}
