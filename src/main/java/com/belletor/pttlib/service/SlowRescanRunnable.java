/*
 * Checks connectedDevice when it fires, not when it is posted, so if a hand mic connects during
 * the minute's wait no scan starts.
 */
package com.belletor.pttlib.service;

/**
 * A rescan one minute after a scan stopped, while many retries are left. Skipped once a hand mic
 * is connected.
 */
class SlowRescanRunnable implements Runnable {

    private final InterpttService service;

    SlowRescanRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connectedDevice == null) {
            service.scanLeDevice(true);
        }
    }
}
