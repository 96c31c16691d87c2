/*
 * Drives the app's BLE hand-mic flow under Robolectric, from the device list down to the library's
 * service. A Mic builds a simulated peripheral whose GATT connection interceptor wraps each new
 * link's callback in a Stack, so answers reach the library later, on the main looper. Tests open
 * the list with openDeviceList, find the mic with advertise through a running scan, tap its row,
 * then move time with until or host.run. Mic.links keeps every link in the order it was opened, so
 * link() always names the newest, which matters once the phone reconnects. The Binding shadow
 * applies to every test through the class's @Config.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.a.BleCommand;
import com.belletor.pttlib.service.InterpttService;
import com.mivelix.anbao.activity.DeviceSettingActivity;
import com.mivelix.anbao.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The BLE hand mic: the device list of the My tab and the mic's own flow in the library's service. The mic is played
 * by Robolectric's Bluetooth shadows; it knows no answer to the authenticity check, so every connection stops there.
 */
@Config(shadows = HandMicTest.Binding.class)
public class HandMicTest extends AppTest {
    /**
     * Ends in the same octet as the "-B6" suffix that tapMic and the first test expect on the
     * mic's row after NAME.
     */
    static final String ADDRESS = "C4:7F:51:20:3A:B6";
    static final String NAME = "BT-PTT";

