/*
 * Per-address link record held in the manager's connections map; gatt is fixed, while state is
 * updated in place.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothGatt;

/**
 * A tracked GATT link. state: 0 reset or disconnected, 1 connecting, 2 connected.
 */
class GattConnection {

    final BluetoothGatt gatt;
    int state;

    GattConnection(BluetoothGatt gatt, int state) {
        this.gatt = gatt;
        this.state = state;
    }
}
