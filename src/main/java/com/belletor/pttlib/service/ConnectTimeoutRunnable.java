/*
 * Connect watchdog that reads handmicState at run time instead of being cancelled, and tears down
 * both the target and its link.
 */
package com.belletor.pttlib.service;

/**
 * Gives up a connect that has not reached the connected state after its period. It is never
 * cancelled, so it acts only while the target is still connecting.
 */
class ConnectTimeoutRunnable implements Runnable {

    private final InterpttService service;

    ConnectTimeoutRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.handmicState != InterpttService.HandmicState.HANDMIC_CONNECTING || service.targetDevice == null) {
            return;
        }
        // Taken before disconnectTargetDevice, so the address is still at hand for
        // disconnectDevice afterwards.
        String address = service.targetDevice.getAddress();
        // Not a manual disconnect, so the remembered hand mic is scanned for again.
        service.disconnectTargetDevice(false);
        service.disconnectDevice(address);
    }
}