    /**
     * On the phone a binding made without BIND_AUTO_CREATE connects once its service runs, and the app starts the
     * hand mic's service just before it binds it that way; Robolectric drops such a binding.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        /**
         * Adding BIND_AUTO_CREATE makes Robolectric deliver the connection. All other flags pass
         * through unchanged, and a binding that already had the flag is unaffected because OR-ing
         * it again changes nothing.
         */
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return super.bindService(service, connection, flags | Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The phone's Bluetooth stack hands the answers of a GATT request to the app after the request has returned, on
     * its own thread (here the main looper), and the mic refuses to have a descriptor written that it does not let
     * be written. (The shadows answer inside the request.)
     */
    static class Stack extends BluetoothGattCallback {
        /**
         * The library's own callback. Every answer reaches it only through a post on thread.
         */
        final BluetoothGattCallback app;
        /**
         * Posting to the main looper means no answer runs until the test advances that looper
         * (host.run, idle, idleFor), so the request that caused it has already returned.
         */
        final Handler thread = new Handler(Looper.getMainLooper());
        /** Whether the mic answers a service discovery. */
        final boolean discovers;

        Stack(BluetoothGattCallback app, boolean discovers) {
            this.app = app;
            this.discovers = discovers;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            thread.post(() -> app.onConnectionStateChange(gatt, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // With discovers false the result is dropped, so the library waits for services
            // indefinitely; aRequestInFlightWhenTheMicDropsTheLinkFailsAtOnce uses this to hold a
            // DISCOVER_SERVICE request open.
            if (discovers) thread.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The shadow's own status is used only when the descriptor grants PERMISSION_WRITE.
            // For example, Mic(PERMISSION_READ) turns enabling key notifications into
            // GATT_WRITE_NOT_PERMITTED, whatever the shadow reported.
            int answer = (descriptor.getPermissions() & BluetoothGattDescriptor.PERMISSION_WRITE) != 0 ? status : BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            thread.post(() -> app.onDescriptorWrite(gatt, descriptor, answer));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            thread.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        /**
         * Reads are delayed like writes, so the authenticity value the app reads back arrives only
         * after the looper runs.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            thread.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }
    }

    /**
     * The hand mic: it advertises its name and offers its key service, with the key characteristic, which notifies
     * the button, and the authenticity characteristic, which keeps what is written to it and gives it back when read.
     */
    class Mic {
        final BluetoothDevice device;
        /**
         * A primary service holding both characteristics. It is offered to every link the
         * interceptor sees.
         */
        final BluetoothGattService keys = new BluetoothGattService(LibConstants.HANDMIC_KEY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        /**
         * Notify-only, with no read or write property, so the app can only subscribe to it through
         * config.
         */
        final BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(LibConstants.HANDMIC_KEY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic auth = new BluetoothGattCharacteristic(LibConstants.HANDMIC_AUTH_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * Built in the constructor because its permissions are the one thing tests vary. They
         * decide how Stack answers the write that enables key notifications.
         */
        final BluetoothGattDescriptor config;
        /** The GATT links the phone opened to it, the last one current. */
        final List<BluetoothGatt> links = new ArrayList<>();
        /** Whether it answers a connection, and a service discovery. */
        boolean answers = true;
        /**
         * Both flags are read when a link is opened, not when it is used. Changing them affects
         * only the next connection, which is why the fourth test sets answers before tapping the
         * mic again.
         */
        boolean discovers = true;

        Mic(int configPermissions) {
            // Robolectric returns a device for this address, and naming it through its shadow
            // gives the scan a named device to list.
            device = adapter.getRemoteDevice(ADDRESS);
            shadowOf(device).setName(NAME);
            config = new BluetoothGattDescriptor(InterpttService.CLIENT_CONFIG_UUID, configPermissions);
            // Attached to the key characteristic, so enabling key notifications writes this
            // descriptor and its value can be checked later.
            key.addDescriptor(config);
            keys.addCharacteristic(key);
            keys.addCharacteristic(auth);
            // Runs on every connectGatt to this device. Each run appends to links, so a reconnect
            // leaves two entries and link() moves to the new one.
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                links.add(gatt);
                ShadowBluetoothGatt link = shadowOf(gatt);
                // The callback the app passed is wrapped in a Stack at this moment, capturing the
                // current discovers value for the life of this link.
                link.setGattCallback(new Stack(link.getGattCallback(), discovers));
                link.addDiscoverableService(keys);
                link.allowCharacteristicNotification(key);
                if (answers) {
                    // Posted rather than called inline, so the connection is reported after
                    // connectGatt returns. When answers is false the link never reports connected,
                    // which leaves the library's watchdog to time the request out.
                    new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(ADDRESS));
                }
            });
        }

        Mic() {
            // A writable descriptor by default, so key setup succeeds and the flow goes on to the
            // authenticity check.
            this(BluetoothGattDescriptor.PERMISSION_WRITE);
        }

        /** Its advertisement reaches the phone's running scan. */
        void advertise(BluetoothDevice device) {
            // Iterates a copy, so a callback that stops the scan while this loop delivers leaves
            // the loop's list unchanged. Every advertisement carries RSSI -60 and an empty scan
            // record, so only the device's name can tell devices apart.
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }

        BluetoothGatt link() {
            // The newest link; this throws IndexOutOfBoundsException if the phone has not yet
            // opened any link.
            return links.get(links.size() - 1);
        }

        /** A notification of this characteristic with this one-byte value. */
        void notify(BluetoothGattCharacteristic characteristic, int value) {
            // Only the low byte is kept, so 0xAB is sent as the signed byte -85.
            byte[] bytes = {(byte) value};
            // The notification is handed straight to the app's callback, without Stack's post, so
            // it runs at once rather than waiting for the looper.
            characteristic.setValue(bytes);
            ((Stack) shadowOf(link()).getGattCallback()).app.onCharacteristicChanged(link(), characteristic, bytes);
        }
    }

    /**
     * Starts disabled, so each test that needs scanning first calls setEnabled(true). The first
     * test checks the disabled case before that.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Runs the phone until the condition holds or about 10 s have passed. */
    boolean until(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the phone's clock. Each pass advances the host by
        // 100 ms, so slow machines get fewer simulated steps within the 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(100);
        }
        // Tested once more after the loop, so a condition that first holds on the last step still
        // counts; callers assert on the result.
        return condition.getAsBoolean();
    }

    /** Signs in and opens the device list from the My tab. */
    DeviceSettingActivity openDeviceList() {
        // Signs in with an account whose My tab offers the device list.
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        host.tap("设备设置");
        // Waits up to 2000 ms for the list screen, then gives it 300 ms to settle its first state
        // text.
        DeviceSettingActivity list = host.await(DeviceSettingActivity.class, 2000);
        host.run(300);
        return list;
    }

    /** Finds the mic with a scan and taps its row. */
    void tapMic(Mic mic) {
        // The scan must already be running, because advertise reaches only the callbacks
        // registered at that moment; the adapter must also be enabled.
        host.tap("搜索手咪");
        mic.advertise(mic.device);
        host.run(200);
        host.tap(NAME + "-B6");
    }

    List<Intent> sent(String action) {
        // Counts every matching broadcast since the app started or since the last
        // clearBroadcastIntents, so counts in a test are cumulative.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    static String state(DeviceSettingActivity list) {
        return ((android.widget.TextView) list.findViewById(R.id.tv_handmic_connection_state)).getText().toString();
    }

    // ---- one test a job ----

    @Test
    public void deviceListFindsAHandMicOnceConnectsItUpToTheCheckAndDisconnectsIt() {
        DeviceSettingActivity list = openDeviceList();
        // Before any scan the state shows the disconnected text that offers to reconnect.
        assertEquals("手咪已断开，点击重新连接", state(list));
        host.tap("搜索手咪");
        // With Bluetooth off, the scan button shows a toast and keeps its label, so no scan has
        // started.
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertEquals("搜索手咪", list.<android.widget.Button>findViewById(R.id.btn_scan_ble).getText().toString());

        shadowOf(adapter).setEnabled(true);
        Mic mic = new Mic();
        host.tap("搜索手咪");
        assertEquals("正在搜索手咪…", state(list));
        // The mic advertises twice and a nameless device once, yet the list holds a single row:
        // duplicates and unnamed devices are not added.
        mic.advertise(mic.device);
        mic.advertise(mic.device);
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:55");
        mic.advertise(unnamed);
        host.run(200);
        assertEquals(1, list.<android.widget.ListView>findViewById(R.id.devicesList).getCount());
        assertTrue(host.texts().containsAll(List.of(NAME + "-B6", ADDRESS)));
        host.tap("停止搜索");
        // Stopping the scan removes its callback from the adapter and returns the state to
        // disconnected.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("手咪已断开，点击重新连接", state(list));

        host.tap(NAME + "-B6");
        assertEquals("正在连接手咪…", state(list));
        // The mic knows no answer to the check, so the flow ends at the failure toast while the
        // link itself stays connected.
        assertTrue(until(() -> ShadowToast.showedToast("手咪认证失败")));
        assertTrue(shadowOf(mic.link()).isConnected());
        assertEquals("正在连接手咪…", state(list));
        // No mic name is shown, because the check never passed.
        assertEquals("", ((android.widget.TextView) list.findViewById(R.id.tv_name)).getText().toString());

        // The mic icon ends the attempt: the state returns to disconnected and the GATT link is
        // closed, not only disconnected.
        list.findViewById(R.id.iv_handmic_scanactivity).performClick();
        host.run(300);
        assertEquals("手咪已断开，点击重新连接", state(list));
        assertTrue(shadowOf(mic.link()).isClosed());
    }

    @Test
    public void handMicSetsUpItsKeyAndCheckReportsItsButtonAndConnectsAgainAfterTheLinkDrops() {
        shadowOf(adapter).setEnabled(true);
        openDeviceList();
        Mic mic = new Mic();
        tapMic(mic);
        assertTrue(until(() -> ShadowToast.showedToast("手咪认证失败")));
        // The key notifies, and a key of ten letters or digits was written to the check and read back 2 s later.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, mic.config.getValue());
        // The key written to the check is read from the newest link, and the read that follows
        // must return the same bytes.
        byte[] written = shadowOf(mic.link()).getLatestWrittenBytes();
        assertTrue(new String(written).matches("[A-Za-z0-9]{10}"));
        assertArrayEquals(written, shadowOf(mic.link()).getLatestReadBytes());

        // 0xAB is a press and 0xCD a release. Each count is 1 because exactly one matching
        // broadcast was sent.
        mic.notify(mic.key, 0xAB);
        host.run(200);
        assertEquals(1, sent("com.android.poc.key.down").size());
        mic.notify(mic.key, 0xCD);
        host.run(200);
        assertEquals(1, sent("com.android.poc.key.up").size());
        // Another characteristic's notification is no press.
        mic.notify(mic.auth, 0xAB);
        host.run(200);
        assertEquals(1, sent("com.android.poc.key.down").size());

        MainActivity main = (MainActivity) host.activities().get(0);
        // The main activity keeps the disconnect tone as a private MediaPlayer, reached here by
        // reflection.
        MediaPlayer tone = ReflectionHelpers.getField(main, "blueTouch");
        assertFalse(tone.isPlaying());
        // The link is ended by the phone's stack (status 22): the tone plays, and the phone connects again.
        shadowOf(mic.device).simulateGattConnectionChange(22, BluetoothGatt.STATE_DISCONNECTED);
        host.run(300);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
        // The reconnect goes through the interceptor again, so a second link appears and must
        // itself report connected.
        assertTrue(until(() -> mic.links.size() == 2 && shadowOf(mic.link()).isConnected()));
    }

    // ---- rules and error paths ----

    @Test
    public void aScanLeftRunningEndsAfter15SecondsAndIsTriedOnceMore10SecondsLater() {
        shadowOf(adapter).setEnabled(true);
        DeviceSettingActivity list = openDeviceList();
        android.widget.Button scan = list.findViewById(R.id.btn_scan_ble);
        scan.performClick();
        String[] seen = new String[5];
        // Steps are cumulative: 14, 15, 25, 40 and 100 s after the click. The scan runs until 15
        // s, restarts at 25 s (10 s after stopping), stops again at 40 s, and is still off at 100
        // s, so it is retried only once.
        long[] after = {14, 1, 10, 15, 60};
        for (int i = 0; i < after.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(after[i]));
            seen[i] = scan.getText().toString();
        }
        assertArrayEquals(new String[]{"停止搜索", "搜索手咪", "停止搜索", "搜索手咪", "搜索手咪"}, seen);
        // After the retry has ended, no scan callback remains registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aRequestTheMicLeavesUnansweredTimesOutAndOneItRefusesFailsAtOnce() {
        shadowOf(adapter).setEnabled(true);
        DeviceSettingActivity list = openDeviceList();
        // A read-only descriptor sets up the later refusal, and with answers false the first link
        // never reports connected.
        Mic mic = new Mic(BluetoothGattDescriptor.PERMISSION_READ);
        mic.answers = false;
        tapMic(mic);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The watchdog gives the connection 10 s of real time, here while the phone's clock stands.
        long end = System.currentTimeMillis() + 12000;
        // Only the looper's queued work runs here; its clock is not advanced. Sleeping 50 ms per
        // pass lets real time reach the watchdog's 10 s within a 12 s limit.
        while (sent("com.xtremeprog.sdk.ble.request_failed").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertFalse("a timeout is reported", sent("com.xtremeprog.sdk.ble.request_failed").isEmpty());
        Intent failed = sent("com.xtremeprog.sdk.ble.request_failed").get(0);
        // The failure broadcast names the request type, the result code's ordinal and the device
        // address.
        assertEquals(BleCommand.CommandType.CONNECT_GATT, failed.getSerializableExtra("REQUEST"));
        assertEquals(BleCommand.ResultCode.TIMEOUT.ordinal(), failed.getIntExtra("REASON", -1));
        assertEquals(ADDRESS, failed.getStringExtra("ADDRESS"));
        // A single status_abnormal broadcast goes out with the timeout.
        assertEquals(1, sent("com.xtremeprog.sdk.ble.status_abnormal").size());
        // After 15 s the list gives the mic up.
        assertEquals("正在连接手咪…", state(list));
        // Fifteen seconds of looper time make the list fall back to the disconnected state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("手咪已断开，点击重新连接", state(list));

        // Answering now, it refuses to have its key notify: that fails at once, and no check follows.
        mic.answers = true;
        // Clearing the broadcasts makes get(0) below the failure of this second attempt, not the
        // earlier timeout.
        shadowOf(host.app).clearBroadcastIntents();
        tapMic(mic);
        host.run(1000);
        assertTrue(shadowOf(mic.link()).isConnected());
        assertFalse("a failure is reported", sent("com.xtremeprog.sdk.ble.request_failed").isEmpty());
        failed = sent("com.xtremeprog.sdk.ble.request_failed").get(0);
        assertEquals(BleCommand.CommandType.NOTIFICATION_KEY, failed.getSerializableExtra("REQUEST"));
        assertEquals(BleCommand.ResultCode.RESULT_FAILED.ordinal(), failed.getIntExtra("REASON", -1));
        // The check characteristic was never written, which shows the flow stopped at the refused
        // notification setup.
        assertNull(mic.auth.getValue());
    }

    @Test
    public void aRequestInFlightWhenTheMicDropsTheLinkFailsAtOnce() {
        shadowOf(adapter).setEnabled(true);
        openDeviceList();
        Mic mic = new Mic();
        // With discovery unanswered, the phone connects and then waits on its DISCOVER_SERVICE
        // request.
        mic.discovers = false;
        tapMic(mic);
        assertTrue(until(() -> !mic.links.isEmpty() && shadowOf(mic.link()).isConnected()));
        host.run(500);
        // Half a second after connecting, nothing has failed yet, so the failure that follows
        // comes from the dropped link.
        assertTrue(sent("com.xtremeprog.sdk.ble.request_failed").isEmpty());
        // The mic ends the link (status 19) while the phone waits for its services.
        shadowOf(mic.device).simulateGattConnectionChange(19, BluetoothGatt.STATE_DISCONNECTED);
        host.run(500);
        assertFalse("a failure is reported", sent("com.xtremeprog.sdk.ble.request_failed").isEmpty());
        Intent failed = sent("com.xtremeprog.sdk.ble.request_failed").get(0);
        // The pending discovery is the request reported, and it fails with RESULT_FAILED rather
        // than waiting for a timeout.
        assertEquals(BleCommand.CommandType.DISCOVER_SERVICE, failed.getSerializableExtra("REQUEST"));
        assertEquals(BleCommand.ResultCode.RESULT_FAILED.ordinal(), failed.getIntExtra("REASON", -1));
    }
}
