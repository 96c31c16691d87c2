/* Stand-in for the controller built on the Broadcom BLE SDK (shared library com.broadcom.bt),
 * which no registry serves: it reports the platform as not supported, finds nothing and fails
 * every request. */
package com.belletor.pttlib.a;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the queue-side and the direct GATT interfaces, so the service can hold this one
 * object for either role.
 */
public class BroadcomController implements BleConnection, BleGattAccess {

    /**
     * The not-supported notice is sent from the constructor, so creating a controller is enough to
     * notify the service; service must not be null.
     */
    public BroadcomController(InterpttService service) {
        service.notifyNotSupported();
    }

    /**
     * Because scanning does nothing, no scan results ever reach the service from this controller.
     */
    @Override
    public void startScan() {
    }

    @Override
    public void stopScan() {
    }

    @Override
    public boolean enqueueConnect(String address) {
        // Returns false with no side effect, as every request method here does.
        return false;
    }

    @Override
    public boolean discoverServices(String address) {
        return false;
    }

    @Override
    public void disconnect(String address) {
    }

    @Override
    public List<BleService> getServices(String address) {
        // A new empty list each time, so loops over services find nothing and the caller may
        // change the list.
        return new ArrayList<>();
    }

    @Override
    public boolean enqueueRead(String address, BleCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean enqueueWrite(String address, BleCharacteristic characteristic, String value) {
        return false;
    }

    @Override
    public boolean connect(String address) {
        return false;
    }

    @Override
    public boolean readCharacteristic(String address, BleCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean writeCharacteristic(String address, BleCharacteristic characteristic) {
        return false;
    }

    @Override
    public boolean enableNotification(String address, BleCharacteristic characteristic) {
        return false;
    }
}
