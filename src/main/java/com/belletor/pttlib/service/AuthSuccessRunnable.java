/*
 * Queues one READ_INFO request for the target's address; unlike ConnectRunnable it has no null
 * checks, so targetDevice must still be set when it runs.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.a.BleCommand;

/**
 * Reads the device information of a hand mic that passed authentication.
 */
class AuthSuccessRunnable implements Runnable {

    private final InterpttService service;

    AuthSuccessRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.enqueueRequest(new BleCommand(BleCommand.CommandType.READ_INFO, service.targetDevice.getAddress()));
    }
}
