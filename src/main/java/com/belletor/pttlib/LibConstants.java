/*
 * UUIDs the library matches against a connected hand mic's GATT table: one custom service with key
 * and auth characteristics, and the standard Device Information Service with six text fields.
 */
package com.belletor.pttlib;

import java.util.UUID;

/**
 * GATT UUIDs of the hand microphone.
 */
public class LibConstants {

    /*
     * The key service, key and auth characteristic UUIDs are this library's own: only a mic that
     * offers them is recognised.
     */
    public static final UUID HANDMIC_KEY_SERVICE_UUID = UUID.fromString("55e00001-d705-45d1-8284-a521d7295e3c");
    /**
     * Shares the custom base with the service UUID; only the first group differs, 0002 here and
     * 0003 for auth.
     */
    public static final UUID HANDMIC_KEY_CHAR_UUID = UUID.fromString("55e00002-d705-45d1-8284-a521d7295e3c");
    public static final UUID HANDMIC_AUTH_UUID = UUID.fromString("55e00003-d705-45d1-8284-a521d7295e3c");

    // Bluetooth SIG Device Information Service (0x180A) and its string characteristics.
    public static final UUID HANDMIC_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Standard SIG characteristics in order: 2A24 Model Number, 2A25 Serial Number, 2A26 Firmware
     * Revision, 2A27 Hardware Revision, 2A28 Software Revision, 2A29 Manufacturer Name String.
     */
    public static final UUID HANDMIC_MODEL_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID HANDMIC_SERIAL_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HANDMIC_FIRMWARE_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HANDMIC_HARDWARE_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID HANDMIC_SOFTWARE_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID HANDMIC_MANUFACTURER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
}
