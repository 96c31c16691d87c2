/*
 * Delivers one change of target state to the set of observers current at run time.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;

/**
 * Tells every observer of a new state of the target hand mic.
 */
class StateChangedRunnable extends InterpttService.BleCallback.ObserverNotifier implements Runnable {

    /**
     * Device and state are fixed at construction, so observers get the state as of posting even if
     * a newer one has followed.
     */
    private final BluetoothDevice device;
    private final InterpttService.HandmicState state;

    StateChangedRunnable(InterpttService.BleCallback callback, BluetoothDevice device, InterpttService.HandmicState state) {
        callback.super();
        this.device = device;
        this.state = state;
    }

    @Override
    public void run() {
        for (BaseServiceObserver observer : observerValues()) {
            observer.onTargetHandmicStateChanged(device, state);
        }
    }
}
