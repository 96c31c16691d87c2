/*
 * Execution-side view of the controller: connect, read, write and notification setup each act on
 * one address and return a boolean result.
 */
package com.belletor.pttlib.a;

/**
 * Direct GATT operations, run by the service when a queued request comes up.
 */
public interface BleGattAccess {

    boolean connect(String address);

    boolean readCharacteristic(String address, BleCharacteristic characteristic);

    boolean writeCharacteristic(String address, BleCharacteristic characteristic);

    /**
     * Turns notifications on or off as the service's current request says, by writing the
     * client configuration descriptor.
     */
    boolean enableNotification(String address, BleCharacteristic characteristic);

    /**
     * Another name for enableNotification; whether notifications go on or off is still decided by
     * the service's current request, not here.
     */
    default boolean setNotification(String address, BleCharacteristic characteristic) {
        return enableNotification(address, characteristic);
    }
}
