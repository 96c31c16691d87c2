/*
 * Adapter from the platform's legacy LE scan callback to the service: the device, signal strength
 * and raw advertising record are forwarded unchanged.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Passes each LE scan result on to the service.
 */
class LeScanListener implements BluetoothAdapter.LeScanCallback {

    private final BleManager manager;

    LeScanListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        manager.service.onLeScan(device, rssi, scanRecord, 0);
    }
}
