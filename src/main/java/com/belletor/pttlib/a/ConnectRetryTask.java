/*
 * Delayed retry that queues a fresh connect for its stored address; unlike LinkLossRetryTask, it
 * does not check for existing links first.
 */
package com.belletor.pttlib.a;

/**
 * Connects again to a device whose link was reset before its connected callback arrived.
 */
class ConnectRetryTask implements Runnable {

    private final GattEventHandler handler;
    private final String address;

    ConnectRetryTask(GattEventHandler handler, String address) {
        this.handler = handler;
        this.address = address;
    }

    @Override
    public void run() {
        handler.manager.enqueueConnect(address);
    }
}
