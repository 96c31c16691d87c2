/*
 * Creates one device-specific push-to-talk broadcast receiver based on the device model and keeps
 * it in a shared static field so the app can unregister it later. Each subclass registers itself
 * from its constructor, so constructing it is enough to start receiving.
 */
package com.mivelix.anbao.service.manufacturer;

import android.content.BroadcastReceiver;
import android.content.Context;

public abstract class BaseReceiver extends BroadcastReceiver {

    public static BaseReceiver baseReceiver;

    /**
     * Each call builds and registers a new receiver and overwrites the field. On a model mapped to
     * RESTS no case matches, and the field keeps whatever it held before, which may be null.
     */
    public static void setReceiver(Context context) {
        switch (ManufacturerType.getModel()) {
            case EBANG:
                baseReceiver = new EbangReceiver(context);
                break;
            case SHUGUOS1:
                baseReceiver = new ShugouReceiver(context);
                break;
            case DSJ:
                baseReceiver = new ZZXReceiver(context);
                break;
            case RFIDPHONE:
                baseReceiver = new RfidPhoneReceiver(context);
                break;
            case SHOUMAI:
                baseReceiver = new ShouMaiReceiver(context);
                break;
        }
    }

    /**
     * The field is not cleared after unregistering, so it still points at the old receiver.
     */
    public static void delReceiver(Context context) {
        if (baseReceiver!=null){
            context.unregisterReceiver(baseReceiver);
        }
    }

    /**
     * Implementations build an IntentFilter of their actions and register this instance with the
     * given context.
     */
    public abstract void registerReceiver(Context context);
}
