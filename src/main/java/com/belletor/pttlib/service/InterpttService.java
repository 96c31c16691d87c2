/*
 * Runs as a bound Android service that finds, connects to and authenticates a Bluetooth LE hand
 * microphone, then forwards its button presses to registered observers. BLE operations go through
 * a one-at-a-time request queue: enqueueRequest adds a BleCommand, processNextRequest hands it to
 * the controller chosen for the device's BLE stack, and the event methods such as
 * onServicesDiscovered, onCharacteristicRead and onNotificationStateChanged call completeRequest
 * to release the queue and dispatch the next command. A MonitorRunnable thread times the request
 * in flight. A connection runs scan, connect, service discovery and key notification, then either
 * an authentication write and read-back or, for the remembered device, an info read. Unexpected
 * disconnects restart scanning with a retry budget, and state changes reach observers through
 * BleCallback on the main handler.
 */
package com.belletor.pttlib.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.a.BleCharacteristic;
import com.belletor.pttlib.a.BleCommand;
import com.belletor.pttlib.a.BleConnection;
import com.belletor.pttlib.a.BleGattAccess;
import com.belletor.pttlib.a.BleManager;
import com.belletor.pttlib.a.BleService;
import com.belletor.pttlib.a.BroadcomController;
import com.belletor.pttlib.a.SamsungController;
import com.belletor.pttlib.b.CipherUtil;
import com.belletor.pttlib.b.RandomUtil;
import com.belletor.pttlib.b.SettingsStore;
import com.belletor.pttlib.service.model.HandmicInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InterpttService extends Service {

    /**
     * Handed to same-process clients by onBind; its getService returns this service instance.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Built with no looper argument, so it posts to the thread that constructs the service;
     * BleCallback posts every observer notification through it.
     */
    final Handler mainHandler = new Handler();
    /**
     * Keyed by the observer itself, so registering the same observer twice keeps one entry; the
     * concurrent map lets key events iterate while observers register or unregister.
     */
    private final Map<Object, BaseServiceObserver> observers = new ConcurrentHashMap();
    BleCallback callback;


    /**
     * Last state passed to BleCallback.notifyStateChanged, returned by getTargetHandmicState.
     */
    HandmicState handmicState = HandmicState.HANDMIC_DISCONNECTED;

    /**
     * The device being connected or last connected; the key, discovery, read and
     * notification-state handlers ignore events whose address differs from it.
     */
    BluetoothDevice targetDevice = null;
    /**
     * Set only once the device is accepted, by an auth match or a remembered address, and cleared
     * in disconnectDevice; connectDevice ignores a device equal to it.
     */
    BluetoothDevice connectedDevice = null;

    private HandmicInfo handmicInfo = new HandmicInfo();
    /**
     * Found in onServicesDiscovered; its UUID filters onKeyNotification, and NOTIFICATION_KEY
     * requests enable notifications on it.
     */
    private BleCharacteristic keyCharacteristic = null;
    /**
     * Found next to the key characteristic; the random authKey is written to it, and its read-back
     * is checked in onCharacteristicRead.
     */
    BleCharacteristic authCharacteristic = null;
    private BleCharacteristic infoCharacteristicO = null;
    private BleCharacteristic rxCharacteristic = null;
    /**
     * Every characteristic of the info service, each fetched when a READ_INFO request is
     * dispatched.
     */
    List<BleCharacteristic> infoCharacteristics;


    /**
     * Detected once and cached, so a failed detection broadcasts not-supported only the first
     * time.
     */
    private BleType bleType;
    /**
     * Stays null for a NOT_SUPPORTED stack and after onDestroy; scanLeDevice and
     * processNextRequest call initBleController when it is null.
     */
    BleConnection bleController;
    private BluetoothAdapter bluetoothAdapter;


    public static final java.util.UUID CLIENT_CONFIG_UUID = java.util.UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Waiting commands, dispatched one at a time in FIFO order by processNextRequest.
     */
    private Queue<BleCommand> requestQueue = new LinkedList<>();
    /**
     * True from dispatch until completeRequest releases the queue, or until a command that needs
     * no callback finishes at once; while it is set, new requests only wait.
     */
    public boolean requestBusy = false;
    /**
     * The command last dispatched; it is not cleared on completion, so it keeps the finished
     * command until the next dispatch, and completeRequest matches against its type.
     */
    BleCommand currentRequest = null;
    /**
     * Loop flag for MonitorRunnable, cleared by stopMonitor.
     */
    boolean monitorRunning = false;
    private Thread monitorThread;
    /**
     * Count of 100 ms ticks kept by MonitorRunnable; reset at each dispatch so every request gets
     * its own timeout window.
     */
    int timeoutCount = 0;

    /**
     * Generated lazily as 10 random characters and then reused, so the value checked on read-back
     * is the one that was written.
     */
    private String authKey = null;
    /**
     * Address from the last indication or notification-state event.
     */
    private String pendingAddress;

    /**
     * Clears the loop flag and waits for the watchdog to exit, which can take up to one 100 ms
     * sleep; the reference is dropped only after a clean join, so an interrupted join leaves it
     * set.
     */
    private void stopMonitor() {
        if (monitorThread != null && monitorThread.isAlive()) {
            try {
                monitorRunning = false;
                monitorThread.join();
                monitorThread = null;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One runnable instance, shared by every watchdog thread this service starts.
     */
    private Runnable monitorRunnable = new MonitorRunnable(this);

    //Pre-click hack, for TB
    long lastButtonTime = 0;


    /******************************** ble manage **************************************************************/
    public enum MicState {
        MIC_NOREADY,
        MIC_READY,
        MIC_APPLYING,
        MIC_OPENING_SCO,
        MIC_GIVINGBACK,
        MIC_TALKING
    }


    /**
     * Which BLE stack the controller drives; detectBleType picks the value.
     */
    public enum BleType {
        NOT_SUPPORTED,
        ANDROID,
        SAMSUNG,
        BROADCOM,
    }

    /**
     * Maps the cached stack type to its controller; NOT_SUPPORTED matches no branch and leaves
     * bleController null.
     */
    private void initBleController() {
        if (bleType == null) bleType = detectBleType();
        if (bleType == BleType.BROADCOM) {
            bleController = new BroadcomController(this);
        } else if (bleType == BleType.ANDROID) {
            bleController = new BleManager(this);
        } else if (bleType == BleType.SAMSUNG) {
            bleController = new SamsungController(this);
        }

    }

    /**
     * Checks the standard LE feature flag first, then the Samsung and then the Broadcom shared
     * library by name; if none matches, it broadcasts not-supported.
     */
    private BleType detectBleType() {
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BleType.ANDROID;
        }
        List<String> featureList = new ArrayList<>();
        String[] features = getPackageManager().getSystemSharedLibraryNames();
        for (String feature : features) {
            featureList.add(feature);
        }
        if (featureList.contains("com.samsung.android.sdk.bt")) return BleType.SAMSUNG;
        if (featureList.contains("com.broadcom.bt")) return BleType.BROADCOM;

        notifyNotSupported();
        return BleType.NOT_SUPPORTED;
    }

    /**
     * pick a request from queue and process it.
     */
    final synchronized void processNextRequest() {
        //Get busy, or empty queue, keep waiting
        if (requestBusy || requestQueue.size() == 0) return;

        //dequene the next request
        currentRequest = requestQueue.poll();
        if (currentRequest == null) return;

        // Rebuilds the controller if it is null, as it is after onDestroy.
        if (bleController == null) initBleController();

        requestBusy = true;
        boolean processed = true;
        // The watchdog times each request from its dispatch until completeRequest() stops it.
        timeoutCount = 0;
        // Starts a watchdog only when none is alive; one still running from an earlier request
        // keeps going and times this request from the reset count.
        if (monitorThread == null || !monitorThread.isAlive()) {
            monitorRunning = true;
            monitorThread = new Thread(monitorRunnable, "ble-monitor");
            monitorThread.start();
        }

        if (currentRequest == null) {
            return;
        }
        // Each case asks the controller to start the operation; when processed ends false, the
        // controller did not accept it and the queue moves on at once below.
        switch (currentRequest.type) {
            case REQUEST_MTU:
                requestBusy = false;
                break;
            case CONNECT_GATT:
                processed = ((BleGattAccess) bleController).connect(currentRequest.address);
                break;
            case DISCOVER_SERVICE:
                processed = bleController.discoverServices(currentRequest.address);
                break;
            case CHARACTERISTIC_NOTIFICATION:
            case CHARACTERISTIC_INDICATION:
            case CHARACTERISTIC_STOP_NOTIFICATION:
                processed = ((BleGattAccess) bleController).setNotification(currentRequest.address, currentRequest.characteristic);
                break;
            // Targets the key characteristic stored by onServicesDiscovered on the target device,
            // not the command's own characteristic.
            case NOTIFICATION_KEY:
                processed = ((BleGattAccess) bleController).setNotification(targetDevice.getAddress(), keyCharacteristic);
                break;
            // Same as the key case, but for the receive characteristic.
            case NOTIFICATION_RX:
                processed = ((BleGattAccess) bleController).setNotification(targetDevice.getAddress(), rxCharacteristic);
                break;
            case READ_CHARACTERISTIC:
                processed = ((BleGattAccess) bleController).readCharacteristic(currentRequest.address, currentRequest.characteristic);
                break;
            case WRITE_CHARACTERISTIC:
                processed = ((BleGattAccess) bleController).writeCharacteristic(currentRequest.address, currentRequest.characteristic);
                break;
            // Fetches each info characteristic in turn and blocks the calling thread 50 ms per
            // item, for example 300 ms for six.
            case READ_INFO:
                if (infoCharacteristics != null) {
                    for (BleCharacteristic chara : infoCharacteristics) {
                        bleController.fetchCharacteristic(targetDevice.getAddress(), chara);
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    }
                }
                // falls through: the queue is released right away

            default:
                // READ_INFO and unknown types count as not processed, which releases the queue.
                processed = false;
                break;
        }

        // Frees the queue, stops this request's watchdog and recurses to the next command, so a
        // run of unaccepted commands drains in one call chain.
        if (!processed) {
            requestBusy = false;
            stopMonitor();
            processNextRequest();
            return;
        }

    }


    /**
     * Starts or stops a scan; a stop with retries left posts a rescan runnable, and auto-reconnect
     * repeats through that.
     */
    public void scanLeDevice(boolean enable) {

        if (bleController == null) initBleController();

        if (enable) {
            if (!scanning) {

                // With Bluetooth off, the retry budget is dropped, which ends any auto-reconnect
                // chain, and the user is asked to turn Bluetooth on.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    scanRetries = 0;
                    if (callback != null) {
                        callback.notifyMessage(getString(R.string.please_open_bt));
                    }
                    return;
                }

                // Scan progress. After a span of time, stop scanning
                scanHandler.removeCallbacks(scanTimeoutRunnable);
                // The removal just before this post leaves a restarted scan with a single pending
                // timeout.
                scanHandler.postDelayed(scanTimeoutRunnable, SCAN_PERIOD);
                // scanning is set only when a controller exists; without one, the timeout is still
                // posted but no scan starts.
                if (bleController != null) {
                    scanning = true;
                    bleController.startScan();
                    if (callback != null) {
                        callback.notifyScanning(true);
                    }
                }
            }
        } else {
            if (scanning) {
                if (bleController != null) {
                    scanning = false;
                    bleController.stopScan();
                    scanHandler.removeCallbacks(scanTimeoutRunnable);
                    if (callback != null) {
                        callback.notifyScanning(false);
                    }
                    // Example with disconnectDevice's budget of 360: the stops from 360 down to 22
                    // leave 359 to 21 and each waits one minute, 339 times in all; the last 21
                    // stops wait 10 seconds.
                    if (scanRetries > 0) {
                        scanRetries--;
                        if (scanRetries > 20) {
                            new Handler(Looper.getMainLooper()).postDelayed(new SlowRescanRunnable(this), 1000 * 60);
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(new QuickRescanRunnable(this), 10000);
                        }

                    }
                }
            }
        }

    }

    public void notifyNoBluetooth() {
        final Intent intent = new Intent("com.xtremeprog.sdk.ble.no_bt_adapter");
        sendBroadcast(intent);
    }

    public void notifyNotSupported() {
        final Intent intent = new Intent("com.xtremeprog.sdk.ble.not_supported");
        sendBroadcast(intent);
    }

    /**
     * Receivers must register for these exact action strings; this one carries the text in the
     * VALUE extra.
     */
    public void notifyStatusAbnormal(String value) {
        final Intent intent = new Intent("com.xtremeprog.sdk.ble.status_abnormal");
        intent.putExtra("VALUE", value);
        sendBroadcast(intent);
    }

    /**
     * Adds to the tail and tries to dispatch at once; if a request is busy, the new one waits
     * until completeRequest runs the queue again.
     */
    public void enqueueRequest(BleCommand req) {
        synchronized (requestQueue) {
            requestQueue.add(req);
            processNextRequest();
        }
    }

    /**
     * Drops only waiting commands; the one in flight keeps its busy flag and its watchdog.
     */
    public void clearRequests() {
        synchronized (requestQueue) {
            requestQueue.clear();
        }
    }


    // Auto-reconnect: scanRetries counts the remaining rescans. With more than 20 left
    // the next scan starts after a minute, otherwise after 10 seconds. A successful
    // connection or a manual disconnect sets it to 0.

    // Stops scanning after 15 seconds.
    private static final long SCAN_PERIOD = 15000;
    private Handler scanHandler = new Handler();
    private Runnable scanTimeoutRunnable = new ScanTimeoutRunnable(this);
    boolean scanning = false;
    private Handler connectHandler = new Handler();
    /**
     * Posted CONNECT_TIMEOUT_PERIOD after each connectDevice call, replacing any earlier one.
     */
    private Runnable connectTimeoutRunnable = new ConnectTimeoutRunnable(this);
    private static final long CONNECT_TIMEOUT_PERIOD = 15000;
    /**
     * Set by disconnectTargetDevice and read by the next disconnectDevice, which either cancels
     * retries or rescans.
     */
    private boolean manualDisconnect = false;


    /**
     * Starts at 1, so the first scan stop posts one quick rescan.
     */
    private int scanRetries = 1;

    /**
     * Stored preference, checked on button release for the TB and B2 models.
     */
    public boolean getBtNoClick() {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        return settingsStore.getBtNoClick();
    }

    public void setBtNoClick(boolean stripNoise) {
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        settingsStore.setBtNoClick(stripNoise);
    }

    /**
     * Stopping the scan first means later scan results no longer reach connectDevice through
     * onLeScan; the connect itself runs from ConnectRunnable 500 ms later, with a 15 second
     * timeout.
     */
    public void connectDevice(BluetoothDevice device) {

        if (device != null) {
            if (device.equals(connectedDevice)) {
                return;
            }

            if (callback != null) {
                callback.notifyStateChanged(device, HandmicState.HANDMIC_CONNECTING);
            }

            targetDevice = device;

            scanLeDevice(false);
            new Handler(Looper.getMainLooper()).postDelayed(new ConnectRunnable(this), 500);

            connectHandler.removeCallbacks(connectTimeoutRunnable);
            connectHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_PERIOD);
        }
    }


    /**
     * Acts only for the current target: it clears the manual flag and marks a waiting CONNECT_GATT
     * as succeeded, which dispatches the next queued command.
     */
    public void reconnectDevice(BluetoothDevice device) {
        if (targetDevice != null && targetDevice.equals(device)) {
            manualDisconnect = false;
            completeRequest(device.getAddress(), BleCommand.CommandType.CONNECT_GATT, true);
        }
    }

    // Scan result: reports named devices, and connects to the remembered device while scanning
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        // Only devices that report a name are passed to observers.
        if (callback != null && device.getName() != null) {
            callback.notifyDeviceFound(device);
        }

        // Auto-connect happens only during an active scan and only for the remembered address,
        // compared without case.
        if (scanning) {
            String lastAddress = SettingsStore.getInstance(this).getLastDeviceAddress();
            if (lastAddress != null && lastAddress.equalsIgnoreCase(device.getAddress())) {
                connectDevice(device);
            }
        }
    }

    /**
     * Marks the device disconnected and fails the request in flight (a pending CONNECT_GATT when
     * none is). A manual disconnect cancels retries. Otherwise, with Bluetooth on and a remembered
     * address, rescanning starts with 360 retries.
     */
    public void disconnectDevice(String address) {
        connectedDevice = null;
        if (callback != null) {
            callback.notifyStateChanged(targetDevice, HandmicState.HANDMIC_DISCONNECTED);
        }

        // GATT callbacks clear requestBusy before they get here: the request in flight is the one
        // its watchdog still times.
        boolean inFlight = currentRequest != null && monitorThread != null && monitorThread.isAlive();
        // If currentRequest holds some other, finished type, this call is ignored and the queue
        // stays as it is.
        completeRequest(address, inFlight ? currentRequest.type : BleCommand.CommandType.CONNECT_GATT, false);

        // The retries are cleared before the scan stops, so that stop posts no rescan.
        if (manualDisconnect) {
            scanRetries = 0;
            manualDisconnect = false;
            scanLeDevice(false);
        } else {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && SettingsStore.getInstance(this).getLastDeviceAddress() != null) {
                scanRetries = 360;

                if (handmicInfo != null && handmicInfo.model != null && handmicInfo.model.equals("TL")) {
                    scanRetries = 1000;
                }

                // Starts the first scan; each later stop spends one retry in scanLeDevice.
                scanLeDevice(true);
            }
        }
    }


    /**
     * May return a finished command, since currentRequest is not cleared on completion.
     */
    public BleCommand getCurrentRequest(){
        return currentRequest;
    }


    /**
     * The message is posted to the main handler through BleCallback.
     */
    public void showToast(String msg){
        callback.notifyMessage(msg);
    }


    public void setPendingAddress(String address) {
        this.pendingAddress = address;
    }

    public String getPendingAddress() {
        return this.pendingAddress;
    }


    /**
     * Appends the last two hex digits of the address, so a device named Mic at AA:BB:CC:DD:EE:FF
     * gives Mic-FF; with no connection it returns an empty string.
     */
    public String getCurrentTargetDeviceName() {
        return (connectedDevice != null) ? connectedDevice.getName() + "-" + connectedDevice.getAddress().substring(15, 17) : "";
    }

    public HandmicInfo getHandmicInfo() {
        return this.handmicInfo;
    }

    public boolean getIsBleScanning() {
        return this.scanning;
    }

    public HandmicState getTargetHandmicState() {
        return this.handmicState;
    }


    /**
     * Records whether the coming disconnect event should cancel retries, stops any scan, and asks
     * the controller to drop the target's link.
     */
    public void disconnectTargetDevice(boolean manual) {
        manualDisconnect = manual;
        if (scanning) scanLeDevice(false);
        if (bleController != null && targetDevice != null) {
            bleController.disconnect(targetDevice.getAddress());
        }
    }


    /**
     * Treated as manual, so no auto-reconnect follows.
     */
    public void disconnectTargetDevice() {
        disconnectTargetDevice(true);
    }


    //BLE connectivity

    public void completeRequest(String address, BleCommand.CommandType requestType, boolean success) {
        //Filter unexpected request type, only process the waiting one
        if (currentRequest != null && currentRequest.type == requestType) {
            // Releases the queue and ends this request's watchdog before the dispatch below, so
            // the next command starts with a fresh watchdog.
            requestBusy = false;
            stopMonitor();

            if (!success) {
                // Failure is reported with the request's own address, not the caller's.
                broadcastRequestFailed(currentRequest.address, currentRequest.type, BleCommand.ResultCode.RESULT_FAILED);
            }
        } else {
            return;
        }

        processNextRequest();
    }

    /**
     * REQUEST goes out as a Serializable enum and REASON as the ResultCode ordinal, so receivers
     * map it back with ResultCode.values() and the enum order must stay fixed.
     */
    public void broadcastRequestFailed(String address, BleCommand.CommandType requestType, BleCommand.ResultCode reason) {
        Intent intent = new Intent("com.xtremeprog.sdk.ble.request_failed");
        intent.putExtra("ADDRESS", address);
        intent.putExtra("REQUEST", requestType);
        intent.putExtra("REASON", reason.ordinal());
        sendBroadcast(intent);
    }


    /**
     * Events from any device but the target, or from any characteristic but the key, are ignored.
     * value needs at least one byte.
     */
    public void onKeyNotification(String address, String characteristicUuid, byte[] value) {
        if (targetDevice == null || !targetDevice.getAddress().equalsIgnoreCase(address)) {
            return;
        }

        if (characteristicUuid == null || !keyCharacteristic.getUuid().toString().equalsIgnoreCase(characteristicUuid)) {
            return;
        }

        // 0xAB reports button down and 0xCD reports button up to every observer; any other first
        // byte is ignored.
        switch (value[0]) {
            case (byte) 0xAB:
                for (BaseServiceObserver observer : observers.values()) {
                    // A RemoteException from one observer is swallowed, so the remaining observers
                    // are still notified.
                    try {
                        observer.onBleButtonDown(true);
                    } catch (RemoteException e) {
                    }
                }
                // The press time is kept only for the TB and B2 models.
                if (handmicInfo != null && handmicInfo.model != null && (handmicInfo.model.equals("TB") || handmicInfo.model.equals("B2"))) {
                    lastButtonTime = System.currentTimeMillis();
                }
                break;
            case (byte) 0xCD:
                for (BaseServiceObserver observer : observers.values()) {
                    try {
                        observer.onBleButtonDown(false);
                    } catch (RemoteException e) {
                    }
                }
                if (getBtNoClick() && handmicInfo != null && handmicInfo.model != null && (handmicInfo.model.equals("TB") || handmicInfo.model.equals("B2"))) {
                    System.currentTimeMillis();
                }

                break;
        }
    }


    public void onServicesDiscovered(String address) {


        if (targetDevice == null || !targetDevice.getAddress().equalsIgnoreCase(address)) {
            return;
        }

        for (BleService service : bleController.getServices(targetDevice.getAddress())) {

            if (service.getUuid().equals(LibConstants.HANDMIC_KEY_SERVICE_UUID)) { //HANDMIC_KEY_SERVICE

                for (BleCharacteristic chara : service.getCharacteristics()) {
                    java.util.UUID charaUuid = chara.getUuid();

                    if (charaUuid.equals(LibConstants.HANDMIC_KEY_CHAR_UUID)) {
                        keyCharacteristic = chara;
                        // Finding the key characteristic empties the retry budget, so later scan
                        // stops post no rescan.
                        scanRetries = 0;
                        // This only queues: DISCOVER_SERVICE holds the busy flag until the
                        // completeRequest at the end of this method, which then dispatches
                        // NOTIFICATION_KEY.
                        this.enqueueRequest(new BleCommand(BleCommand.CommandType.NOTIFICATION_KEY, address));
                    } else if (charaUuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {//HANDMIC_AUTH_UUID
                        authCharacteristic = chara;
                    }
                }
            } else if (service.getUuid().equals(LibConstants.HANDMIC_INFO_SERVICE_UUID)) {
                // Replaced on each discovery; READ_INFO fetches from this list.
                this.infoCharacteristics = service.getCharacteristics();
            }
        }

        completeRequest(address, BleCommand.CommandType.DISCOVER_SERVICE, true);

    }

    public void onCharacteristicRead(String address, java.util.UUID uuid, int status, byte[] value) {
        if (targetDevice == null || !targetDevice.getAddress().equalsIgnoreCase(address)) {
            return;
        }

        // Decoded with the platform default charset and used for the info fields.
        String strData = new String(value);

        if (uuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {
            // The data derived from the value must equal the first 20 characters of the encrypted
            // authKey, compared without case; an encrypted string shorter than 20 characters makes
            // substring throw.
            String data = new String(b.a.a.a.a.a_2.a(value));
            String encryptedK = CipherUtil.encrypt(authKey);
            encryptedK = encryptedK.substring(0, 20);
            if (data.equalsIgnoreCase(encryptedK)) {
                // Saving the address lets the next connection to this device skip the auth
                // exchange in onNotificationStateChanged.
                SettingsStore.getInstance(this).setLastDeviceAddress(targetDevice.getAddress());
                connectedDevice = targetDevice;
                scanRetries = 0;

                if (callback != null) {
                    callback.notifyStateChanged(connectedDevice, HandmicState.HANDMIC_CONNECTED);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new AuthSuccessRunnable(this), 200);
            } else {
                if (callback != null) {
                    callback.notifyMessage(getString(R.string.handmic_auth_fail));
                }
            }
        } else if (uuid.equals(LibConstants.HANDMIC_MODEL_UUID)) {
            // This model text is compared against TB, B2 and TL elsewhere in the class.
            handmicInfo.model = strData;
        } else if (uuid.equals(LibConstants.HANDMIC_SERIAL_UUID)) {
            handmicInfo.serial = strData;
        } else if (uuid.equals(LibConstants.HANDMIC_FIRMWARE_UUID)) {
            handmicInfo.firmware = strData;
        } else if (uuid.equals(LibConstants.HANDMIC_HARDWARE_UUID)) {
            handmicInfo.hardware = strData;
        } else if (uuid.equals(LibConstants.HANDMIC_SOFTWARE_UUID)) {
            handmicInfo.software = strData;
        } else if (uuid.equals(LibConstants.HANDMIC_MANUFACTURER_UUID)) {
            handmicInfo.manufacturer = strData;
        }

        // Completes only an in-flight READ_CHARACTERISTIC; READ_INFO was released at dispatch, so
        // reads it started do nothing here unless such a request happens to be current.
        completeRequest(address, BleCommand.CommandType.READ_CHARACTERISTIC, true);
    }

    public void onDescriptorWritten(String address, java.util.UUID uuid, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS && uuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {
            // A successful write for the auth UUID schedules AuthWriteRunnable 2 seconds later on
            // the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new AuthWriteRunnable(this), 2000);
        }

        // Completes a WRITE_CHARACTERISTIC request whatever the status.
        completeRequest(address, BleCommand.CommandType.WRITE_CHARACTERISTIC, true);
    }


    public void onIndicationReceived(String address, String characteristicUuid, int status) {
        // Completes an indication request, then records the address as pending.
        completeRequest(address, BleCommand.CommandType.CHARACTERISTIC_INDICATION, true);

        setPendingAddress(address);
    }


    public void onNotificationStateChanged(String address, String characteristicUuid, boolean isNotifying, int status) {

        if (!targetDevice.getAddress().equalsIgnoreCase(address)) return;

        if (isNotifying) {
            // Completes the notification request in flight: the key's or the receive channel's.
            completeRequest(address, currentRequest != null ? currentRequest.type : BleCommand.CommandType.CHARACTERISTIC_NOTIFICATION, true);

            String lastAddress = SettingsStore.getInstance(this).getLastDeviceAddress();
            String targetAddress = targetDevice.getAddress();
            // A target equal to the remembered address, compared with case, skips auth: its info
            // is queued for reading and it is reported connected at once, while any other device
            // gets the key written to its auth characteristic.
            if (lastAddress != null && lastAddress.equals(targetAddress)) {

                /**
                 * notifying done, read info including model name
                 */
                this.enqueueRequest(new BleCommand(BleCommand.CommandType.READ_INFO, address));

                SettingsStore.getInstance(this).setLastDeviceAddress(targetDevice.getAddress());
                connectedDevice = targetDevice;

                if (callback != null) {
                    callback.notifyStateChanged(connectedDevice, HandmicState.HANDMIC_CONNECTED);
                }
            } else {

                if (authCharacteristic != null) {
                    if (authKey == null) {
                        authKey = RandomUtil.randomString(10);
                    }
                    authCharacteristic.setValue(authKey);
                    // This write goes straight to the controller and bypasses the request queue.
                    bleController.write(address, authCharacteristic, null);
                }
            }

        } else {
            // Notification was turned off: this completes a stop request and reports the device
            // disconnected, which also clears handmicInfo.
            completeRequest(address, BleCommand.CommandType.CHARACTERISTIC_STOP_NOTIFICATION, true);

            if (callback != null) {
                callback.notifyStateChanged(targetDevice, HandmicState.HANDMIC_DISCONNECTED);
            }
        }

        setPendingAddress(address);
    }

    //Service related
    @Override
    public void onCreate() {
        super.onCreate();
        callback = new BleCallback();
        initBleController();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET);
        }

        //auto connect
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && SettingsStore.getInstance(this).getLastDeviceAddress() != null) {
            // Reconnects to the remembered device 3 seconds after startup, and only when Bluetooth
            // is on.
            new Handler(Looper.getMainLooper()).postDelayed(new StartupReconnectRunnable(this), 3000);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.i("pttlib", "InterpttService: Bound");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watchdog of a request in flight ends with the service.
        stopMonitor();
        // Marks the shutdown as manual, so the disconnect event cancels retries instead of
        // rescanning.
        manualDisconnect = true;
        if (bleController != null) {
            if (scanning) scanLeDevice(false);
            if (bleController != null && targetDevice != null) {
                bleController.disconnect(targetDevice.getAddress());
            }
            // Dropped so later calls rebuild it through initBleController.
            bleController = null;
        }
    }

    /**
     * A registration method for observers who want to receive the service callbacks.
     *
     * @param observer The callback implementor.
     */
    public void registerObserver(BaseServiceObserver observer) {
        // A null observer throws, because ConcurrentHashMap rejects null keys.
        observers.put(observer, observer);
    }

    /**
     * A removing method for observers who no longer want to receive the service callbacks.
     *
     * @param observer The callback implementor.
     */
    public void unregisterObserver(BaseServiceObserver observer) {
        observers.remove(observer);
    }

    public class LocalBinder extends Binder {
        public InterpttService getService() {
            return InterpttService.this;
        }
    }

    /**
     * Each notify method posts a runnable to mainHandler, so observers hear of events on that
     * handler's thread.
     */
    class BleCallback extends BaseServiceCallback implements ServiceCallback {


        @Override
        public void notifyDeviceFound(final BluetoothDevice device) {
            mainHandler.post(new DeviceFoundRunnable(this, device));
        }


        @Override
        public void notifyStateChanged(final BluetoothDevice device, final HandmicState state) {
            // State and the cleared info change at once on the calling thread, before the posted
            // runnable runs, so the getters see the change right away.
            handmicState = state;

            if (state == HandmicState.HANDMIC_DISCONNECTED) {
                handmicInfo = new HandmicInfo(); //Clear all device info
            }

            mainHandler.post(new StateChangedRunnable(this, device, state));
        }

        @Override
        public void notifyMessage(final String msg) {
            mainHandler.post(new MessageRunnable(this, msg));
        }


        @Override
        public void notifyScanning(boolean scanning) {
            mainHandler.post(new ScanningChangedRunnable(this, scanning));
        }

        /**
         * Gives notifier subclasses the service's observer map and context.
         */
        abstract class ObserverNotifier extends BaseServiceCallback.ObserverSource {

            @Override
            protected Iterable<BaseServiceObserver> observerValues() {
                return observers.values();
            }

            Context context() {
                return InterpttService.this;
            }

        }

    }

    /**
     * connectDevice sets CONNECTING, an auth match or a remembered device sets CONNECTED, and
     * disconnects or stopped notifications set DISCONNECTED.
     */
    public enum HandmicState {
        HANDMIC_DISCONNECTED,
        HANDMIC_CONNECTING,
        HANDMIC_CONNECTED
    }


}
