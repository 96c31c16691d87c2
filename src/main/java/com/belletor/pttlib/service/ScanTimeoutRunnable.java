/*
 * Calls scanLeDevice(false) with no check, so a scan that already stopped another way still gets a
 * stop call.
 */
package com.belletor.pttlib.service;

/**
 * Ends a scan when its period is over; stopping schedules the next rescan.
 */
class ScanTimeoutRunnable implements Runnable {

    private final InterpttService service;

    ScanTimeoutRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.scanLeDevice(false);
    }
}
