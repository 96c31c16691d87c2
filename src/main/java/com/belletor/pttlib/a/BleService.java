/*
 * Thin wrapper over a discovered platform GATT service, giving its UUID and its characteristics as
 * BleCharacteristic wrappers.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps a discovered GATT service.
 */
public class BleService {

    private final BluetoothGattService service;

    public BleService(BluetoothGattService service) {
        this.service = service;
    }

    public UUID getUuid() {
        return service.getUuid();
    }

    /**
     * A new list on each call, wrapping the service's own characteristic instances.
     */
    public List<BleCharacteristic> getCharacteristics() {
        List<BleCharacteristic> list = new ArrayList<>();
        // Each call wraps afresh, so wrappers from two calls are different objects around the same
        // platform characteristics.
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            list.add(new BleCharacteristic(c));
        }
        return list;
    }
}
