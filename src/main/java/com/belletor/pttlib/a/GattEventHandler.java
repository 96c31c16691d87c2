/*
 * Receives GATT callbacks for every connection opened by BleManager.connect and passes the results
 * on to the manager's InterpttService. Each callback clears the service's requestBusy flag.
 * Connection changes update the GattConnection state in the shared map: a connect schedules
 * ConnectDelayTask, or ConnectRetryTask when the entry was reset to 0, and a disconnect closes the
 * GATT, removes the entry and tells the service. A failed read, write, discovery or descriptor
 * write is reported through completeRequest under the failing command type.
 */
package com.belletor.pttlib.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import static com.belletor.pttlib.a.BleCommand.CommandType.*;

class GattEventHandler extends BluetoothGattCallback {

    GattEventHandler(BleManager bleManager) {
        this.manager = bleManager;
    }
    // Fields
    final BleManager              manager;

    // Methods
    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic) {
        // Every changed value is forwarded as a key notification, whichever characteristic it came
        // from, with its UUID as a string and its raw bytes.
        String address = bluetoothGatt.getDevice().getAddress();
        manager.service.requestBusy = false;
        manager.service.onKeyNotification(address, gattCharacteristic.getUuid().toString(),

                gattCharacteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, int status) {
        String address = bluetoothGatt.getDevice().getAddress();
        manager.service.requestBusy=false;
        // Only successful reads deliver a value; a failure completes the READ_CHARACTERISTIC
        // request as failed.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            manager.service.completeRequest(address, READ_CHARACTERISTIC, false);
        }
        else {
            manager.service.onCharacteristicRead(bluetoothGatt.getDevice().getAddress(), gattCharacteristic.getUuid(), status, gattCharacteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic gattCharacteristic, int status) {

        // Any write callback, successful or not, resets the counter that writeCharacteristic
        // raises.
        BleManager.writeCount = 0;
        manager.service.requestBusy=false;
        String address = gatt.getDevice().getAddress();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            manager.service.completeRequest(address, WRITE_CHARACTERISTIC, false);
        }
        else {
            // A successful characteristic write is reported through onDescriptorWritten with the
            // characteristic's UUID.
            manager.service.onDescriptorWritten(gatt.getDevice().getAddress(), gattCharacteristic.getUuid(), status);
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int changeState) {
        final String address = bluetoothGatt.getDevice().getAddress();
        manager.service.requestBusy=false;
        // Events for addresses missing from connections are ignored, such as those for a GATT that
        // connect already removed.
        final GattConnection connection = manager.connections.get(address);
        if (connection==null) {
            return;
        }
        if (status==BluetoothGatt.GATT_SUCCESS && changeState==BluetoothProfile.STATE_CONNECTED) {
            BleManager.writeCount = 0;
            BleManager.writeAllowed = false;

            int delay=0;
            // The delay before ConnectDelayTask is 1600 ms for a bonded device and 0 otherwise.
            if (bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED){
                // if bonded already, then we need 1600ms delay
                delay = 1600;
            }

            // state 0: the connection was reset before this callback arrived
            if (connection.state == 0) {
                // Pending requests are dropped and the connection is retried after 500 ms.
                manager.service.clearRequests();
                manager.handler.postDelayed(new ConnectRetryTask(this, address), 500);
            }
            else {
                // State 2 marks the link as connected before the delayed task runs.
                connection.state = 2;
                manager.connections.put(address, connection);
                manager.handler.postDelayed(new ConnectDelayTask(this, address), delay);
            }
        }
        else if (changeState ==BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect resets the counter but sets writeAllowed to true.
            connection.state=0;
            manager.connections.put(address,connection);

            BleManager.writeCount = 0;
            BleManager.writeAllowed = true;

            // Closing and removing the entry means later callbacks for this GATT hit the
            // missing-entry return above; the 200 ms sleep blocks the callback thread.
            if (manager.connections.containsKey(address) && bluetoothGatt != null) {
                bluetoothGatt.close();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {

                }
                manager.connections.remove(address);
            }

            // 22: connection terminated by the local host
            if (status == 22)
                manager.handler.postDelayed(new LinkLossRetryTask(this, address), 1000);

            // The service hears of every disconnect, whether or not a retry was scheduled.
            manager.service.disconnectDevice(address);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor gattDescriptor, int status) {
        String address = gatt.getDevice().getAddress();
        manager.service.requestBusy=false;

        // The command type comes from the service's current request. Descriptor writes that finish
        // while any other command type is current are not reported.
        BleCommand current = manager.service.getCurrentRequest();
        BleCommand.CommandType type = current.type;
        if (type == NOTIFICATION_RX || type == NOTIFICATION_KEY || type == CHARACTERISTIC_STOP_NOTIFICATION) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failure completes the request as failed, under its own type.
                manager.service.completeRequest(address, type, false);
            }
            else {
                manager.service.requestBusy = false;
                type = current.type;
                // RX and KEY subscriptions report the notification state as enabled; a stop
                // request reports it as disabled.
                if (type == NOTIFICATION_RX || type == NOTIFICATION_KEY)
                    manager.service.onNotificationStateChanged(address, gattDescriptor.getCharacteristic().getUuid().toString(), true, status);
                else
                    manager.service.onNotificationStateChanged(address, gattDescriptor.getCharacteristic().getUuid().toString(), false, status);
            }
        }
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // An MTU change only frees the request queue; the new size is not stored.
        manager.service.requestBusy = false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        manager.service.requestBusy=false;
        // Success passes the address to the service, and failure completes the DISCOVER_SERVICE
        // request as failed.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            manager.service.onServicesDiscovered(gatt.getDevice().getAddress());
        }
        else {
            String address = gatt.getDevice().getAddress();
            manager.service.completeRequest(address, DISCOVER_SERVICE, false);
        }
    }

}
