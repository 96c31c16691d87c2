/*
 * Lists nearby Bluetooth LE handheld microphones reported by InterpttService and lets the user
 * scan for them, connect to them or disconnect them. onCreate starts the service if it is not
 * already running, binds to it and builds the list. When binding completes, the connection
 * callback registers serviceObserver. Its callbacks rebuild deviceBeans and refresh a header that
 * shows the current target handmic's icon, spinner, state text and name. Scan, row and header taps
 * all go through mService and do nothing while it is null. onDestroy unregisters the observer
 * before it unbinds.
 */
package com.mivelix.anbao.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.model.DeviceBean;
import com.mivelix.anbao.utils.AppCommonUtil;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingActivity extends BaseActivity {

    /**
     * Class name given to AppCommonUtil.isServiceRunning, so onCreate calls startService only when
     * the service is not running yet.
     */
    private static final String INTERPTT_SERVICE = "com.belletor.pttlib.service.InterpttService";

    /**
     * Set in onServiceConnected and cleared on disconnect or destroy, so it is null until binding
     * completes; the view listeners check it before use.
     */
    private InterpttService mService;
    private ServiceConnection mServiceConnection = null;
    /**
     * Holds the result of bindService; onDestroy calls unbindService only when this is true.
     */
    private boolean mServiceBind = false;

    private ListView devicesList;
    private EBCommonAdapter<DeviceBean> deviceAdapter;
    /**
     * Backing list shared with deviceAdapter; the observer changes it and then calls
     * notifyDataSetChanged so the ListView redraws.
     */
    private List<DeviceBean> deviceBeans = new ArrayList<>();

    private TextView titleName;
    private Button btn_scan_ble;

    private TextView mTVConnectionState;
    private ImageView mIVHandmicCircle;
    private ImageView mIVHandmic;

    private TextView tv_name;

    /**
     * Receives service callbacks only after onServiceConnected registers it; each handler updates
     * deviceBeans, the scan button or the header views.
     */
    private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
        @Override
        public void onTargetHandmicStateChanged(BluetoothDevice newDevice, InterpttService.HandmicState newState) {
            // The header is redrawn from the service's target state first; then the row whose
            // BluetoothDevice equals newDevice takes the new state, and the loop stops at the
            // first match.
            refreshTargetHandmic();
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                DeviceBean deviceBean = deviceAdapter.getItem(i);
                if (deviceBean.getDevice().equals(newDevice)) {
                    deviceBean.setState(newState);
                    deviceBeans.set(i, deviceBean);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // Once a handmic reaches HANDMIC_CONNECTED, scanning is switched off.
            if (newState == InterpttService.HandmicState.HANDMIC_CONNECTED) {
                mService.scanLeDevice(false);
            }
        }

        @Override
        public void onLeDeviceScanStarted(boolean started) {
            refreshTargetHandmic();
            // The button label toggles between the stop and search texts; a new scan empties the
            // list so that it shows only devices found in this scan.
            btn_scan_ble.setText(started ? R.string.stop_search_handmic : R.string.search_handmic);
            if (started) {
                deviceBeans.clear();
                deviceAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLeDeviceFound(BluetoothDevice device) {
            // Repeat reports are dropped by comparing MAC addresses, so a device that advertises
            // twice in one scan gets one row; new rows start as HANDMIC_DISCONNECTED.
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                DeviceBean listed = deviceAdapter.getItem(i);
                if (listed.getDevice().getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            DeviceBean deviceBean = new DeviceBean(device, InterpttService.HandmicState.HANDMIC_DISCONNECTED);
            if (!deviceBeans.contains(deviceBean)) {
                deviceBeans.add(deviceBean);
            }
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onBleButtonDown(boolean hasTalker) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        //透明状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏文字颜色及图标为深色
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // The same intent is used to start and to bind; with flags 0, bindService does not create
        // the service itself, which is why startService runs first when the service is not
        // running.
        Intent serviceIntent = new Intent(this, InterpttService.class);
        // Must run before bindService so that mServiceConnection is non-null when it is passed in.
        initServiceConnection();
        if (!AppCommonUtil.isServiceRunning(this, INTERPTT_SERVICE)) {
            startService(serviceIntent);
        }
        mServiceBind = bindService(serviceIntent, mServiceConnection, 0);

        // initView must come before setDeviceAdapter because the adapter is attached to
        // devicesList, which initView looks up.
        initView();
        setDeviceAdapter();
    }

    private void setDeviceAdapter() {
        deviceAdapter = new EBCommonAdapter<DeviceBean>(this, deviceBeans, R.layout.item_devices) {
            @Override
            public void setViewValue(EBViewHolder holder, DeviceBean device) {
                TextView device_address = (TextView) holder.getView(R.id.device_address);
                TextView device_name = (TextView) holder.getView(R.id.device_name);
                ImageView iv_device_ready = (ImageView) holder.getView(R.id.iv_device_ready);
                // Show the name with the last two characters of the address,
                // or a placeholder text when the device has no name.

                String name = device.getDevice().getName();
                // For a 17-character MAC such as AA:BB:CC:DD:EE:F1 and the name Mic, substring(15,
                // 17) yields F1, so the row reads Mic-F1.
                if ((name != null) && (name.length() > 0)
                        && (device.getDevice().getAddress() != null)) {
                    device_name.setText(name + "-" + device.getDevice().getAddress().substring(15, 17));
                } else {
                    device_name.setText(R.string.unknown_device);
                }
                device_address.setText(device.getDevice().getAddress());

                // HANDMIC_DISCONNECTED shows the disconnected icon; connected and any other state,
                // such as connecting, show the connected icon.
                if (device.getState() == InterpttService.HandmicState.HANDMIC_CONNECTED) {
                    iv_device_ready.setImageResource(R.mipmap.handmic_connected);
                } else if (device.getState() == InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
                    iv_device_ready.setImageResource(R.mipmap.handmic_disconnected);
                } else {
                    iv_device_ready.setImageResource(R.mipmap.handmic_connected);
                }
            }
        };
        devicesList.setAdapter(deviceAdapter);
        devicesList.setOnItemClickListener((parent, view, position, id) -> {
            DeviceBean device = (DeviceBean) parent.getItemAtPosition(position);

            // Taps are ignored while the service is not bound.
            if (device == null || mService == null)
                return;
            // A tap first drops the current target and then sleeps 200 ms on the UI thread,
            // ignoring interruption, before it connects; a tap on a row already marked connected
            // therefore only disconnects it.
            mService.disconnectTargetDevice(true);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (device.getState() != InterpttService.HandmicState.HANDMIC_CONNECTED) {
                mService.connectDevice(device.getDevice());
            }
        });
    }

    private void initView() {
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        // The left title view doubles as the back button and closes the screen through
        // Util.finish.
        titleName = (TextView) findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setText("设备列表");
        devicesList = (ListView) findViewById(R.id.devicesList);
        btn_scan_ble = (Button) findViewById(R.id.btn_scan_ble);
        // Reads the service's scanning flag and asks for the opposite, so this one button both
        // starts and stops a scan.
        btn_scan_ble.setOnClickListener(v -> {
            if (mService != null) {
                boolean started = mService.getIsBleScanning();
                mService.scanLeDevice(!started);
            }
        });
        titleName.setOnClickListener(v -> Util.finish(this));

        mIVHandmic = (ImageView) findViewById(R.id.iv_handmic_scanactivity);
        // A connected or connecting target is disconnected; a disconnected state starts a scan;
        // any other state does nothing.
        mIVHandmic.setOnClickListener(v -> {
            if (mService != null) {
                InterpttService.HandmicState state = mService.getTargetHandmicState();
                if (state == InterpttService.HandmicState.HANDMIC_CONNECTED || state == InterpttService.HandmicState.HANDMIC_CONNECTING) {
                    mService.disconnectTargetDevice(true);
                } else if (state == InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
                    mService.scanLeDevice(true);
                }
            }
        });
        mIVHandmicCircle = (ImageView) findViewById(R.id.iv_handmic_circle);
        mTVConnectionState = (TextView) findViewById(R.id.tv_handmic_connection_state);
        tv_name = (TextView) findViewById(R.id.tv_name);
    }

    private void initServiceConnection() {
        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The observer is registered here rather than in onCreate, so its callbacks cannot
                // arrive before mService is set; the header is then refreshed at once to show the
                // current state.
                InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
                mService = binder.getService();
                mService.registerObserver(serviceObserver);
                refreshTargetHandmic();
            }

            public void onServiceDisconnected(ComponentName className) {

                // Clearing mServiceConnection also makes onDestroy skip unbindService.
                mService = null;
                mServiceConnection = null;
            }
        };
    }

    /**
     * Redraws the header from the target state: connected stops and hides the spinner; connecting
     * shows and spins it; disconnected spins it only while a scan runs and otherwise shows the
     * reconnect prompt.
     */
    private void refreshTargetHandmic() {
        if (mService == null) {
            return;
        }
        InterpttService.HandmicState state = mService.getTargetHandmicState();
        switch (state) {
            case HANDMIC_CONNECTED:
                mIVHandmic.setImageResource(R.mipmap.handmic_connected);
                mIVHandmicCircle.clearAnimation();
                mIVHandmicCircle.setVisibility(View.INVISIBLE);
                mTVConnectionState.setText(getString(R.string.device_ok_click_to_disconnect));
                break;
            case HANDMIC_CONNECTING:
                mIVHandmic.setImageResource(R.mipmap.handmic_connected);
                mIVHandmicCircle.setVisibility(View.VISIBLE);
                mIVHandmicCircle.startAnimation(AppCommonUtil.createRotateAnimation());
                mTVConnectionState.setText(getString(R.string.connecting_device));
                break;
            case HANDMIC_DISCONNECTED:
                boolean scanning = mService.getIsBleScanning();
                mIVHandmic.setImageResource(R.mipmap.handmic_disconnected);
                if (scanning) {
                    mIVHandmicCircle.setVisibility(View.VISIBLE);
                    mIVHandmicCircle.startAnimation(AppCommonUtil.createRotateAnimation());
                    mTVConnectionState.setText(getString(R.string.scaning_device));
                } else {
                    mIVHandmicCircle.clearAnimation();
                    mIVHandmicCircle.setVisibility(View.INVISIBLE);
                    mTVConnectionState.setText(getString(R.string.device_disc_click_to_reconnect));
                }
                break;
        }
        // The return value of getHandmicInfo is not used here; the name label is left empty when
        // the service reports no target name.
        mService.getHandmicInfo();
        String name = mService.getCurrentTargetDeviceName();

        if (name != null) {
            tv_name.setText(name);
        } else {
            tv_name.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before unbinding so that callbacks stop reaching this activity's
        // views; when mService is already null, none of this runs, unbindService included.
        if (mService != null) {
            mService.unregisterObserver(serviceObserver);
            if (mServiceConnection != null) {
                if (mServiceBind) {
                    unbindService(mServiceConnection);
                }
                mServiceConnection = null;
            }
            mService = null;
        }
        super.onDestroy();
    }
}
