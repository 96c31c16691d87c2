/*
 * Delayed reconnect that checks the manager's whole connection map, not just its own address; any
 * tracked link at all makes it do nothing.
 */
package com.belletor.pttlib.a;

/**
 * Connects again to a device whose link the local host terminated (status 22).
 */
class LinkLossRetryTask implements Runnable {

    private final GattEventHandler handler;
    private final String address;

    LinkLossRetryTask(GattEventHandler handler, String address) {
        this.handler = handler;
        this.address = address;
    }

    @Override
    public void run() {
        // Skipped when a link was made again meanwhile, so no newer link is replaced.
        if (handler.manager.connections.isEmpty()) {
            handler.manager.enqueueConnect(address);
        }
    }
}
