/*
 * Plans and shows a driving route between a start and an end point on a Baidu map, and hands the
 * end point to an external navigation app. The end point comes from intent extras in
 * getBaiduLocation, and the first usable location fix becomes the start point. startSearch asks
 * for a route only once both nodes exist, and the route listener draws the first route line and
 * fills the time and distance panel. When the user edits a point, locationType decides whether
 * setAddress writes the start or the end. Candidates come either from typed suggestions
 * (editBeanList) or from a map pick, where a reverse geocode and then a nearby POI search fill
 * beanList. onCreate must wire the views before the search clients, and onDestroy stops location
 * and destroys every search client.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.mivelix.anbao.R;
import com.mivelix.anbao.adapters.EBCommonAdapter;
import com.mivelix.anbao.adapters.EBViewHolder;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.dialog.NavDialog;
import com.mivelix.anbao.model.NavMapBean;
import com.mivelix.anbao.utils.BigUtils;
import com.mivelix.anbao.utils.DrivingRouteOverlay;
import com.mivelix.anbao.utils.StatusBarUtil;
import com.mivelix.anbao.utils.Util;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapNavActivity extends BaseActivity implements View.OnClickListener {
    private MapView mMapView = null;
    /**
     * Only the first GPS or network fix sets the start node and recentres the map; later fixes
     * only refresh city.
     */
    private boolean isFristLocation = true;
    private BaiduMap mBaiduMap;
    private LocationClient mLocationClient;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Route endpoints in bd09ll coordinates; startSearch does nothing useful until both are
     * non-null, and the launchers and buLocation read enNode directly.
     */
    private PlanNode stNode;
    private PlanNode enNode;
    /**
     * stAddress and edAddress are the labels for the two nodes. mapAddress keeps the address from
     * the intent so the route listener can tell whether the end was changed. city stays null until
     * a fix carries an address.
     */
    private String stAddress,mapAddress,edAddress,city,zaijingID;
    private RelativeLayout title;
    private ImageView back,type,mapSelect,editBack;
    private LinearLayout destinationSelect,tvBack;
    private TextView startText,endText;
    private EditText destinationEdit;
    /**
     * Set when the edit field is tapped; hideKeyboard only toggles the soft input while this is
     * true, so a toggle never opens a keyboard that was not shown.
     */
    private boolean isInputMethodManager = false;
    private ListView destinationList,editList;
    private RoutePlanSearch mSearch;
    /**
     * adapter renders beanList (map-pick results) and editAdapter renders editBeanList (typed
     * suggestions); each list is owned by its adapter and edited in place, then notified.
     */
    private EBCommonAdapter<NavMapBean> adapter,editAdapter;
    private PoiSearch mPoiSearch;
    private GeoCoder mCoder;
    private SuggestionSearch mSuggestionSearch;
    private Marker marker;
    private DrivingRouteOverlay overlay;
    /**
     * locationType is 0 while editing the start and 1 while editing the end. It picks the target
     * of setAddress, the row button label, the marker icon and the fallback point used when
     * picking on the map.
     */
    private int locationType = 0,zaijingType;
    /**
     * Filled by the reverse geocode and then by nearby POI results; the adapter always renders row
     * 0 with the fixed highlighted label, whatever entry sits there.
     */
    private List<NavMapBean> beanList = new ArrayList<>();
    private List<NavMapBean> editBeanList = new ArrayList<>();
    private RelativeLayout startNav;
    private TextView navTiem,navDistance;
    private Button startNavBtn;
    private NavDialog dialog;
    private Button zaijingLocation;
    private Button bx_location;
    /**
     * Both pairs read the same extras, with 0 meaning the extra was absent.
     */
    private double lat,lon;
    private double mapLat,mapLon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_nav);
        // Must run before initView, which writes edAddress into endText.
        getBaiduLocation();

        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);

        // Views must exist before startLocation, setAdapter and initEditList, which use mMapView,
        // destinationList and editList.
        initView();
        startLocation();
        // Creates mSearch; startSearch skips the request while mSearch is still null.
        routePlanSearch();
        setAdapter();
        initPoiSearch();
        initGeoCoder();
        initSuggestionSearch();
        initEditList();
    }

    private void initEditList() {
        // Each suggestion row shows its distance from the start node: DistanceUtil returns metres,
        // which are divided by 1000 before BigUtils formats them, so 2350 m becomes 2.35 before
        // formatting.
        editAdapter = new EBCommonAdapter<NavMapBean>(MapNavActivity.this,editBeanList,R.layout.item_map_nav) {
            @Override
            public void setViewValue(EBViewHolder holder, final NavMapBean data) {
                TextView name = (TextView) holder.getView(R.id.map_item_name);
                TextView address = (TextView) holder.getView(R.id.map_item_address);
                TextView distance = (TextView) holder.getView(R.id.map_tv);

                distance.setVisibility(View.VISIBLE);
                distance.setText(BigUtils.getBigDecimal1(DistanceUtil.getDistance(new LatLng(data.getBaiduLat(),data.getBaiduLon()),new LatLng(stNode.getLocation().latitude,stNode.getLocation().longitude)) / 1000) + "km");
                name.setText(data.getName());
                address.setText(data.getAddtess());
            }
        };
        editList.setAdapter(editAdapter);

        // Tapping a suggestion commits it as the start or the end, depending on locationType.
        editList.setOnItemClickListener((parent, view, position, id) -> {
            NavMapBean bean = (NavMapBean) parent.getItemAtPosition(position);
            setAddress(bean.getBaiduLat(),bean.getBaiduLon(),bean.getAddtess(),bean.getName());
        });
    }

    private void initSuggestionSearch() {
        mSuggestionSearch = SuggestionSearch.newInstance();
        // A failed or null result shows a toast, but any suggestions still present are added.
        // Entries missing a key, city, district or point are skipped, and the address is built as
        // city-district-key, so A, B, C gives "A-B-C". The list is not cleared here; the text
        // watcher clears it before each request.
        mSuggestionSearch.setOnGetSuggestionResultListener(suggestionResult -> {
            if (suggestionResult == null || suggestionResult.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(this, "未找到相关地点", Toast.LENGTH_SHORT).show();
            }
            if(suggestionResult != null && suggestionResult.getAllSuggestions() != null) {
                for(SuggestionResult.SuggestionInfo item : suggestionResult.getAllSuggestions()) {
                    if (item == null || item.key == null || item.city ==null || item.district==null || item.pt == null) {
                        continue;
                    }
                    editBeanList.add(new NavMapBean(item.key,item.city + "-" +item.district + "-" + item.key,item.pt.latitude,item.pt.longitude));
                }
                editAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startSuggestionSearch(String keyword) {
        // Until a fix supplies a city, suggestions are limited to a fixed city name.
        if(city != null) {
            mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).city(city).keyword(keyword));
        }else {
            mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).city("长沙市").keyword(keyword));
        }
    }

    private void initGeoCoder() {
        mCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener onGetGeoCoderResultListener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {}

            // On a successful reverse geocode, the picked point is added first under the sentinel
            // name, and then a nearby POI search around the same point appends more rows. A
            // failure adds nothing and starts no POI search, so the list stays as the caller
            // cleared it.
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                //如果反编码成功
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR){
                    beanList.add(new NavMapBean("选中位置",result.getAddress(),result.getLocation().latitude,result.getLocation().longitude));
                    startPoiSearch(result.getLocation());
                }
            }
        };
        mCoder.setOnGetGeoCodeResultListener(onGetGeoCoderResultListener);
    }

    private void startGeoCoder(LatLng target) {
        // Asynchronous; the answer arrives in onGetReverseGeoCodeResult.
        mCoder.reverseGeoCode(new ReverseGeoCodeOption().location(target).newVersion(500));
    }

    private void initPoiSearch() {
        mPoiSearch = PoiSearch.newInstance();
        //初始化poi检索结果监听者判断结果，这里只判断了是否为NULL
        OnGetPoiSearchResultListener onGetPoiSearchResultListener = new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // A null result is ignored. A non-null one appends every POI in order and notifies
                // the adapter even when none were found, so a cleared list is redrawn empty.
                if (result != null){
                    if (result.getAllPoi() != null && result.getAllPoi().size() > 0){
                        for(PoiInfo item : result.getAllPoi()) {
                            beanList.add(new NavMapBean(item.name,item.address,item.location.latitude,item.location.longitude));
                        }
                    }

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {}
            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {}

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

            }
        };
        //为poi检索对象设置poi监听者
        mPoiSearch.setOnGetPoiSearchResultListener(onGetPoiSearchResultListener);
    }

    private void startPoiSearch(LatLng target){
        // Searches 500 m around the point with a fixed keyword, first page only; results arrive in
        // onGetPoiResult.
        PoiNearbySearchOption option= new PoiNearbySearchOption().location(target).radius(500).keyword("写字楼").pageNum(0);
        mPoiSearch.searchNearby(option);
    }

    private void setAdapter() {
        adapter = new EBCommonAdapter<NavMapBean>(MapNavActivity.this,beanList,R.layout.item_map_nav) {
            @Override
            public void setViewValue(EBViewHolder holder, final NavMapBean data) {
                TextView name = (TextView) holder.getView(R.id.map_item_name);
                TextView address = (TextView) holder.getView(R.id.map_item_address);
                Button btn = (Button) holder.getView(R.id.map_btn);

                btn.setVisibility(View.VISIBLE);
                // The button label follows locationType, and tapping it commits the row through
                // setAddress.
                if(locationType == 0) {
                    btn.setText("设为起点");
                }else {
                    btn.setText("设为终点");
                }
                // Row 0 is shown as the picked location, in the highlight colour and with the
                // fixed label.
                if(holder.mPosition == 0) {
                    name.setTextColor(getResources().getColor(R.color.status_text_bg));
                    name.setText("选中位置");
                }else{
                    name.setTextColor(getResources().getColor(R.color.black_taskname));
                    name.setText(data.getName());
                }
                address.setText(data.getAddtess());
                btn.setOnClickListener(view -> setAddress(data.getBaiduLat(),data.getBaiduLon(),data.getAddtess(),data.getName()));
            }
        };
        destinationList.setAdapter(adapter);
    }

    /**
     * Writes the point into the start or end node, depending on locationType. The visible label is
     * the name, except for the sentinel name, which shows the address instead. It then requests a
     * route, removes the pick marker and closes the picker.
     */
    private void setAddress(double lat,double lon,String address,String name) {
        if(locationType == 0) {
            stNode = PlanNode.withLocation(new LatLng(lat,lon));
            stAddress = address;
            if(!name.equals("选中位置")) {
                startText.setText(name);
            }else {
                startText.setText(address);
            }
        }else {
            enNode = PlanNode.withLocation(new LatLng(lat,lon));
            edAddress = address;
            if(!name.equals("选中位置")) {
                endText.setText(name);
            }else {
                endText.setText(address);
            }
        }
        startSearch();
        if(marker != null) {
            this.marker.remove();
        }
        hideSelectAddress();
    }

    /**
     * The dialog is created once and reused; each of its three callbacks starts one launcher.
     */
    private void startNav() {
        if(dialog == null) {
            dialog = new NavDialog(this,R.style.ShareDialog);

            dialog.setDialogInterface(new NavDialog.NavInterface() {
                @Override
                public void baiduNav() {
                    baiduMap();
                }

                @Override
                public void gaodeNav() {
                    gaodeMap();
                }

                @Override
                public void tencentNav() {
                    tencentMap();
                }
            });
        }

        dialog.show();
    }

    /**
     * Requires enNode. If the app is installed, its driving-direction URI gets the end point in
     * BD-09 coordinates as is. Otherwise a toast is shown and the store page for the package opens
     * through a market: URI.
     */
    public void baiduMap() {
        if (Util.isAvilible(this, "com.baidu.BaiduMap")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("baidumap://map/direction?" + "destination=" + enNode.getLocation().latitude + "," + enNode.getLocation().longitude + "&mode=driving"));
            startActivity(intent);
        }else {
            Toast.makeText(this, "您尚未安装百度地图", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + "com.baidu.BaiduMap");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    /**
     * The end point is converted to GCJ-02 before the URI is built, unlike baiduMap.
     * Intent.getIntent parses the URI string, and on URISyntaxException the trace is printed and
     * nothing is launched. If the package is missing, its store page opens.
     */
    private void gaodeMap() {
        if (Util.isAvilible(this, "com.autonavi.minimap")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");

            intent.addCategory("android.intent.category.DEFAULT");
            intent.setPackage("com.autonavi.minimap");
            try {
                LatLng gaodeLatLng = BD09ToGCJ02(enNode.getLocation());
                intent.setData(Intent.getIntent("amapuri://route/plan/?dlat="
                        + gaodeLatLng.latitude + "&dlon="
                        + gaodeLatLng.longitude + "&d&dev=0&t=0").getData());
                startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(this, "您尚未安装高德地图", Toast.LENGTH_LONG).show();
            Uri uri = Uri.parse("market://details?id=" + "com.autonavi.minimap");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    /**
     * Uses the same GCJ-02 conversion and puts edAddress into the to= parameter. When the package
     * is missing, only a toast is shown, with no store fallback.
     */
    public void tencentMap() {
        if (Util.isAvilible(this, "com.tencent.map")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = null;

            intent.addCategory("android.intent.category.DEFAULT");
            LatLng tencentLatLng = BD09ToGCJ02(enNode.getLocation());
            uri = Uri.parse("qqmap://map/routeplan?type=drive&to=" + edAddress + "&tocoord=" + tencentLatLng.latitude
                    + "," + tencentLatLng.longitude);
            intent.setData(uri);
            startActivity(intent);
        } else {
            Toast.makeText(this, "您尚未安装腾讯地图", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same arithmetic as bdToGaoDe. It takes latitude first but returns longitude first, as {lon,
     * lat}.
     */
    public double[] getGaoDeLat(double bdlat, double bdlon) {
        double x = bdlon -0.0065;
        double y = bdlat -0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lon, gg_lat};
    }

    /**
     * 百度坐标系转高德坐标系
     */
    public static double[] bdToGaoDe(double bdlat, double bdlon) {
        double x = bdlon -0.0065;
        double y = bdlat -0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lon, gg_lat};
    }




    /**
     * 高德坐标系转百度坐标系
     */
    private static double[] gaoDeToBaidu(double gdlon, double gdlat) {
        double x = gdlon, y = gdlat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lon, bd_lat};
    }

    /**
     * 百度坐标系(BD-09)转火星坐标系(GCJ-02)
     * @param latlng 百度坐标
     * @return 火星坐标
     */
    public static LatLng BD09ToGCJ02(LatLng latlng){
        double gg_lon = 0;
        double gg_lat = 0;

        double x = latlng.longitude -0.0065;
        double y = latlng.latitude -0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        gg_lon = z * Math.cos(theta);
        gg_lat = z * Math.sin(theta);
        latlng = new LatLng(gg_lat, gg_lon);

        return latlng;
    }

    /**
     * 火星坐标系(GCJ-02)转百度坐标系(BD-09)
     * @param latlng 火星坐标
     * @return 百度坐标
     */
    public static LatLng GCJ02ToBD09(LatLng latlng){
        double bd_lon = 0;
        double bd_lat = 0;

        double x = latlng.longitude, y = latlng.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
        bd_lat = z * Math.sin(theta) + 0.006;
        bd_lon = z * Math.cos(theta) + 0.0065;

        latlng = new LatLng(bd_lat, bd_lon);
        return latlng;
    }

    /**
     * Looks up the views and routes every clickable one to onClick. One DrivingRouteOverlay is
     * created on mBaiduMap and reused for every route.
     */
    private void initView() {
        mMapView = (MapView)findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);    // 开启定位图层

        overlay = new DrivingRouteOverlay(mBaiduMap);

        title = (RelativeLayout) findViewById(R.id.map_nav_title);

        type = (ImageView) findViewById(R.id.nav_address_type);
        type.setOnClickListener(this);

        startText = (TextView) findViewById(R.id.nav_my_location);
        startText.setOnClickListener(this);

        endText = (TextView) findViewById(R.id.nav_my_end);
        endText.setOnClickListener(this);
        // Shows the address from the intent, which may be null when the extra is missing.
        endText.setText(edAddress);

        tvBack = (LinearLayout) findViewById(R.id.tv_map_back);
        tvBack.setOnClickListener(this);

        destinationSelect = (LinearLayout) findViewById(R.id.destination_select);
        editBack = (ImageView) findViewById(R.id.edit_back);
        editBack.setOnClickListener(this);

        mapSelect = (ImageView) findViewById(R.id.edit_map_select);
        mapSelect.setOnClickListener(this);

        destinationEdit = (EditText) findViewById(R.id.edit_map_destination);
        destinationList = (ListView) findViewById(R.id.destination_list);

        editList = (ListView) findViewById(R.id.edit_list);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        startNav = (RelativeLayout) findViewById(R.id.start_nav);
        navTiem = (TextView) findViewById(R.id.nav_tiem);
        navDistance = (TextView) findViewById(R.id.nav_distance);

        startNavBtn = (Button) findViewById(R.id.start_nav_map_btn);
        startNavBtn.setOnClickListener(this);

        zaijingLocation = (Button) findViewById(R.id.updata_zaijing_location);
        zaijingLocation.setOnClickListener(this);
        bx_location = (Button) findViewById(R.id.bx_location);
        bx_location.setOnClickListener(this);

        // Every edit clears the suggestion list. Non-empty text then requests new suggestions,
        // which arrive in the listener set up in initSuggestionSearch.
        destinationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                editBeanList.clear();
                editAdapter.notifyDataSetChanged();
                if(!s.toString().equals("")) {
                    startSuggestionSearch(s.toString());
                }
            }
        });

        // Marks the keyboard as shown for hideKeyboard. Setting the same text fires
        // afterTextChanged again, so a fresh suggestion search runs, and selectAll lets new typing
        // replace the old label.
        destinationEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isInputMethodManager =true;
                destinationEdit.setText(destinationEdit.getText().toString());
                destinationEdit.selectAll();
            }
        });
    }

    /**
     * Installed only while picking on the map; showLacation and hideSelectAddress remove it by
     * passing null. Each finished move clears beanList, moves the marker to the new centre and
     * reverse-geocodes it, and that result then starts the POI search.
     */
    private void mapClick() {
        mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {}

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {}

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                beanList.clear();
                showMapStatusChange(mapStatus.target);
                startGeoCoder(mapStatus.target);
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                //这里是拖动时不断回调
            }
        });
    }

    /**
     * The icon follows locationType. Any previous marker is removed before the new one is added,
     * so at most one pick marker is on the map.
     */
    private void showMapStatusChange(LatLng latLng) {
        BitmapDescriptor bitmap = null;
        if(locationType == 0 ) {
            bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.nav_map_st);
        }else {
            bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.nav_map_ed);
        }
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions().position(latLng).icon(bitmap);
        if(marker == null) {
            this.marker = (Marker) mMapView.getMap().addOverlay(option);
        }else {
            marker.remove();
            this.marker = (Marker) mMapView.getMap().addOverlay(option);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Util.finish(this);
                break;
            case R.id.nav_address_type:
                addressType();
                break;
            case R.id.nav_my_location:
                showSelectAddress(0);
                break;
            case R.id.nav_my_end:
                showSelectAddress(1);
                break;
            case R.id.edit_back:
                hideSelectAddress();
                break;
            case R.id.edit_map_select:
                setLacation();
                break;
            case R.id.tv_map_back:
                showLacation();
                break;
            case R.id.start_nav_map_btn:
                startNav();
                break;
            case R.id.updata_zaijing_location:

                break;
            case R.id.bx_location:
                buLocation();
                break;

            default:break;
        }
    }

    /**
     * Passes both endpoints and their labels to WNaviGuideActivity.nav, so both nodes must already
     * be set.
     */
    private void buLocation() {
        WNaviGuideActivity.nav(this,stNode.getLocation().latitude,stNode.getLocation().longitude,stAddress,enNode.getLocation().latitude,enNode.getLocation().longitude,edAddress);
    }

    /**
     * Returns from map picking to the text picker: the list is hidden, the map listener detached,
     * the map recentred and the pick marker removed. When the end is being edited but not yet set,
     * the start node is used instead.
     */
    private void showLacation() {
        tvBack.setVisibility(View.GONE);
        destinationList.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        destinationSelect.setVisibility(View.VISIBLE);
        mMapView.getMap().setOnMapStatusChangeListener(null);
        // Without a point (no fix yet) the map stays where it is.
        if(locationType == 0) {
            if(stNode != null) {
                mapAnimateToPoint(stNode.getLocation().latitude,stNode.getLocation().longitude);
            }
        }else {
            if(enNode != null) {
                mapAnimateToPoint(enNode.getLocation().latitude,enNode.getLocation().longitude);
            } else if(stNode != null) {
                mapAnimateToPoint(stNode.getLocation().latitude,stNode.getLocation().longitude);
            }
        }
        if(marker != null) {
            this.marker.remove();
        }
    }

    /**
     * Enters map picking: clears and shows the result list, attaches the map listener, hides the
     * keyboard and centres on the point being edited. For an unset end, the start node is used.
     */
    private void setLacation() {
        beanList.clear();
        title.setVisibility(View.GONE);
        destinationSelect.setVisibility(View.GONE);
        tvBack.setVisibility(View.VISIBLE);
        destinationList.setVisibility(View.VISIBLE);
        mapClick();
        hideKeyboard();
        if(locationType == 0) {
            setPoiSwarch(stNode);
        }else {
            if(enNode != null) {
                setPoiSwarch(enNode);
            }else {
                setPoiSwarch(stNode);
            }
        }
    }

    /**
     * toggleSoftInput toggles rather than hides, which is why it runs only while the flag says the
     * field was tapped; the flag is reset first.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(MapNavActivity.this.INPUT_METHOD_SERVICE);
        if(imm.isActive()&&isInputMethodManager){
            isInputMethodManager =false;
            //如果开启
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Centres the map on the node, searches nearby POIs around it and places the pick marker
     * there. The POI results append to beanList, which setLacation has just cleared.
     */
    private void setPoiSwarch(PlanNode node) {
        // Before the first fix there is no start point: picking starts at the map's centre.
        if (node == null) {
            node = PlanNode.withLocation(mBaiduMap.getMapStatus().target);
        }
        mapAnimateToPoint(node.getLocation().latitude,node.getLocation().longitude);
        startPoiSearch(node.getLocation());
        showMapStatusChange(node.getLocation());
    }

    /**
     * Swaps the start and end nodes and their labels, hides the panel and requests a route for the
     * swapped pair. If either node is null, startSearch keeps the panel hidden.
     */
    private void addressType() {
        startNav.setVisibility(View.GONE);

        String tempAddress = stAddress;
        PlanNode tempNode = stNode;

        this.stNode = enNode;
        this.stAddress = edAddress;
        startText.setText(stAddress);

        this.enNode = tempNode;
        this.edAddress = tempAddress;
        endText.setText(edAddress);
        startSearch();
    }

    /**
     * Stores which end is being edited, removes the drawn route and opens the editor prefilled
     * with that end's label. The setText call triggers a suggestion search for that label.
     */
    private void showSelectAddress(int type) {
        startNav.setVisibility(View.GONE);
        this.locationType = type;
        title.setVisibility(View.GONE);
        destinationSelect.setVisibility(View.VISIBLE);
        overlay.removeFromMap();
        switch (locationType) {
            case 0:
                destinationEdit.setText(stAddress);
                destinationEdit.setHint("请输入起点");
                break;
            case 1:
                destinationEdit.setText(edAddress);
                destinationEdit.setHint("请输入终点");
                break;
        }
    }

    /**
     * Restores the title bar, detaches the map listener, hides the keyboard and requests a route
     * again, which redraws the overlay removed by showSelectAddress.
     */
    private void hideSelectAddress() {
        title.setVisibility(View.VISIBLE);
        destinationSelect.setVisibility(View.GONE);
        tvBack.setVisibility(View.GONE);
        destinationList.setVisibility(View.GONE);
        mMapView.getMap().setOnMapStatusChangeListener(null);
        hideKeyboard();
        startSearch();
    }

    /**
     * Both coordinates default to 0, so enNode is set only when both are non-zero. A point whose
     * latitude or longitude is exactly 0 is treated as absent.
     */
    private void getBaiduLocation() {
        this.lat = getIntent().getDoubleExtra("BaiduLat",0);
        this.lon = getIntent().getDoubleExtra("BaiduLon",0);

        this.mapLat = getIntent().getDoubleExtra("BaiduLat",0);
        this.mapLon = getIntent().getDoubleExtra("BaiduLon",0);

        this.edAddress = getIntent().getStringExtra("address");
        this.mapAddress = getIntent().getStringExtra("address");
        this.zaijingID = getIntent().getStringExtra("id");
        this.zaijingType = getIntent().getIntExtra("TYPE",0);
        if(lat != 0 && lon != 0) {
            enNode = PlanNode.withLocation(new LatLng(lat,lon));
        }
    }

    /**
     * Needs the search client and both nodes; otherwise the route panel is hidden. The result
     * arrives asynchronously in onGetDrivingRouteResult.
     */
    private void startSearch(){
        if(mSearch !=null && stNode != null && enNode != null ) {
            mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
        }else {
            startNav.setVisibility(View.GONE);
        }
    }

    private void routePlanSearch() {
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult result) {

            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult result) {

            }

            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
                // The extra button is shown only when the end label differs from the intent
                // address and an id extra was given.
                if(drivingRouteResult != null && drivingRouteResult.getRouteLines() != null && drivingRouteResult.getRouteLines().size() > 0) {
                    if(mapAddress != null && !mapAddress.equals(edAddress)){
                        if(zaijingID != null) {
                            zaijingLocation.setVisibility(View.VISIBLE);
                        }else {
                            zaijingLocation.setVisibility(View.GONE);
                        }
                    }else {
                        zaijingLocation.setVisibility(View.GONE);
                    }

                    // Only the first returned route line is drawn and measured.
                    overlay.setData(drivingRouteResult.getRouteLines().get(0));
                    overlay.addToMap();// 将所有的overlay添加到地图上
                    overlay.zoomToSpan();
                    startNav.setVisibility(View.VISIBLE);
                    // Duration is in seconds and divided as an integer, so 1530 s shows 25
                    // minutes. Distance is in metres and divided by 1000.0F, so 12345 m gives
                    // 12.345 before BigUtils formats it.
                    navTiem.setText(drivingRouteResult.getRouteLines().get(0).getDuration()/60 + "分钟");
                    navDistance.setText(BigUtils.getBigDecimal1(drivingRouteResult.getRouteLines().get(0).getDistance()/1000.0F)  + "公里");
                } else {
                    // No route: the panel says so, and a navigation app can still be chosen.
                    navTiem.setText("未找到驾车路线");
                    navDistance.setText("");
                    startNav.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

            }
        });
    }

    /**
     * Requests a fix every 1000 ms in bd09ll, the coordinate type used by the map and the route
     * nodes. The address is requested so that the listener can read the city.
     */
    private void startLocation() {
        mMapView.showZoomControls(false);

        //定位初始化
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setAddrType("all");// 加载所有信息

        mLocationClient.setLocOption(option);
        //注册位置监听器
        MyLocationListener myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);

        mLocationClient.start();
    }

    //定位SDK监听函数
    class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            //mapView 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                return;
            }
            if(location == null) {
                return;
            }

            int locType = location.getLocType();
            if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {
                //进行定位

                if (mMapView != null && isFristLocation) {
                    isFristLocation = false;
                    stNode = PlanNode.withLocation(new LatLng(location.getLatitude(),location.getLongitude()));
                    stAddress = "我的位置";
                    mapAnimateToPoint(location.getLatitude(), location.getLongitude());
                    startSearch();
                }

                city = location.getAddress().city;
            }
        }
    }

    @Override
    protected void onResume() {
        // Forwards the lifecycle to the MapView, which requires these calls.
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
        // Stops location before mMapView is nulled; late callbacks are dropped by the listener's
        // null check. Each search client created in onCreate is then destroyed.
        mLocationClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        mSearch.destroy();
        mPoiSearch.destroy();
        mCoder.destroy();
        mSuggestionSearch.destroy();
        super.onDestroy();
    }

    /**
     * Zooms in at once to at least level 17 without animation, then animates the pan, so zoom 14
     * jumps to 17 while zoom 18 stays. Any exception is swallowed, and the map is then left as it
     * was.
     */
    private void mapAnimateToPoint(Double zxlatitude, Double zxLongitude) {
        try {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(zxlatitude, zxLongitude));
            if (mBaiduMap.getMapStatus().zoom < 17) {
                MapStatusUpdate zoomTo = MapStatusUpdateFactory.zoomTo(17);
                mBaiduMap.setMapStatus(zoomTo);
            }
            mBaiduMap.animateMapStatus(u);

        } catch (Exception e) {

        }
    }

}
