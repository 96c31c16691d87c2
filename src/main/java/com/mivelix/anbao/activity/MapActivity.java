/*
 * Shows a Baidu map centred on the latitude and longitude passed in the launching intent, marks
 * that point and draws a 500 m circle round it. Whenever the map stops moving, the circle is
 * redrawn at the new centre and two presenters are asked for users and cameras within distance 500
 * of that point. Each successful reply first removes all markers of its own kind, tracked in two
 * id-keyed maps, then adds fresh ones. Tapping a camera marker plays its live FLV stream, and
 * tapping a user marker opens that user's account page. onCreate must read the intent before
 * building views, because the title and the map both use its values.
 */
package com.mivelix.anbao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.controller.VideoInfoController;
import com.mivelix.anbao.data.UrlContent;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.http.callback.BaseView;
import com.mivelix.anbao.model.GbInfoBean;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.presenter.AddressPresenter;
import com.mivelix.anbao.presenter.GbVideoPresenter;
import com.mivelix.anbao.utils.StatusBarUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapActivity extends BaseActivity {
    /**
     * mBaiduMap is taken from mMapView in initView, so it stays null until initView has run.
     */
    private BaiduMap mBaiduMap = null;
    private MapView mMapView = null;
    /**
     * marker follows the map centre while the map moves; caseMarker marks the intent's point and
     * is added once.
     */
    private Marker marker,caseMarker;

    private TextView titleName;
    /**
     * Raw intent extras. BaiduLat and BaiduLon stay strings and are parsed with Double.valueOf
     * wherever a coordinate is needed, so they must hold numeric text.
     */
    private String BaiduLat, BaiduLon, ID, Name;
    //存储当前圆对象
    private Circle mCurrentCircleOverlay;
    /**
     * User markers are keyed by user id and camera markers by unified code. Keeping them lets each
     * new query reply remove exactly the markers of its own kind before adding new ones.
     */
    private HashMap<String, Marker> lstUsersMap = new HashMap<>();
    private HashMap<String, Marker> lstGbMap = new HashMap<>();

    /**
     * Each presenter is created on its first query and reused for later ones.
     */
    private GbVideoPresenter gbVideoPresenter;
    private AddressPresenter addressPresenter;

    /**
     * Order matters here. initData fills the name and coordinates that initTitle and initView
     * read, and the first two queries run after initView so their replies find mMapView ready.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_map);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        initData();
        initTitle();
        initView();
        getUserData(BaiduLat, BaiduLon);
        getGbVideo(BaiduLat, BaiduLon);
    }

    private void initData() {
        ID = getIntent().getStringExtra("id");
        Name = getIntent().getStringExtra("NAME");
        BaiduLat = getIntent().getStringExtra("BaiduLat");
        BaiduLon = getIntent().getStringExtra("BaiduLon");
        // The locate button moves the camera back to the intent's point, not to the latest map
        // centre.
        findViewById(R.id.map_left_location).setOnClickListener(v -> {
            mapAnimateToPoint(Double.valueOf(BaiduLat), Double.valueOf(BaiduLon));
        });
    }

    /**
     * Hides the map child at index 1 if it is an ImageView or ZoomControls, then turns off the
     * built-in zoom buttons.
     */
    private void hideMapLogo() {
        /*隐藏百度logo*/
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        /*隐藏缩放按钮*/
        mMapView.showZoomControls(false);
    }

    private void initTitle() {
        /*初始化标题*/
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        titleName = findViewById(R.id.txt_image_left);
        titleName.setVisibility(View.VISIBLE);
        titleName.setOnClickListener(v -> {
            finish();
        });
        titleName.setText(Name);
    }

    /**
     * If the map is zoomed out farther than level 17, it first zooms in to 17; a map already at 17
     * or closer keeps its zoom. Any exception, including one from a null mBaiduMap, is caught and
     * ignored, so the camera stays where it was.
     */
    private void mapAnimateToPoint(Double mLatitudes,Double mLongitudes){
        try {
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(mLatitudes, mLongitudes));
            if (mBaiduMap.getMapStatus().zoom<17){
                // setMapStatus applies the zoom at once, while the centre change that follows is
                // animated.
                mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(17));
            }
            mBaiduMap.animateMapStatus(mapStatusUpdate);
        }catch (Exception e){
        }
    }

    private void initView(){
        /*初始化地图坐标*/
        mMapView = (MapView) findViewById(R.id.mMapView);
        mBaiduMap = mMapView.getMap();
        /*隐藏缩放按钮*/
        mMapView.showZoomControls(false);
        // Requires BaiduLat and BaiduLon to be numeric strings; this method parses them with no
        // fallback.
        mapAnimateToPoint(Double.valueOf(BaiduLat),Double.valueOf(BaiduLon));
        // The case marker, the status listener, the circle and the click listener are set up once
        // here. After this, only the centre marker, the circle and the query results change.
        showCaseMap();
        showMapPoint();
        drawCircle(new LatLng(Double.valueOf(BaiduLat), Double.valueOf(BaiduLon)));
        markerClick();
    }

    /*marker点击事件*/
    private void markerClick() {
        // Returning true consumes the tap. Markers with no type in their extra info, such as the
        // case marker and the centre marker, return false and get the map's default handling.
        mMapView.getMap().setOnMarkerClickListener(marker -> {
            Bundle extraInfo = marker.getExtraInfo();
            if (extraInfo != null && extraInfo.getString("type") != null) {
                if (extraInfo.getString("type").equals("Gb")) {
                    GbInfoBean bean = (GbInfoBean) extraInfo.getSerializable("data");
                    // The stream address joins the HttpService base URL, the RTMP_NAME segment and
                    // the camera's unified code plus .flv. For example, code 42 gives
                    // <base>/<RTMP_NAME>/42.flv.
                    String path = HttpService.getHttpUrl(false)+"/"+ UrlContent.RTMP_NAME+"/"+bean.getUnifield_code()+".flv";
                    /*监控视频*/
                    VideoInfoController videoInfoController = new VideoInfoController();
                    videoInfoController.watchGbLiveVideo(path, bean.getName(), this);
                } else if (extraInfo.getString("type").equals("USER")) {
                    /*跳转至个人信息页面*/
                    showUserInfo((UserInfo) extraInfo.getSerializable("data"));
                }
                return true;
            }
            return false;
        });
    }

    /*跳转用户信息页面*/
    public void showUserInfo(UserInfo user) {
        Intent intent = new Intent(this, AccountMsgActivity.class);
        intent.putExtra("id", user.getUserId());
        intent.putExtra("UserName", user.getUserName());
        intent.putExtra("NAME", user.getDisplayName());
        intent.putExtra("OrgName", user.getOrgName());
        intent.putExtra("PhoneNumber", user.getPhoneNumber());
        intent.putExtra("SIPNumber", user.getPhoneNumber());
        intent.putExtra("Title", user.getAccountTypeName());
        intent.putExtra("Icon", user.getIcon());
        startActivity(intent);
    }

    //绘制圆形覆盖物
    private void drawCircle(LatLng center) {
        // Removing the previous circle first keeps a single circle on the map as the centre moves.
        if (mCurrentCircleOverlay != null) {
            mCurrentCircleOverlay.remove();
        }
        // The 500 m radius is the same number sent as distance with each user and camera query.
        // The fill colour 0x00000000 has zero alpha, so only the outline shows.
        OverlayOptions circleOptions = new CircleOptions().center(center)    //圆心位置
                .radius(500)    //半径(单位为m)
                .stroke(new Stroke(2, 0xAA00FF00))    //外圈(画笔颜色:四个字节分别代表透明度、R、G、B)
                .fillColor(0x00000000);
        mCurrentCircleOverlay = (Circle) mMapView.getMap().addOverlay(circleOptions);
    }

    private void showCaseMap(){
        //定义Maker坐标点
        LatLng point = new LatLng(Double.valueOf(BaiduLat), Double.valueOf(BaiduLon));
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.baojingqi_icon);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
        //在地图上添加Marker，并显示
        option.zIndex(4);
        // zIndex 4 sets this marker's drawing order relative to the other overlays.
        caseMarker = (Marker) (mMapView.getMap().addOverlay(option));
    }

    /*地图状态改变相关接口*/
    private void showMapPoint(){
        // Tracking works in two phases. While the map moves, each change only moves the centre
        // marker. The circle and both queries are redone only once movement finishes, so the
        // presenters are not called on every intermediate change.
        mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
            }

            // Fires repeatedly while the map moves; each call builds a marker at the current
            // target.
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                //定义Maker坐标点
                LatLng point = mapStatus.target;
                //构建Marker图标
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_markc);
                //构建MarkerOption，用于在地图上添加Marker
                OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
                //在地图上添加Marker，并显示
                if (marker != null) {
                    // Drops the previous centre marker so only one centre marker is shown at a
                    // time.
                    marker.remove();
                }
                marker = (Marker) (mMapView.getMap().addOverlay(option));
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                drawCircle(mapStatus.target);
                // The coordinates are passed as strings built by concatenation, the same string
                // form in which they are read from the intent.
                getUserData("" + mapStatus.target.latitude, "" + mapStatus.target.longitude);
                getGbVideo("" + mapStatus.target.latitude, "" + mapStatus.target.longitude);
            }
        });
    }

    /**
     * On success, every current user marker is removed before the new list is drawn. onFailed does
     * nothing, so the previous user markers stay on the map.
     */
    private void getUserData(String latitude, String longitude) {
        if (addressPresenter == null) {
            addressPresenter = new AddressPresenter();
        }
        Map<String, String> map = new HashMap<>();
        map.put("distance", "500");
        map.put("centerLat", latitude);
        map.put("centerLon", longitude);
        addressPresenter.readUser(map, new BaseView<List<UserInfo>>() {
            @Override
            public void onSuccess(List<UserInfo> userInfoList) {
                removeOnlineUser();
                setShowUserMap(userInfoList);
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    /**
     * Uses the same query shape as getUserData plus paging. Page 1 with size 9999 asks for the
     * whole result in one page, so no further pages are ever requested.
     */
    private void getGbVideo(String latitude, String longitude) {
        if (gbVideoPresenter == null) {
            gbVideoPresenter = new GbVideoPresenter();
        }
        Map<String, String> map = new HashMap<>();
        map.put("distance", "500");
        map.put("centerLat", latitude);
        map.put("centerLon", longitude);
        map.put("pageIndex", "1");
        map.put("pageSize", "9999");
        gbVideoPresenter.readCataLog(map, new BaseView<List<GbInfoBean>>() {
            @Override
            public void onSuccess(List<GbInfoBean> gbInfoBeans) {
                removeGb();
                setGbMap(gbInfoBeans);
            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    /*组装添加用户坐标点*/
    public void setShowUserMap(List<UserInfo> userInfoList) {
        // One try covers the whole loop. The first item that throws, for example because its
        // coordinates fail to parse, ends the loop, and markers added before it stay on the map
        // and in lstUsersMap.
        try {
            for (UserInfo item : userInfoList) {
                OverlayOptions option = new MarkerOptions()
                        .position(new LatLng(Double.valueOf(item.getBaiduLat()), Double.valueOf(item.getBaiduLng())))
                        .icon(getBitmapDescriptor(item));
                //添加marker
                Marker marker = (Marker) mMapView.getMap().addOverlay(option);
                Bundle bundle = new Bundle();
                // markerClick checks this "USER" tag to route the tap to showUserInfo.
                bundle.putString("type", "USER");
                bundle.putParcelable("data", item);
                //Bundle中第一个是Key, 第二个是Value
                marker.setExtraInfo(bundle);
                lstUsersMap.put(item.getUserId(), marker);
            }
        } catch (Exception e) {
        }
    }

    //构造用户坐标点
    private BitmapDescriptor getBitmapDescriptor(UserInfo user) {
        // Renders a marker icon off screen from a layout. The label is the display name, and the
        // image is picked by account type and online state, giving six icon choices.
        View convertView = LayoutInflater.from(this).inflate(R.layout.baidu_map_icon, null);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.map_icon_img);
        TextView textView = (TextView) convertView.findViewById(R.id.map_icon_text);
        textView.setText(user.getDisplayName());
        // Account types other than GA and BA fall to default; a null account type would throw, as
        // a Java string switch does on null.
        switch (user.getAccountType()) {
            case "GA":/*公安*/
                if (user.isAlive()) {
                    imageView.setImageResource(R.mipmap.xfy2);/*在线*/
                } else {
                    imageView.setImageResource(R.mipmap.xfy1);/*离线*/
                }
                break;
            case "BA":/*保安*/
                if (user.isAlive()) {
                    imageView.setImageResource(R.mipmap.xfy4);/*在线*/
                } else {
                    imageView.setImageResource(R.mipmap.xfy3);/*离线*/
                }
                break;
            default:
                if (user.isAlive()) {
                    imageView.setImageResource(R.mipmap.xfy5);/*在线*/
                } else {
                    imageView.setImageResource(R.mipmap.xfy6);/*离线*/
                }
                break;
        }
        convertView.setDrawingCacheEnabled(true);
        // Measuring with UNSPECIFIED lets the view take its natural size. Measure and then layout
        // must both run before buildDrawingCache, or the cached bitmap has no size.
        convertView.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        convertView.layout(0, 0,
                convertView.getMeasuredWidth(),
                convertView.getMeasuredHeight());
        convertView.buildDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(convertView.getDrawingCache());
    }

    //构造监控坐标点
    private BitmapDescriptor getBitmapGb(GbInfoBean item) {
        // Uses the same off-screen rendering as getBitmapDescriptor, with the camera name as the
        // label and one fixed camera icon.
        View convertView = LayoutInflater.from(this).inflate(R.layout.baidu_map_icon, null);
        TextView textView = (TextView) convertView.findViewById(R.id.map_icon_text);
        textView.setText(item.getName());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.map_icon_img);
        imageView.setImageResource(R.mipmap.camera_hk);/*监控图标*/
        convertView.setDrawingCacheEnabled(true);
        convertView.measure(
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        convertView.layout(0, 0,
                convertView.getMeasuredWidth(),
                convertView.getMeasuredHeight());
        convertView.buildDrawingCache();
        return BitmapDescriptorFactory.fromBitmap(convertView.getDrawingCache());
    }

    /**
     * Removes each tracked marker from the map, then drops its entry through the iterator, which
     * allows the map to be changed while iterating.
     */
    public void removeOnlineUser() {
        if (lstUsersMap != null) {

            final Iterator<Map.Entry<String, Marker>> it = lstUsersMap.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, Marker> entry = it.next();
                entry.getValue().remove();
                it.remove();
            }
            lstUsersMap.clear();
        }
    }

    /*组装添加监控坐标点*/
    private void setGbMap(List<GbInfoBean> list) {
        try {
            for (GbInfoBean item : list) {
                OverlayOptions option = new MarkerOptions()
                        .position(new LatLng(Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude())))
                        .icon(getBitmapGb(item));
                //添加marker
                Marker marker = (Marker) mMapView.getMap().addOverlay(option);
                Bundle bundle = new Bundle();
                // markerClick uses the "Gb" tag and the serialised GbInfoBean under "data" to
                // start this camera's stream.
                bundle.putString("type", "Gb");
                bundle.putSerializable("data", item);
                //Bundle中第一个是Key, 第二个是Value
                marker.setExtraInfo(bundle);
                // Markers are keyed by unified code, the same value markerClick puts into the
                // stream address.
                lstGbMap.put(item.getUnifield_code(), marker);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like removeOnlineUser, but for camera markers.
     */
    public void removeGb() {
        if (lstGbMap != null) {
            final Iterator<Map.Entry<String, Marker>> it = lstGbMap.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, Marker> entry = it.next();
                entry.getValue().remove();
                it.remove();
            }
            lstGbMap.clear();
        }
    }

    /**
     * Each lifecycle step is forwarded to the MapView, as the Baidu map SDK requires. onDestroy
     * then nulls the field to release the view.
     */
    @Override
    protected void onResume() {
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }
}
