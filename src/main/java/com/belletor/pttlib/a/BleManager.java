/*
 * Wraps the Android BLE adapter and its GATT objects for an InterpttService. It covers scanning
 * through the deprecated LeScanCallback, connecting to one device at a time, and reading, writing,
 * subscribing and service discovery on that device. The enqueue methods only wrap a BleCommand and
 * pass it to the service's request queue, while the direct methods issue the GATT call on the
 * BluetoothGatt stored in connections under the device address. Their outcomes arrive later in
 * GattEventHandler, which shares connections, handler and the static writeCount and writeAllowed
 * fields with this class.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static com.belletor.pttlib.a.BleCommand.CommandType.*;

@SuppressWarnings("deprecation")
public class BleManager implements BleConnection, BleGattAccess {
    // 属性
    public static boolean writeAllowed = false;
    /**
     * Static, so shared by every BleManager. It counts writeCharacteristic calls since the last
     * reset, and connect, disconnect, startScan and the GATT callbacks set it back to 0.
     */
    public static int     writeCount   = 0;
    /**
     * The same listener instance goes to startLeScan and stopLeScan, as the platform matches the
     * scan to stop by its callback.
     */
    private BluetoothAdapter.LeScanCallback         scanCallback   = new LeScanListener(this);
    /**
     * One handler receives the events of every GATT connection opened by connect.
     */
    private BluetoothGattCallback                   gattCallback   = new GattEventHandler(this);

    // 字段
    Map<String, GattConnection> connections;
    /**
     * Stays null when the constructor returns early for missing BLE support or when getAdapter
     * returns null; connect checks for that.
     */
    private BluetoothAdapter adapter;
    InterpttService          service;
    /**
     * Bound to the Looper of the thread that builds the manager; GattEventHandler posts its
     * delayed connect and retry tasks here.
     */
    final Handler            handler;

    long  timestamp   = 0;
    float scaleFactor = 0.0f;
    float offsetValue = 0.0f;

    // 构造函数
    public BleManager(InterpttService service) {
        this.service = service;
        // Created before the BLE check, so the handler exists even when the constructor returns
        // early and leaves adapter and connections null.
        handler = new Handler();
        if (!this.service.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.service.notifyNotSupported();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) this.service.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();

        // A missing adapter is only reported; the connection map is still created below.
        if (this.adapter == null) {
            this.service.notifyNoBluetooth();
        }

        connections =  new HashMap<>();
    }

    @Override
    public void startScan() {
        // A new scan starts with the write counter and write permission reset.
        BleManager.writeCount = 0;
        BleManager.writeAllowed = false;
        adapter.startLeScan(this.scanCallback);
    }

    @Override
    public boolean enqueueConnect(String address) {
        // Clears the service's busy flag before queuing the connect command; the result is always
        // true because the queue call returns nothing to check.
        service.requestBusy=false;
        service.enqueueRequest(new BleCommand(CONNECT_GATT, address));
        return true;
    }

    @Override
    public boolean writeCharacteristic(String address, BleCharacteristic characteristic) {
        if (this.connections == null) {
            return false;
        }

        // Without an entry or a GATT object for this address the write is refused with false.
        if (this.connections.get(address)==null) {
            return false;
        }

        if (this.connections.isEmpty()) {
            return false;
        }

        BluetoothGatt gatt=null;
        try {
            if (this.connections.get(address) == null) {
                return false;
            }
            gatt = this.connections.get(address).gatt;
            if (gatt == null) {
                return false;
            }
        }catch (Exception ignored){
        }

        if (gatt == null) {
            return false;
        }

        // Each accepted write raises the counter, and onCharacteristicWrite sets it back to 0. For
        // example, 201 writes with no write callback push it to 201 > 200, which resets it to 0
        // and clears writeAllowed.
        BleManager.writeCount++;
        if (BleManager.writeCount > 200) {
            BleManager.writeCount = 0;
            BleManager.writeAllowed = false;
        }

        BluetoothGattCharacteristic gattCharacteristic = characteristic.toGatt();
        // True only means the stack accepted the request; its outcome arrives in
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(gattCharacteristic);
    }

    @Override
    public boolean enqueueWrite(String address, BleCharacteristic characteristic, String value) {
        if (this.connections.isEmpty()) {
            return false;
        }

        // Refused when there is no entry, the entry holds no GATT, or the characteristic is null.
        if ((this.connections.get(address) == null ? null : this.connections.get(address).gatt) == null
                || characteristic == null) {
            return false;
        }

        BluetoothGatt gatt = this.connections.get(address).gatt;
        // The queued command carries the address reported by the device object, not the caller's
        // string.
        service.enqueueRequest(new BleCommand(WRITE_CHARACTERISTIC, gatt.getDevice().getAddress(), characteristic, value));
        return true;
    }

    @Override
    public void stopScan() {
        this.adapter.stopLeScan(this.scanCallback);
    }

    @Override
    public boolean connect(String address) {
        BleManager.writeCount = 0;
        BleManager.writeAllowed = false;
        // Every connect attempt first resets the shared write counter and permission.
        if (this.adapter == null || address == null) {
            Log.w("blelib", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Each existing connection is disconnected, closed and removed before the new one opens.
        // The 200 ms sleep after each one blocks the calling thread.
        Iterator<Map.Entry<String, GattConnection>> it = this.connections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GattConnection> entry = it.next();
            if (entry.getKey()!=null) {
                BluetoothGatt gatt = entry.getValue().gatt;
                gatt.disconnect();
                gatt.close();
                it.remove();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // getRemoteDevice throws for a malformed address rather than returning null.
        BluetoothDevice device = this.adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("blelib", "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect is false, so this is a direct connection attempt, and its events go to
        // gattCallback.
        final BluetoothGatt bluetoothGatt = device.connectGatt(this.service, false, this.gattCallback);
        if (bluetoothGatt == null) {
            this.connections.remove(address);
            return false;
        }

        // state 1: connecting
        this.connections.put(address, new GattConnection(bluetoothGatt, 1));
        // The new entry stays in state 1 until onConnectionStateChange moves it to 2, or to 0 on
        // disconnect.
        return true;
    }

    @Override
    public boolean readCharacteristic(String address, BleCharacteristic characteristic) {
        BluetoothGattCharacteristic gattCharacteristic;

        if (this.connections.isEmpty()) {
            return false;
        }

        // Reads need a live GATT for the address; the value itself comes back in
        // onCharacteristicRead.
        BluetoothGatt gatt = this.connections.get(address) == null ? null : this.connections.get(address).gatt;
        if (gatt == null) {
            return false;
        }

        gattCharacteristic = characteristic.toGatt();
        return gatt.readCharacteristic(gattCharacteristic);
    }

    @Override
    public void disconnect(String address) {
        BleManager.writeCount = 0;
        BleManager.writeAllowed = false;
        // Every stored connection is disconnected, then closed after 200 ms, whatever address is
        // passed. The entries themselves stay in connections.
        Iterator<Map.Entry<String, GattConnection>> it = this.connections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GattConnection> entry = it.next();
            if (entry.getKey()!=null) {
                BluetoothGatt gatt = entry.getValue().gatt;
                gatt.disconnect();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
                gatt.close();
            }
        }
    }

    @Override
    public boolean enqueueRead(String address, BleCharacteristic characteristic) {
        if (this.connections.isEmpty()) {
            return false;
        }

        if ((this.connections.get(address)==null ? null : this.connections.get(address).gatt) == null
                || characteristic == null) {
            return false;
        }

        BluetoothGatt gatt = this.connections.get(address).gatt;
        // Like enqueueWrite, this only queues a READ_CHARACTERISTIC command for the device's own
        // address.
        service.enqueueRequest(new BleCommand(READ_CHARACTERISTIC, gatt.getDevice().getAddress(), characteristic));
        return true;
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public ArrayList<BleService> getServices(String address) {
        ArrayList<BleService> services;

        if (this.connections.isEmpty()) {
            return null;
        }

        BluetoothGatt gatt = this.connections.get(address) == null ? null : this.connections.get(address).gatt;
        if (gatt == null) {
            return null;
        }

        services = new ArrayList<>();
        // Wraps each platform service in a BleService. The list is empty before discovery has
        // completed and null when there is no connection.
        for (BluetoothGattService service : gatt.getServices()) {
            services.add(new BleService(service));
        }
        return services;
    }

    @Override
    public boolean enableNotification(String address, BleCharacteristic characteristic) {
        BluetoothGattDescriptor clientConfig;
        boolean enable = true;

        // The service's current request, not an argument, decides whether this call enables or
        // disables, and which descriptor value it writes.
        BleCommand command = service.getCurrentRequest();
        if (this.connections.isEmpty()) {
            return false;
        }

        BluetoothGatt gatt = this.connections.get(address) == null ? null : this.connections.get(address).gatt;
        if (gatt == null) {
            return false;
        }

        if (command.type == CHARACTERISTIC_STOP_NOTIFICATION) {
            enable = false;
        }

        if (gatt == null || characteristic == null) {
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = characteristic.toGatt();
        // Local notification delivery is switched first; the descriptor write below tells the
        // peripheral.
        if (!gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
            return false;
        }

        // The client configuration descriptor must exist on the characteristic, otherwise nothing
        // is written.
        clientConfig = gattCharacteristic.getDescriptor(InterpttService.CLIENT_CONFIG_UUID);
        if (clientConfig == null) {
            return false;
        }

        BleCommand.CommandType type = command.type;
        // NOTIFICATION_KEY and NOTIFICATION_RX write the notify value and
        // CHARACTERISTIC_INDICATION writes the indicate value. Any other type,
        // CHARACTERISTIC_STOP_NOTIFICATION included, writes the disable value.
        if (!clientConfig.setValue(
                (type == NOTIFICATION_KEY || type == NOTIFICATION_RX) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : type == CHARACTERISTIC_INDICATION ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        // The outcome of the descriptor write is delivered to onDescriptorWrite.
        return gatt.writeDescriptor(clientConfig);
    }

    @Override
    public boolean discoverServices(String address) {
        if (this.connections.isEmpty()) {
            return false;
        }

        BluetoothGatt gatt = this.connections.get(address) == null ? null : this.connections.get(address).gatt;
        if (gatt == null) {
            return false;
        }

        // If discovery cannot even start, disconnect runs, which closes every stored connection,
        // not only this address.
        boolean result = gatt.discoverServices();
        if (!result) {
            disconnect(address);
        }
        return result;
    }
}
