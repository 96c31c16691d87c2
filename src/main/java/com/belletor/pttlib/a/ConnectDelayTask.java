/*
 * Delayed step of the GATT event handling that looks up the tracked link by address in the
 * manager's connection map before acting on it.
 */
package com.belletor.pttlib.a;

/**
 * Runs once a link is up: completes the CONNECT_GATT request, then queues service discovery.
 */
class ConnectDelayTask implements Runnable {

    private final GattEventHandler handler;
    private final String address;

    ConnectDelayTask(GattEventHandler handler, String address) {
        this.handler = handler;
        this.address = address;
    }

    @Override
    public void run() {
        GattConnection connection = handler.manager.connections.get(address);
        // The link may have dropped during the delay.
        if (connection == null) {
            return;
        }
        // Only reached with a live entry, so connection.gatt gives the device; discovery is queued
        // behind other requests, not run now.
        handler.manager.service.reconnectDevice(connection.gatt.getDevice());
        handler.manager.service.enqueueRequest(new BleCommand(BleCommand.CommandType.DISCOVER_SERVICE, address));
    }
}
