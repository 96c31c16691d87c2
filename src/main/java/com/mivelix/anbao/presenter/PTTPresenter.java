/*
 * Static helpers that start and stop push-to-talk transmit by writing a flag to a sysfs file
 * through a shell, then broadcasting a matching intent action.
 */
package com.mivelix.anbao.presenter;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class PTTPresenter {
    public static void pttTxStart(Context mContext) {
        try {
            // If exec throws IOException, the broadcast is skipped, since both steps share one
            // try.
            Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo 1 >> /sys/bus/i2c/drivers/es8316/i2s_mode"});
            Intent intent = new Intent("com.runbo.ptt.key.pttTxStart");
            mContext.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as pttTxStart but writes 0; the outer catch swallows any other exception, such as
     * one from a null context.
     */
    public static void pttTxRelease(Context mContext) {
        try {
            try {
                Runtime.getRuntime().exec(new String[]{"sh", "-c", "echo 0 >> /sys/bus/i2c/drivers/es8316/i2s_mode"});
                Intent intent = new Intent("com.runbo.ptt.key.pttTxRelease");
                mContext.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }
}
