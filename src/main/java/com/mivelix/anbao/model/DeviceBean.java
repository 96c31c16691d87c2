/*
 * Pairs a Bluetooth device, fixed for the object's life, with a hand mic state that can change
 * through setState.
 */
package com.mivelix.anbao.model;

import android.bluetooth.BluetoothDevice;

import com.belletor.pttlib.service.InterpttService;

/**
 * A hand mic shown in the device list, with its last known state.
 */
public class DeviceBean {

    /**
     * Final, so a different device needs a new DeviceBean.
     */
    private final BluetoothDevice device;
    private InterpttService.HandmicState state;

    public DeviceBean(BluetoothDevice device, InterpttService.HandmicState state) {
        this.device = device;
        this.state = state;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public InterpttService.HandmicState getState() {
        return state;
    }

    public void setState(InterpttService.HandmicState state) {
        this.state = state;
    }
}
