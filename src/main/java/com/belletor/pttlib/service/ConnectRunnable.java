/*
 * Deferred connect: reads bleController and targetDevice at run time and does nothing if either
 * was cleared after it was posted.
 */
package com.belletor.pttlib.service;

/**
 * Queues the GATT connect to the target device.
 */
class ConnectRunnable implements Runnable {

    private final InterpttService service;

    ConnectRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.bleController != null && service.targetDevice != null) {
            service.bleController.enqueueConnect(service.targetDevice.getAddress());
        }
    }
}
