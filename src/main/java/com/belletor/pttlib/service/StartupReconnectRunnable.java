/*
 * Unlike the rescan runnables it does not check connectedDevice, so it starts a scan even when a
 * hand mic is connected.
 */
package com.belletor.pttlib.service;

/**
 * Starts a scan after service start; the remembered hand mic is connected when the scan sees it.
 */
class StartupReconnectRunnable implements Runnable {

    private final InterpttService service;

    StartupReconnectRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.scanLeDevice(true);
    }
}
