/*
 * Watchdog loop for the service's request in flight, run on its own thread. It ticks every 100 ms,
 * and once more than 100 ticks pass with a request set, it broadcasts a TIMEOUT failure and an
 * abnormal status, starts TimeoutHandlerRunnable on a new thread and ends. It stops early when
 * stopMonitor clears monitorRunning.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import com.belletor.pttlib.a.BleCommand;

class MonitorRunnable implements Runnable {
    final InterpttService service;

    MonitorRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("blelib", "monitoring thread start");

        service.timeoutCount = 0;
        try {
            while (service.monitorRunning) {
                Thread.sleep(100);
                service.timeoutCount++;
                // The first 100 ticks are grace; the 101st tick, about 10.1 seconds after the
                // reset, fires the timeout.
                if (service.timeoutCount <= 100 || service.currentRequest == null) {
                    continue;
                }

                Log.d("blelib", "-processrequest type " + service.currentRequest.type
                        + " address " + service.currentRequest.address + " [timeout]");
                service.broadcastRequestFailed(service.currentRequest.address, service.currentRequest.type, BleCommand.ResultCode.TIMEOUT);

                service.notifyStatusAbnormal("-processrequest type " + service.currentRequest.type
                        + " address " + service.currentRequest.address + " [timeout]");

                new Thread(new TimeoutHandlerRunnable(this), "th-ble").start();
                // Ends this watchdog; the next dispatch finds it dead and starts a new one.
                break;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Log.d("blelib", "monitoring thread exception");
        }
        Log.d("blelib", "monitoring thread stop");
    }
}
