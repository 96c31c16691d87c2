/*
 * Queue-side view of a BLE controller: scan control, link teardown, service listing, and methods
 * that queue connect, read and write requests instead of running them.
 */
package com.belletor.pttlib.a;

import java.util.List;

/**
 * Scanning, connection and queued GATT requests of a BLE controller, as the service uses them.
 */
public interface BleConnection {

    void startScan();

    void stopScan();

    /**
     * Queues a CONNECT_GATT request for the address.
     */
    boolean enqueueConnect(String address);

    boolean discoverServices(String address);

    void disconnect(String address);

    List<BleService> getServices(String address);

    /**
     * Queues a READ_CHARACTERISTIC request.
     */
    boolean enqueueRead(String address, BleCharacteristic characteristic);

    /**
     * Queues a WRITE_CHARACTERISTIC request. The value written is the one set on the
     * characteristic.
     */
    boolean enqueueWrite(String address, BleCharacteristic characteristic, String value);

    /**
     * These defaults are other names for the enqueue methods and return whatever enqueueRead or
     * enqueueWrite returns, so the request is still only queued.
     */
    default boolean fetchCharacteristic(String address, BleCharacteristic characteristic) {
        return enqueueRead(address, characteristic);
    }

    default boolean write(String address, BleCharacteristic characteristic, String value) {
        return enqueueWrite(address, characteristic, value);
    }
}
