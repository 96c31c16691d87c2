/*
 * Covers the map features through the Baidu map SDK as the app uses it: the case map, route
 * planning, hand-off to navigation apps, walking guidance, offline maps and GPS tracking. Overlays
 * are read from the map by reflection, and markers are identified by the "type" and "data" entries
 * of their extra-info Bundle. HostGeocoder answers the app's geocoding and is emptied before every
 * test because its fields are static. The phone's fix comes from the host (moveTo), and
 * serverPoints reads back, as a second client, the GPS points the app uploaded.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.example.exoplayer.MediaGbActivity;
import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.BaiduOfflineMapSetting;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.MapActivity;
import com.mivelix.anbao.activity.MapNavActivity;
import com.mivelix.anbao.activity.SettingActivity;
import com.mivelix.anbao.activity.WNaviGuideActivity;
import com.mivelix.anbao.core.CallActivity;
import com.mivelix.anbao.model.GbInfoBean;
import com.mivelix.anbao.model.UserInfo;
import com.mivelix.anbao.service.GpsService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The map jobs: the case map, route and navigation, offline maps, background GPS tracking. */
@Config(qualifiers = "w360dp-h1400dp", shadows = HostGeocoder.class)
public class MapTest extends AppTest {
    static final String CASE_ADDRESS = "示范市城东路88号示范商场";

    @Before
    public void noAddresses() {
        // Without this reset, an address or place set by one test would answer geocoding in the
        // next.
        HostGeocoder.address = null;
        HostGeocoder.places.clear();
    }

    /** The route panel's time and length, once a route is drawn on the map. */
    static String route(MapNavActivity nav) {
        // Fails unless a polyline overlay exists, so the panel text is read only once a route has
        // been drawn.
        assertTrue(overlays(map(nav, R.id.bmapView)).stream().anyMatch(o -> o instanceof com.baidu.mapapi.map.Polyline));
        return ((TextView) nav.findViewById(R.id.nav_tiem)).getText() + " " + ((TextView) nav.findViewById(R.id.nav_distance)).getText();
    }

    static List<Overlay> overlays(BaiduMap map) {
        // A copy of the map's private overlay list, so callers iterate a snapshot even if the map
        // redraws meanwhile.
        return new ArrayList<>(ReflectionHelpers.<List<Overlay>>getField(map, "overlays"));
    }

    /** The name of the user or camera a marker of this type ("USER", "Gb") stands for, else null. */
    static String name(Overlay o, String type) {
        Bundle info = o.getExtraInfo();
        if (info == null || !type.equals(info.getString("type"))) {
            return null;
        }
        Object data = info.getSerializable("data");
        // Any data that is not a UserInfo is cast to GbInfoBean, so a marker of the asked type
        // with other data would throw ClassCastException.
        return data instanceof UserInfo ? ((UserInfo) data).getDisplayName() : ((GbInfoBean) data).getName();
    }

    static List<String> markers(BaiduMap map, String type) {
        List<String> names = new ArrayList<>();
        for (Overlay o : overlays(map)) {
            if (name(o, type) != null) {
                names.add(name(o, type));
            }
        }
        return names;
    }

    static Marker marker(BaiduMap map, String type, String name) {
        for (Overlay o : overlays(map)) {
            if (name.equals(name(o, type))) {
                return (Marker) o;
            }
        }
        // Failing with AssertionError makes a missing marker read as a test failure, not an error.
        throw new AssertionError("no marker " + name);
    }

    static BaiduMap map(Activity screen, int id) {
        return ((MapView) screen.findViewById(id)).getMap();
    }

    /** The host moves the phone: a new fix from its GPS. */
    void moveTo(double latitude, double longitude) {
        host.at(latitude, longitude);
    }

