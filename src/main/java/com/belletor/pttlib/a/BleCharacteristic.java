/*
 * Thin wrapper over one discovered platform characteristic, exposing just its UUID, a string value
 * setter for writes, and the raw instance for GATT calls.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Wraps the characteristic instance that the GATT discovered. toGatt() hands back that same
 * instance, because the GATT calls only work on it.
 */
public class BleCharacteristic {

    private final BluetoothGattCharacteristic characteristic;

    public BleCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    /**
     * Sets the value to be written next, as the string's UTF-8 bytes.
     */
    @SuppressWarnings("deprecation")
    public void setValue(String value) {
        // Changes the shared platform instance, so the value is also seen through any other
        // wrapper around it.
        characteristic.setValue(value);
    }

    public BluetoothGattCharacteristic toGatt() {
        return characteristic;
    }
}
