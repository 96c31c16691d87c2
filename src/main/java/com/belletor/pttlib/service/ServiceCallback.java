/*
 * Four kinds of event, each matching a notifier runnable's arguments: found device, state change,
 * user message, and scan start or stop.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;

/**
 * Events the service reports to its observers.
 */
interface ServiceCallback {

    void notifyDeviceFound(BluetoothDevice device);

    void notifyStateChanged(BluetoothDevice device, InterpttService.HandmicState state);

    void notifyMessage(String msg);

    void notifyScanning(boolean scanning);
}
