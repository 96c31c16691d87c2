/*
 * Immutable record of one queued GATT request: a type, the device address, and, for characteristic
 * requests, the target characteristic and an optional value.
 */
package com.belletor.pttlib.a;

/**
 * One GATT request in the service's queue.
 */
public class BleCommand {

    public enum CommandType {
        CONNECT_GATT,
        DISCOVER_SERVICE,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        CHARACTERISTIC_NOTIFICATION,
        CHARACTERISTIC_INDICATION,
        CHARACTERISTIC_STOP_NOTIFICATION,
        NOTIFICATION_KEY,
        NOTIFICATION_RX,
        READ_INFO,
        REQUEST_MTU
    }

    /**
     * Broadcast by ordinal as the REASON of a failed request.
     */
    public enum ResultCode {
        /**
         * The ordinals are the broadcast values, RESULT_FAILED 0 and TIMEOUT 1, so reordering or
         * inserting constants changes what receivers see.
         */
        RESULT_FAILED,
        TIMEOUT
    }

    public final CommandType type;
    public final String address;
    public final BleCharacteristic characteristic;
    public final String value;

    /**
     * Address-only requests such as CONNECT_GATT or DISCOVER_SERVICE leave characteristic and
     * value null.
     */
    public BleCommand(CommandType type, String address) {
        this(type, address, null, null);
    }

    public BleCommand(CommandType type, String address, BleCharacteristic characteristic) {
        this(type, address, characteristic, null);
    }

    public BleCommand(CommandType type, String address, BleCharacteristic characteristic, String value) {
        this.type = type;
        this.address = address;
        this.characteristic = characteristic;
        this.value = value;
    }
}
