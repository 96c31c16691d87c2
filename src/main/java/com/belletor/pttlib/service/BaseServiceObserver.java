/*
 * Abstract contract that apps extend to receive scan, discovery, hand-mic state and button events;
 * all four methods must be implemented.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

/**
 * Receives InterpttService events on the main thread. Register it with
 * InterpttService.registerObserver().
 */
public abstract class BaseServiceObserver {

    /**
     * true when a scan begins and false when it ends, as sent by ScanningChangedRunnable.
     */
    public abstract void onLeDeviceScanStarted(boolean started);

    public abstract void onLeDeviceFound(BluetoothDevice device);

    public abstract void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state);

    /**
     * true on a press of the hand mic's button, false on its release.
     */
    public abstract void onBleButtonDown(boolean isDown) throws RemoteException;
}
