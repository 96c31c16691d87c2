/*
 * Delivers one scan start or stop to the set of observers current at run time; the flag is fixed
 * when the runnable is built.
 */
package com.belletor.pttlib.service;

/**
 * Tells every observer that a scan started (true) or stopped (false).
 */
class ScanningChangedRunnable extends InterpttService.BleCallback.ObserverNotifier implements Runnable {

    private final boolean scanning;

    ScanningChangedRunnable(InterpttService.BleCallback callback, boolean scanning) {
        callback.super();
        this.scanning = scanning;
    }

    @Override
    public void run() {
        for (BaseServiceObserver observer : observerValues()) {
            observer.onLeDeviceScanStarted(scanning);
        }
    }
}
