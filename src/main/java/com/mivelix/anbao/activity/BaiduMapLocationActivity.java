/*
 * Map screen with two modes, chosen by whether the latitude extra is present. In viewing mode it
 * drops a fixed marker on the given point and shows the given address; no geocoder or location
 * client is created. In picking mode a single location fix recentres the map. Every finished map
 * movement then sets latLng to the new centre, moves the pin there and starts a reverse geocode
 * whose answer fills mAddress. The send button returns whatever latLng and mAddress hold at the
 * moment of the tap.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.utils.StatusBarUtil;

/**
 * A chat location on the map. With the extras latitude, longitude (double, BD-09) and address it
 * shows that point. Without them it is a picker: the map starts at the phone's position, the pin
 * follows the map centre, and 发送 returns latitude, longitude and the centre's address.
 */
public class BaiduMapLocationActivity extends BaseActivity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView tvAddress;
    private LocationClient mLocationClient;
    private GeoCoder mCoder;
    private Marker marker;
    /**
     * latLng and mAddress form the picker's result and are replaced on each finished map move;
     * mAddress is null until the geocoder answers for the current centre.
     */
    private LatLng latLng;
    private String mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidumap);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        tvAddress = findViewById(R.id.tv_address);
        mMapView = findViewById(R.id.mMapView);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        Intent intent = getIntent();
        if (intent.hasExtra("latitude")) {
            // A missing longitude falls back to 0; the point is used as given, with no coordinate
            // conversion.
            LatLng point = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
            // Viewing mode sets no map status listener, so moving the map later changes neither
            // the marker nor the address.
            mBaiduMap.addOverlay(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_markc)));
            moveTo(point);
            tvAddress.setText(intent.getStringExtra("address"));
        } else {
            initPicker();
        }
    }

    private void initPicker() {
        TextView send = findViewById(R.id.txt_right);
        // The right-hand text button stays hidden unless picking.
        send.setVisibility(View.VISIBLE);
        // Without a picked point the result carries no address, which the caller reports as
        // 无法获取到您的位置信息.
        send.setOnClickListener(v -> {
            Intent data = new Intent();
            // latLng stays null until the first map move has finished, for instance when the
            // location fix failed; the result is then still RESULT_OK.
            if (latLng != null) {
                data.putExtra("latitude", latLng.latitude);
                data.putExtra("longitude", latLng.longitude);
                // May be null when the tap comes before the geocoder answers for the current
                // centre.
                data.putExtra("address", mAddress);
            }
            setResult(RESULT_OK, data);
            finish();
        });

        mCoder = GeoCoder.newInstance();
        mCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // An answer for an older centre is dropped.
                if (result.error == SearchResult.ERRORNO.NO_ERROR && result.getLocation() == latLng) {
                    mAddress = result.getAddress();
                    tvAddress.setText(mAddress);
                }
            }
        });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // The picked point is the map centre; its address is unknown until the geocoder
                // answers.
                latLng = mapStatus.target;
                mAddress = null;
                tvAddress.setText(null);
                // Only one pin is kept: the previous one is removed before a new marker is added
                // at the centre.
                if (marker != null) {
                    marker.remove();
                }
                marker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.b_poi_hl)));
                // Asynchronous; the answer arrives in onGetReverseGeoCodeResult, possibly after
                // further moves.
                mCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
            }
        });

        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        // High-accuracy mode with GPS on, plus bd09ll coordinates, so fixes match the map's BD-09
        // points without conversion.
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // One fix: after it the user moves the map.
        option.setScanSpan(0);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                int type = location.getLocType();
                // Only GPS and network fixes move the map; any other result type shows the
                // location failure toast and leaves the map where it is.
                if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation) {
                    // The animation ends in onMapStatusChangeFinish, so the phone's position
                    // becomes the first picked point and is geocoded.
                    moveTo(new LatLng(location.getLatitude(), location.getLongitude()));
                } else {
                    Toast.makeText(context, R.string.fail_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mLocationClient.start();
    }

    private void moveTo(LatLng point) {
        // Zooms in to 17 only when the map is farther out: for example, zoom 12 becomes 17 but 19
        // is kept. It then animates the centre to the point.
        if (mBaiduMap.getMapStatus().zoom < 17) {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17));
        }
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(point));
    }

    @Override
    protected void onResume() {
        // MapView must receive the activity's lifecycle calls to resume and pause its rendering.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover viewing mode, where neither the location client nor the geocoder
        // was created.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        if (mCoder != null) {
            mCoder.destroy();
        }
        mMapView.onDestroy();
        super.onDestroy();
    }
}
