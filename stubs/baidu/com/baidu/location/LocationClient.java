/* Stand-in for the Baidu Location SDK's client, which no registry serves: hands on to Android's LocationManager and Geocoder and delivers each BDLocation on the main looper. */
package com.baidu.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordTrans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final List<BDAbstractLocationListener> abstractListeners = new ArrayList<>();
    /** The providers asked for updates since start; empty when none can be used. */
    private final List<String> providers = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    /** Set while a delivery waits for the first fix. */
    private boolean waiting;
    private int foregroundId;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        abstractListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        abstractListeners.remove(listener);
    }

    /**
     * Asks the phone's GPS (if setOpenGps) and network providers for fixes and delivers the
     * newest one as soon as there is one, then every scan span if that is 1000 ms or more. With
     * no usable provider or no location permission, each delivery is a TypeCriteriaException.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        providers.clear();
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The location mode is never consulted: only openGps and the enabled providers
                // decide. Network fixes come from Android's network provider, not Baidu's location
                // servers.
                if ((option.openGps || !provider.equals(LocationManager.GPS_PROVIDER)) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, updates, Looper.getMainLooper());
                    providers.add(provider);
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(updates);
            providers.clear();
        }
        handler.post(tick);
    }

    public void stop() {
        started = false;
        waiting = false;
        handler.removeCallbacks(tick);
        manager.removeUpdates(updates);
    }

    /**
     * The SDK keeps its locating service in the foreground; here the notification is shown
     * under the given id.
     */
    public void enableLocInForeground(int id, Notification notification) {
        foregroundId = id;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * Cancels the notification only, and only when asked; the SDK also takes its locating service
     * out of the foreground.
     */
    public void disableLocInForeground(boolean removeNotification) {
        if (removeNotification) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(foregroundId);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Location fix = newestFix();
            if (fix == null && !providers.isEmpty()) {
                waiting = true;
                return;
            }
            deliver(fix);
        }
    };

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (waiting) {
                waiting = false;
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Location newestFix() {
        Location newest = null;
        for (String provider : providers) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /**
     * Hands the fix (null: none to be had) to every listener, then plans the next one.
     */
    private void deliver(Location fix) {
        // Without a fix the coordinates are 0 here, whereas the SDK reports 4.9E-324 for them.
        BDLocation location = fix == null
                ? new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, 0, null, new Address(null))
                : toBDLocation(fix);
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
        for (BDAbstractLocationListener listener : new ArrayList<>(abstractListeners)) {
            listener.onReceiveLocation(location);
        }
        if (!started) {
            return;
        }
        if (option.scanSpan >= 1000) {
            handler.postDelayed(tick, option.scanSpan);
        } else {
            manager.removeUpdates(updates);
        }
    }

    private BDLocation toBDLocation(Location fix) {
        String addrStr = null;
        String city = null;
        if (option.isNeedAddress) {
            try {
                List<android.location.Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    android.location.Address address = found.get(0);
                    // The Geocoder's first address line stands in for the SDK's formatted address,
                    // so its form depends on the device's geocoding service.
                    addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                    city = address.getLocality();
                }
            } catch (IOException e) {
                // No geocoding service: the fix comes without an address.
            }
        }
        LatLng point = "bd09ll".equals(option.coorType)
                ? CoordTrans.wgs84ToBd09(fix.getLatitude(), fix.getLongitude())
                : new LatLng(fix.getLatitude(), fix.getLongitude());
        int type = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        // Android gives m/s; the SDK gives km/h.
        return new BDLocation(type, point.latitude, point.longitude, fix.getAccuracy(), fix.getSpeed() * 3.6f, addrStr, new Address(city));
    }
}
