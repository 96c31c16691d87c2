/*
 * Reads service.authCharacteristic through the queue via fetchCharacteristic and skips only when
 * bleController is null; targetDevice is not checked, so it must be set.
 */
package com.belletor.pttlib.service;

/**
 * Reads the hand mic's reply to the authentication key written before.
 */
class AuthWriteRunnable implements Runnable {

    private final InterpttService service;

    AuthWriteRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.bleController != null) {
            service.bleController.fetchCharacteristic(service.targetDevice.getAddress(), service.authCharacteristic);
        }
    }
}
