/*
 * Runs as a posted Runnable, so the Toast is built on the thread that runs it, which needs a
 * Looper; context() comes from ObserverNotifier.
 */
package com.belletor.pttlib.service;

import android.widget.Toast;

/**
 * Shows a message of the service to the user, such as a request to turn Bluetooth on.
 */
class MessageRunnable extends InterpttService.BleCallback.ObserverNotifier implements Runnable {

    private final String message;

    MessageRunnable(InterpttService.BleCallback callback, String message) {
        callback.super();
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context(), message, Toast.LENGTH_SHORT).show();
    }
}
