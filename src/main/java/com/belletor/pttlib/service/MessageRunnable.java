package com.belletor.pttlib.service;

/**
 * Hands a user message to every observer.
 */
class MessageRunnable extends InterpttService.BleCallback.ObserverNotifier implements Runnable {

    private final String message;

    MessageRunnable(InterpttService.BleCallback callback, String message) {
        callback.super();
        this.message = message;
    }

    @Override
    public void run() {
        for (BaseServiceObserver observer : observerValues()) {
            observer.onMessage(message);
        }
    }
}
