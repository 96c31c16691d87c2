/*
 * Reaches the service through MonitorRunnable; requestBusy is cleared before processNextRequest so
 * the next request finds the queue free.
 */
package com.belletor.pttlib.service;

/**
 * Frees the request queue after the watchdog saw a request time out, and runs the next request.
 */
class TimeoutHandlerRunnable implements Runnable {

    private final MonitorRunnable monitor;

    TimeoutHandlerRunnable(MonitorRunnable monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.service.requestBusy = false;
        monitor.service.processNextRequest();
    }
}
