/*
 * Same body as SlowRescanRunnable; only the delay it is posted with differs, and both check
 * connectedDevice when they fire.
 */
package com.belletor.pttlib.service;

/**
 * A rescan 10 s after a scan stopped, for the last retries. Skipped once a hand mic is connected.
 */
class QuickRescanRunnable implements Runnable {

    private final InterpttService service;

    QuickRescanRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connectedDevice == null) {
            service.scanLeDevice(true);
        }
    }
}
