/*
 * Delivers one found device to the set of observers current at run time.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;

/**
 * Tells every observer of a device found by the scan.
 */
class DeviceFoundRunnable extends InterpttService.BleCallback.ObserverNotifier implements Runnable {

    private final BluetoothDevice device;

    DeviceFoundRunnable(InterpttService.BleCallback callback, BluetoothDevice device) {
        // ObserverNotifier is an inner class of BleCallback, so its constructor needs this
        // qualified super call naming the enclosing callback.
        callback.super();
        this.device = device;
    }

    @Override
    public void run() {
        for (BaseServiceObserver observer : observerValues()) {
            observer.onLeDeviceFound(device);
        }
    }
}