    /** The GPS points the server keeps for this user, oldest first. */
    static List<double[]> serverPoints(String user) throws Exception {
        // Asks for all points in a very wide time window, then keeps those of the one user in the
        // order the server returns them.
        JSONArray msg = new JSONObject(otherPhone("/api/gps/read", "StartTime=2000-01-01&EndTime=2999-01-01")).getJSONArray("msg");
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < msg.length(); i++) {
            if (user.equals(msg.getJSONObject(i).getString("UserName"))) {
                points.add(new double[]{msg.getJSONObject(i).getDouble("BaiduLat"), msg.getJSONObject(i).getDouble("BaiduLng")});
            }
        }
        return points;
    }

    void installAmap() {
        PackageInfo amap = new PackageInfo();
        // Installing a package by name is enough for the app to treat that navigation app as
        // present.
        amap.packageName = "com.autonavi.minimap";
        shadowOf(host.app.getPackageManager()).installPackage(amap);
    }

    BaiduMap openCaseMap() {
        signIn("zhangwei");
        host.tap("地图");
        MapActivity screen = host.await(MapActivity.class, 2000);
        host.run(1500);
        return map(screen, R.id.mMapView);
    }

    @Test
    public void caseMapShowsUsersAndCamerasNearItReloadsWhenMovedAndOpensTheCamera() {
        BaiduMap map = openCaseMap();
        // The map centres on the case's coordinates, and the last circle among the overlays has a
        // 500 m radius.
        assertEquals(34.7585, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(113.6712, map.getMapStatus().target.longitude, 1e-9);
        Circle circle = null;
        for (Overlay o : overlays(map)) {
            circle = o instanceof Circle ? (Circle) o : circle;
        }
        assertEquals(500, circle.getRadius());
        assertTrue(markers(map, "USER").toString(), markers(map, "USER").contains("王强"));
        // Camera markers are listed in overlay order, so the expected list also fixes their order.
        assertEquals(List.of("示范商场东门", "城东路口"), markers(map, "Gb"));

        map.performMarkerClick(marker(map, "Gb", "城东路口"));
        MediaGbActivity video = host.await(MediaGbActivity.class, 2000);
        assertTrue(video.getIntent().getData().toString(),
                video.getIntent().getData().toString().startsWith("http://" + SERVER + ":7977/zhihuianbao/41010200001320000002.flv?token="));
        host.top().finish();
        host.run(300);

        // The user drags the map to the community's north gate, 1.4 km away.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(34.7521, 113.6602)));
        host.run(1500);
        // After the drag the app reloads around the new centre, so only the camera near it remains
        // and the user marker is gone.
        assertEquals(List.of("建设路社区北门"), markers(map, "Gb"));
        assertFalse(markers(map, "USER").contains("王强"));
    }

    @Test
    public void routeRunsFromTheFixToTheCaseAndHandsOnToTheChosenNavigationApp() {
        signIn("zhangwei");
        host.tap(CASE_ADDRESS);
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        host.run(1500);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("我的位置", CASE_ADDRESS)));
        // From the phone's fix, 729 km in a straight line, at 30 km/h.
        assertEquals("1458分钟 729.0公里", route(nav));

        host.tap("开始导航");
        assertTrue(host.texts().containsAll(List.of("百度地图", "高德地图", "腾讯地图")));
        host.tap("腾讯地图");
        // Choosing an app that is not installed gives a toast instead of a hand-off.
        assertEquals("您尚未安装腾讯地图", ShadowToast.getTextOfLatestToast());

        installAmap();
        host.tap("开始导航");
        host.tap("高德地图");
        Intent handed = host.unhandled.get(host.unhandled.size() - 1);
        assertEquals("com.autonavi.minimap", handed.getPackage());
        // The hand-off intent targets the installed package, and its route plan's destination
        // latitude begins with 34.75, near the case.
        assertTrue(handed.getDataString(), handed.getDataString().startsWith("amapuri://route/plan/?dlat=34.75"));

        host.tap("步行导航").run(300);
        WNaviGuideActivity guide = host.await(WNaviGuideActivity.class, 2000);
        // The walking guide shows a MapView as its content, and back destroys the guide and
        // returns to the route screen.
        assertTrue(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0) instanceof MapView);
        guide.onBackPressed();
        host.run(300);
        assertTrue(guide.isDestroyed());
        assertEquals(nav, host.top());
    }

    @Test
    public void aTypedEndIsPickedFromTheSuggestionsAndTheRouteRunsToIt() {
        HostGeocoder.place("人民公园", "芙蓉区", 28.1960, 112.9770);
        signIn("zhangwei");
        host.tap(CASE_ADDRESS);
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        host.run(1500);
        host.tap(CASE_ADDRESS);
        ((EditText) nav.findViewById(R.id.edit_map_destination)).setText("人民公园");
        host.run(300);
        // The suggestion row joins city, district and feature name with dashes, and shows the
        // distance from the fix.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("示范市-芙蓉区-人民公园", "5.2km")));
        host.tap("示范市-芙蓉区-人民公园").run(300);
        assertEquals("人民公园", ((TextView) nav.findViewById(R.id.nav_my_end)).getText().toString());
        // 5.2 km at the same 30 km/h is about 10.4 minutes, shown as 10.
        assertEquals("10分钟 5.2公里", route(nav));
    }

    @Test
    public void routeFromANoticeEndsSwapAndAreEditedBySearchOrOnTheMap() {
        MainScreenTest.signInElsewhere("lihua");
        // The first alarm carries the case address and coordinates; the second carries none.
        otherPhone("/api/case/alarm", "Address=" + java.net.URLEncoder.encode(CASE_ADDRESS, java.nio.charset.StandardCharsets.UTF_8)
                + "&BaiduLat=34.7585&BaiduLng=113.6712");
        otherPhone("/api/case/alarm", "");
        signIn("zhangwei");
        host.tap("告警消息");
        host.run(1500);
        host.tap("李华");
        // The alarm without an address cannot be routed, so tapping its sender gives a toast.
        assertEquals("地址为空,无法导航", ShadowToast.getTextOfLatestToast());
        host.tap(CASE_ADDRESS);
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        host.run(1500);
        BaiduMap map = map(nav, R.id.bmapView);
        // The swap button exchanges start and end. It is clicked twice, so the route is back to
        // its original ends before editing.
        nav.findViewById(R.id.nav_address_type).performClick();
        host.run(300);
        assertEquals(CASE_ADDRESS, ((TextView) nav.findViewById(R.id.nav_my_location)).getText().toString());
        assertEquals("我的位置", ((TextView) nav.findViewById(R.id.nav_my_end)).getText().toString());
        nav.findViewById(R.id.nav_address_type).performClick();
        host.run(300);

        host.tap(CASE_ADDRESS);
        EditText edit = nav.findViewById(R.id.edit_map_destination);
        assertEquals(CASE_ADDRESS, edit.getText().toString());
        edit.setText("商场");
        host.run(300);
        // No places are set yet, so the search finds nothing and a toast reports it.
        assertEquals("未找到相关地点", ShadowToast.getTextOfLatestToast());

        HostGeocoder.address = "示范市城东路90号";
        HostGeocoder.place("城东写字楼", "城东区", 34.7547, 113.6596);
        nav.findViewById(R.id.edit_map_select).performClick();
        host.run(500);
        // Picking on the map opens centred on the current end, the case.
        assertEquals(34.7585, map.getMapStatus().target.latitude, 1e-9);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("选中位置", "示范市城东路90号", "设为终点", "城东写字楼")));
        // Back from picking the end: the map stays on the end.
        host.tap("返回");
        assertEquals(34.7585, map.getMapStatus().target.latitude, 1e-9);

        nav.findViewById(R.id.edit_map_select).performClick();
        host.run(300);
        HostGeocoder.address = "示范市建设路1号";
        // Dragging the map moves the picked point, and the reverse-geocoded address of the new
        // centre replaces the earlier one.
        map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(34.7521, 113.6602)));
        host.run(500);
        assertTrue(host.texts().contains("示范市建设路1号"));
        host.tap("设为终点");
        assertEquals("示范市建设路1号", ((TextView) nav.findViewById(R.id.nav_my_end)).getText().toString());
        assertTrue(route(nav).endsWith("公里"));
        installAmap();
        host.tap("开始导航");
        host.tap("高德地图");
        // The hand-off now ends at the picked point, so its destination latitude differs from the
        // earlier one.
        assertTrue(host.unhandled.get(host.unhandled.size() - 1).getDataString().startsWith("amapuri://route/plan/?dlat=34.74"));
    }

    @Test
    public void pickingTheStartOnTheMapBeforeAnyFixBeginsAtTheMapsCentre() {
        LocationManager lm = host.app.getSystemService(LocationManager.class);
        // With both providers off the phone has no fix, so picking the start falls back to the
        // map's current centre.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HostGeocoder.address = "示范市建设路1号";
        signIn("zhangwei");
        host.tap(CASE_ADDRESS);
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        host.run(1500);
        LatLng centre = map(nav, R.id.bmapView).getMapStatus().target;
        nav.findViewById(R.id.nav_my_location).performClick();
        nav.findViewById(R.id.edit_map_select).performClick();
        host.run(500);
        assertEquals(centre.latitude, map(nav, R.id.bmapView).getMapStatus().target.latitude, 1e-9);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("选中位置", "示范市建设路1号")));
        host.tap("返回");
        assertEquals(nav, host.top());
    }

    @Test
    public void offlineMapsDownloadACitySearchedForAndRemoveIt() {
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        host.tap("设置");
        host.tap("离线地图");
        BaiduOfflineMapSetting offline = host.await(BaiduOfflineMapSetting.class, 2000);
        assertTrue(host.texts().containsAll(List.of("地图离线数据包下载", "已下载城市")));
        android.widget.AutoCompleteTextView city = offline.findViewById(R.id.actv_city_name);
        city.setText("郑州");
        host.run(300);
        // Typing a city's name makes the search offer the matching offline city record first.
        assertEquals("郑州市", ((com.baidu.mapapi.map.offline.MKOLSearchRecord) city.getAdapter().getItem(0)).cityName);
        city.setListSelection(0);
        city.performCompletion();
        host.tap("下载");
        assertEquals("开始下载离线地图 - 郑州市", ShadowToast.getTextOfLatestToast());
        host.run(4000);
        // After four seconds the downloaded city is listed as complete, and deleting it empties
        // the list.
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("郑州市", "100%")));
        host.tap("删除");
        assertEquals(0, ((android.widget.ListView) offline.findViewById(R.id.lstOfflineView)).getAdapter().getCount());
    }

    @Test
    public void gpsSwitchUploadsTheTrackAtTheSetInterval() throws Exception {
        MainActivity main = signIn("zhaomin");
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(300);
        host.tap("设置");
        SettingActivity settings = host.await(SettingActivity.class, 2000);
        host.tap("180秒");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The interval dialog's custom view holds the EditText as its first child, and 5 s
        // replaces the default shown in the settings.
        EditText seconds = (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        seconds.setText("5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertTrue(host.texts().contains("5秒"));
        settings.findViewById(R.id.swb_gps).performClick();
        host.run(12000);
        // Notification 1001 is the tracking notification, and its channel id is the app's package
        // name.
        Notification tracking = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("the tracking notification has its channel", host.app.getPackageName(), tracking.getChannelId());
        moveTo(28.3000, 113.0000);
        host.run(12000);
        List<double[]> points = serverPoints("zhaomin");
        // The first uploaded point is the host's starting fix and the last is the moved position,
        // each within 0.01 degrees.
        assertEquals(PhoneHost.LATITUDE, points.get(0)[0], 0.01);
        assertEquals(28.3000, points.get(points.size() - 1)[0], 0.01);

        // The switch stays on: the next start tracks again.
        host = host.restart().launch();
        host.await(MainActivity.class, 10000);
        host.run(1000);
        assertTrue(host.services.containsKey(GpsService.class.getName()));
    }

    @Test
    public void aUsersMarkerOpensTheContactCardAndACallFromItSendsOneGpsPoint() throws Exception {
        // Counted before opening the map, so exactly one new point must follow the call.
        int before = serverPoints("zhangwei").size();
        BaiduMap map = openCaseMap();
        map.performMarkerClick(marker(map, "USER", "王强"));
        AccountMsgActivity card = host.await(AccountMsgActivity.class, 2000);
        assertTrue(host.texts().contains("18600000004"));
        card.findViewById(R.id.accountSendAudio).performClick();
        assertNotNull(host.await(CallActivity.class, 3000));
        host.run(2000);
        List<double[]> points = serverPoints("zhangwei");
        assertEquals(before + 1, points.size());
        // The single point sent for the call is the host's current fix.
        assertEquals(PhoneHost.LATITUDE, points.get(points.size() - 1)[0], 0.01);
    }
}
