/*
 * Drives the task and case screens through the app as users would and checks both what the screens
 * show and what the server stores. Each test signs in through the host, fills forms or taps rows,
 * and then reads the server back with serverCase or otherPhone. Cases a test creates are named
 * with a time suffix so that runs do not collide, and they are recorded in opened so that the
 * @After step marks them finished. serverCase signs the other phone in as a city account, so any
 * otherPhone call after it is made as that account.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordTrans;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivelix.anbao.activity.AlarmMsgActivity;
import com.mivelix.anbao.activity.CaseActivity;
import com.mivelix.anbao.activity.ChatSettingActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.MapActivity;
import com.mivelix.anbao.activity.MapNavActivity;
import com.mivelix.anbao.activity.MessageActivity;
import com.mivelix.anbao.activity.MyCaseActivity;
import com.mivelix.anbao.activity.NewActivity;
import com.mivelix.anbao.activity.PlActivity;
import com.mivelix.anbao.activity.StudyWebActivity;
import com.mivelix.anbao.core.CallActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.model.ChatInfo;
import com.mivelix.anbao.model.NoticeBean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Tasks and cases from the Work tab and the message list, rating, my tasks, the one-key alarm, news
 * and alarm notices, as users of the replacement server drive them.
 */
@Config(qualifiers = "w360dp-h1400dp", shadows = HostGeocoder.class)
public class CaseTest extends AppTest {
    /** Cases a test opened: finished afterwards, so that the lists other tests read stay short. */
    final List<String> opened = new ArrayList<>();

    /**
     * Runs after every test. It finishes each case recorded in opened so that later message lists
     * are not filled with open tasks; names that the server no longer returns are skipped.
     */
    @After
    public void finishOpenedCases() {
        // The list is never cleared here. JUnit makes a new instance for each test, so each run
        // sees only the cases that its own test opened.
        for (String name : opened) {
            JsonObject c = serverCase(name);
            if (c != null) {
                // This uses the same save endpoint as dispatching. With a CaseId and only a Status
                // it moves the existing case to the finished state and does not create a new one.
                otherPhone("/api/case/save", "CaseId=" + c.get("CaseId").getAsString() + "&Status=" + enc("处理完成"));
            }
        }
    }

    /**
     * URL-encodes form values as UTF-8. The Chinese case names and statuses must be encoded before
     * they go into a query string.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this line only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The case of this name as the server keeps it (read by a city police officer's phone), or null. */
    static JsonObject serverCase(String name) {
        // Reading requires a signed-in session on the other phone. This call also leaves that
        // phone signed in as the city account for whatever comes next.
        MainScreenTest.signInElsewhere("chenjun");
        // Asks for a single page of up to 1000 active cases in the city jurisdiction. A case
        // beyond that first page is not found and yields null.
        String page = otherPhone("/api/case/read", "pageSize=1000&pageIndex=1&Isuse=true&Jurisdiction=org-city");
        // The response is expected to look like {"data":{"rows":[...]}}. Each row is matched by
        // its exact CaseName, and the first match wins.
        for (JsonElement e : JsonParser.parseString(page).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows")) {
            if (name.equals(e.getAsJsonObject().get("CaseName").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** zhangwei's other phone dispatches a task to lihua at the guards' office. */
    String dispatchedElsewhere(String name, String status) {
        // Dispatching is done by the police account on the other phone, so the phone under test
        // only receives it by push or by reloading its list.
        MainScreenTest.signInElsewhere("zhangwei");
        // Sends a full case with an org, a contact number, an address, Baidu coordinates and one
        // assigned user. The Users value is a JSON array encoded as a single form field.
        otherPhone("/api/case/save", "CaseName=" + enc(name) + "&Status=" + enc(status) + "&OrgId=org-team&PhoneNumber=18600000002"
                + "&Address=" + enc("示范市城东路86号") + "&BaiduLat=34.7584&BaiduLng=113.6710&Users=" + enc("[{\"UserId\":\"u-ba-li\"}]"));
        // Recorded so that finishOpenedCases closes the case even when the test fails halfway.
        opened.add(name);
        return name;
    }

    /**
     * Makes names unique within a run by adding up to five digits of the nanosecond clock. For
     * example, a clock ending in …1234567 gives "<name>34567", and a clock ending in …00042 gives
     * "<name>42" with no padding.
     */
    static String unique(String name) {
        return name + System.nanoTime() % 100000;
    }

    /** The message-list row of this case. */
    View row(String name) {
        // host.find returns the view that shows the text, which is usually a TextView deep inside
        // the row.
        View v = host.find(name);
        assertNotNull("no row " + name + " in " + host.texts(), v);
        // Climbs parent by parent to the row container with id relCon1. The rows the tests look
        // for are assumed to contain that id.
        while (v.getId() != R.id.relCon1) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Gathers every text shown inside one view, so an assertion can look at a single row rather
     * than the whole screen.
     */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        PhoneHost.collect(v, texts);
        return texts;
    }

    /** Taps the row of a list (a picker's, a screen's) that shows this text. */
    void tapRow(String text) {
        // The text can belong to any list on top, whether it is a picker dialog or a screen.
        View v = host.find(text);
        assertNotNull("no row shows " + text + " in " + host.texts(), v);
        // Stops at the direct child of the AdapterView, because getPositionForView needs that
        // child and not a nested view.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        // performItemClick goes through the list's OnItemClickListener, as a real tap on the row
        // would. Clicking the TextView itself would not do that.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        host.run(300);
    }

    /** Ticks the box of the user picker's row that shows this text. */
    void tick(String text) {
        View v = host.find(text);
        // Climbs until an ancestor contains the checkbox. The row's label and its checkbox are
        // siblings, not parent and child.
        while (v.findViewById(R.id.user_cb) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.user_cb).performClick();
    }

    /** Rows a list screen holds (not only those on screen). */
    static int rows(ListView list) {
        // The list has a header and a load-more footer, so getCount counts them too. The wrapped
        // adapter's count is only the data rows, for example 20 after the first page.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls to the end of the list and taps 查看更多. */
    void loadMore(ListView list) {
        // Scrolls by half a screen at most ten times, stopping once the last item (the footer) is
        // visible. This makes the footer's hint text findable before the tap.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            host.run(100);
        }
        host.tap(host.app.getString(R.string.xlistview_footer_hint_normal));
        // The wait gives the next page's request time to return and the adapter time to grow.
        host.run(1500);
    }

    /**
     * The second bottom tab holds the tiles that open the case form, and the form loads its type,
     * priority and org choices after it opens.
     */
    CaseActivity openForm(MainActivity main, String tile) {
        main.findViewById(R.id.id_indicator_two).performClick();
        host.run(300);
        host.tap(tile);
        CaseActivity form = host.await(CaseActivity.class, 2000);
        // Waits for the form's choice lists to arrive from the server before the test reads them.
        host.run(1500);
        return form;
    }

    /**
     * Saving asks for confirmation, so the test taps 保存 and then 确定 in the dialog, and then waits
     * for the request to finish.
     */
    void save() {
        host.tap("保存");
        host.tap("确定");
        host.run(1500);
    }

    @Test
    public void policeDispatchATaskThatReachesTheGuardsItWentTo() {
        String name = unique("东门夜间巡查");
        opened.add(name);
        // HostGeocoder returns whatever address is set here, so the address picked on the map can
        // be checked exactly.
        HostGeocoder.address = "示范市城东路99号";
        CaseActivity form = openForm(signIn("zhangwei"), "任务下发");
        List<String> choices = host.texts();
        // A police account sees the task types, all three priorities and its own station as the
        // org.
        assertTrue(choices.toString(), choices.containsAll(List.of("治安巡查", "安全检查", "商场巡查", "一般", "紧急", "特急", "城东派出所")));
        // The one-key alarm is not offered as a task type on this form.
        assertFalse(choices.contains("一键报警"));
        ((EditText) form.findViewById(R.id.edt_case_name)).setText(name);
        ((EditText) form.findViewById(R.id.edt_beizhu_name)).setText("检查东门门禁");
        // Opens the subtype picker. Its rows depend on the selected type, and the default type
        // here offers 社区巡查.
        form.findViewById(R.id.edt_case_type_sub).performClick();
        host.run(300);
        tapRow("社区巡查");
        host.tap("紧急");
        form.findViewById(R.id.edt_case_org).performClick();
        host.run(1000);
        tapRow("城东保安队");
        form.findViewById(R.id.edt_case_address).performClick();
        ((MapView) form.findViewById(R.id.mMapView)).getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(34.76, 113.68)));
        host.run(500);
        host.tap("确定");
        // After confirming, the form shows the geocoded address.
        assertTrue(host.texts().contains("示范市城东路99号"));
        form.findViewById(R.id.edt_case_user).performClick();
        host.run(1500);
        tick("李华(lihua)");
        host.tap("确定");
        save();
        assertEquals("任务保存成功", ShadowToast.getTextOfLatestToast());
        // A successful save closes the form.
        assertTrue(form.isFinishing());

        JsonObject c = serverCase(name);
        // The stored latitude is the map centre, 34.76, and not the address's geocoded point.
        assertEquals("34.76", c.get("BaiduLat").getAsString());
        assertEquals("检查东门门禁", c.get("Description").getAsString());
        assertEquals("城东保安队", c.get("OrgName").getAsString());
        // Starts a fresh app process with the last-login flag cleared, so the next sign-in goes
        // through the full login screen as a guard account.
        host = host.restart().cfg("bLastLoginSuc", false);
        signIn("lihua");
        List<String> row = texts(row(name));
        // The guard's row combines the status, "type-subtype(priority)", the address and the
        // action button. Here that is "治安巡查-社区巡查(紧急)", with the priority chosen above.
        assertTrue(row.toString(), row.containsAll(List.of("下发", "治安巡查-社区巡查(紧急)", "示范市城东路99号", "处置")));
    }

    @Test
    public void guardsReportACaseOfTheirOwnAndAnEmptyDescriptionIsLeftOut() {
        String name = unique("仓库门锁损坏");
        opened.add(name);
        MainActivity main = signIn("lihua");
        CaseActivity form = openForm(main, "交办联动");
        // A guard account cannot choose an org or users, so both rows are hidden and the case goes
        // to the guard's own team.
        assertEquals(View.GONE, form.findViewById(R.id.case_org).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.case_user).getVisibility());
        ((EditText) form.findViewById(R.id.edt_case_name)).setText(name);
        save();
        assertEquals("任务保存成功", ShadowToast.getTextOfLatestToast());
        JsonObject c = serverCase(name);
        assertEquals("城东保安队", c.get("OrgName").getAsString());
        // The description was left blank, and the saved case has no Description field at all
        // rather than an empty one.
        assertNull(c.get("Description"));
        // The first tab is the message list, and the new case shows up there with the button to
        // start handling it.
        main.findViewById(R.id.id_indicator_one).performClick();
        host.run(1500);
        assertTrue(texts(row(name)).contains("处置"));
    }

    @Test
    public void aTypeWithoutSubtypesIsSavedWithoutTheSubtypeCheckedBefore() {
        String name = unique("消防通道检查");
        opened.add(name);
        MainActivity main = signIn("lihua");
        CaseActivity form = openForm(main, "交办联动");
        // The form opens on a type that has subtypes, so a subtype is already selected in the
        // hidden state.
        assertEquals(View.VISIBLE, form.findViewById(R.id.case_type_sub).getVisibility());
        host.tap("安全检查").run(300);
        // Choosing a type without subtypes hides the subtype row. The save must then send no
        // subtype, even though one was selected before.
        assertEquals(View.GONE, form.findViewById(R.id.case_type_sub).getVisibility());
        ((EditText) form.findViewById(R.id.edt_case_name)).setText(name);
        save();
        assertEquals("安全检查", serverCase(name).get("CategoryName").getAsString());
        main.findViewById(R.id.id_indicator_one).performClick();
        host.run(1500);
        List<String> row = texts(row(name));
        // The row shows "type(priority)" with no "-subtype" part, because no subtype was saved.
        assertTrue(row.toString(), row.contains("安全检查(一般)"));
    }

    @Test
    public void aTaskFromTheAddressBookGoesToTheLastUsersPicked() {
        String name = unique("东门交接");
        opened.add(name);
        MainActivity main = signIn("zhangwei");
        // The third tab is the address book. Opening an org lists its people, and each person has
        // a button that starts a task for them.
        main.findViewById(R.id.id_indicator_three).performClick();
        host.run(1500);
        host.tap("城东保安队").run(1500);
        View person = host.find("李华(lihua)");
        while (person.findViewById(R.id.user_case) == null) {
            person = (View) person.getParent();
        }
        person.findViewById(R.id.user_case).performClick();
        CaseActivity form = host.await(CaseActivity.class, 2000);
        host.run(1500);
        // The form opens already filled with the contact's org and person.
        assertTrue(host.texts().containsAll(List.of("城东保安队", "李华")));
        ((EditText) form.findViewById(R.id.edt_case_name)).setText(name);
        form.findViewById(R.id.edt_case_user).performClick();
        host.run(1500);
        // Ticking a user in the picker and confirming replaces the preset user and does not add to
        // it.
        tick("王强(wangqiang)");
        host.tap("确定");
        save();
        // Each case owns a chat group, and its members are the task's users plus the account that
        // created it.
        String members = otherPhone("/api/group/readMembers", "ChatGroupId=" + serverCase(name).get("ChatGroupId").getAsString());
        assertTrue(members, members.contains("u-ba-wang") && members.contains("u-ga-zhang"));
        assertFalse("lihua was picked before, then left out", members.contains("u-ba-li"));
    }

    @Test
    public void guardsTakeACaseCallItsPhoneAndOpenItsNavigationAndMap() {
        signIn("lihua");
        // Signing in first means the dispatch reaches the phone by push and not by the list
        // loading at sign-in.
        String name = dispatchedElsewhere(unique("北门巡查"), "下发");
        host.run(2000);
        assertTrue("the new task's push reloads the list", host.find(name) != null);
        // message_send is the row's button that starts handling the case, and it asks for
        // confirmation first.
        row(name).findViewById(R.id.message_send).performClick();
        host.run(300);
        assertTrue(host.texts().contains("是否去处理"));
        host.tap("确定").run(1000);
        // Confirming sets the case to 处置中 on the server.
        assertEquals("处置中", serverCase(name).get("Status").getAsString());
        View row = row(name);
        assertTrue(texts(row).contains("处置中"));
        // Once the case is being handled, the start button is hidden, so it cannot be started
        // twice.
        assertEquals(View.GONE, row.findViewById(R.id.message_send).getVisibility());

        row.findViewById(R.id.caseMessagePhone).performClick();
        host.run(200);
        // Intents that no installed app takes are collected in host.unhandled. The dial request is
        // the last one of them.
        Intent call = host.unhandled.get(host.unhandled.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18600000002", call.getDataString());
        row.findViewById(R.id.caseMessageAddress).performClick();
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        // The navigation screen receives the case's stored coordinates and address from
        // dispatchedElsewhere.
        assertEquals(34.7584, nav.getIntent().getDoubleExtra("BaiduLat", 0), 1e-9);
        assertEquals("示范市城东路86号", nav.getIntent().getStringExtra("address"));
        nav.finish();
        host.run(1500);
        // row() is looked up again because the list reloads after the navigation screen closes,
        // and the old row view may be stale.
        row(name).findViewById(R.id.message_map).performClick();
        // The map screen is keyed by the case's chat group id and not by the case id.
        assertEquals(serverCase(name).get("ChatGroupId").getAsString(), host.await(MapActivity.class, 2000).getIntent().getStringExtra("id"));
    }

    @Test
    public void policeRateAnUnratedCaseBeforeFinishingIt() {
        String name = dispatchedElsewhere(unique("南门巡查"), "处置中");
        signIn("zhangwei");
        // message_end is the button that finishes a case. For an unrated case it first offers
        // rating instead of ending.
        row(name).findViewById(R.id.message_end).performClick();
        host.run(300);
        assertTrue(host.texts().contains("未评分"));
        host.tap("评分");
        PlActivity rating = host.await(PlActivity.class, 2000);
        ((RatingBar) rating.findViewById(R.id.pl_number)).setRating(4.5f);
        ((EditText) rating.findViewById(R.id.rejectEdit)).setText("处置及时");
        // Submitting asks for confirmation, and the rating screen finishes on success.
        host.tap("提交").tap("确定").run(1500);
        assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isFinishing());

        // With a rating stored, the same button now asks whether to end the case.
        row(name).findViewById(R.id.message_end).performClick();
        host.run(300);
        assertTrue(host.texts().contains("是否结束"));
        host.tap("确定").run(1000);
        // An ended case leaves the police message list.
        assertNull(host.find(name));
        JsonObject c = serverCase(name);
        assertEquals("处理完成", c.get("Status").getAsString());
        // The half-star rating is stored as "4.5" in PF, and the comment is stored in BZ.
        assertEquals("4.5", c.get("PF").getAsString());
        assertEquals("处置及时", c.get("BZ").getAsString());
    }

    @Test
    public void ratingAgainFromGroupSettingsKeepsTheScoreShown() {
        String name = dispatchedElsewhere(unique("西门巡查"), "处置中");
        // Gives the case a score of 3.0 directly on the server, so the rating screen opens on an
        // existing score.
        otherPhone("/api/case/pf", "ChatGroupId=" + serverCase(name).get("ChatGroupId").getAsString() + "&PF=3.0");
        signIn("zhangwei");
        // Tapping a case row on the police side opens the group settings, and 点评 there opens
        // rating.
        host.tap(name);
        host.await(ChatSettingActivity.class, 2000);
        host.tap("点评");
        PlActivity rating = host.await(PlActivity.class, 2000);
        // The existing score is shown as "3.0分".
        assertTrue(host.texts().contains("3.0分"));
        ((EditText) rating.findViewById(R.id.rejectEdit)).setText("补充说明");
        host.tap("提交").tap("确定").run(1500);
        assertEquals("评分成功", ShadowToast.getTextOfLatestToast());
        // Submitting only a comment keeps the stored score at 3.0 and does not reset it.
        assertEquals("3.0", serverCase(name).get("PF").getAsString());
    }

    @Test
    public void myTasksListFinishedCasesByPages() {
        MainScreenTest.signInElsewhere("zhangwei");
        String last = null;
        // Twenty-one finished tasks for the guard is one more than a page, so a second page
        // exists.
        for (int i = 0; i < 21; i++) {
            last = unique("已完成巡查");
            otherPhone("/api/case/save", "CaseName=" + enc(last) + "&Status=" + enc("处理完成") + "&Users=" + enc("[{\"UserId\":\"u-ba-li\"}]"));
        }
        String others = unique("他人任务");
        // A finished task for another user must not appear in this guard's list.
        otherPhone("/api/case/save", "CaseName=" + enc(others) + "&Status=" + enc("处理完成") + "&Users=" + enc("[{\"UserId\":\"u-ba-wang\"}]"));
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_two).performClick();
        host.run(300);
        host.tap("我的任务");
        MyCaseActivity mine = host.await(MyCaseActivity.class, 2000);
        host.run(1500);
        List<String> first = host.texts();
        assertTrue(first.toString(), first.containsAll(List.of(last, "处理完成", "城东派出所")));
        assertFalse("not lihua's task", first.contains(others));
        ListView list = mine.findViewById(R.id.messageList);
        // The first page holds 20 rows.
        assertEquals(20, rows(list));
        // Every row carries the total count of the guard's tasks, and the first data row, after
        // the headers, gives it to loadMoreOnceFailing.
        loadMoreOnceFailing(list, ((ChatInfo) list.getAdapter().getItem(list.getHeaderViewsCount())).getCount());
    }

    /** A load of the next page fails (the server cannot be reached); the next load brings that page, of all those rows. */
    void loadMoreOnceFailing(ListView list, int total) {
        // While the server is unreachable, the load fails and the list keeps its first page.
        PhoneHost.unreachable(() -> {
            loadMore(list);
            return null;
        });
        assertEquals(20, rows(list));
        loadMore(list);
        // The second load brings at most 40 rows. For example, a total of 25 gives 25, and a total
        // of 60 gives 40.
        assertEquals("the second page", Math.min(40, total), rows(list));
    }

    @Test
    public void oneKeyAlarmCallsTheAlarmPhoneSendsThePositionAndReachesTheNotices() {
        // The alarm sends the phone's geocoded address, so the notice later shows this exact
        // string.
        HostGeocoder.address = "示范市城东路86号";
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_two).performClick();
        host.run(300);
        host.tap("一键报警");
        assertTrue(host.texts().contains("是否一键报警"));
        // Confirming the alarm reports it to the server and then calls the alarm number over SIP.
        host.tap("报警").run(1500);
        assertEquals("一键报警成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.await(CallActivity.class, 2000));
        // SysInfo.isAlarms marks that an alarm call is in progress.
        assertTrue(SysInfo.isAlarms);
        assertTrue(SysInfo.core.getCore().getCalls()[0].getRemoteAddress().asString().startsWith("sip:18600000002@"));
        // PhoneHost's fixed position is in WGS-84. The app stores Baidu BD-09 coordinates, so the
        // expected value is converted the same way.
        LatLng fix = CoordTrans.wgs84ToBd09(PhoneHost.LATITUDE, PhoneHost.LONGITUDE);
        String me = otherPhone("/api/user/read", "UserName=lihua");
        // The user record holds the converted latitude as a string, which the raw JSON text search
        // checks.
        assertTrue(me, me.contains("\"BaiduLat\":\"" + fix.latitude + "\""));

        // Hanging up ends the alarm call before the test moves on to the notice list.
        SysInfo.core.getCore().getCalls()[0].terminate();
        host.run(500);
        main.findViewById(R.id.id_indicator_one).performClick();
        host.run(1000);
        // 告警消息 is the message-list row that opens the alarm notices.
        host.tap("告警消息");
        host.await(MessageActivity.class, 2000);
        host.run(1500);
        List<String> notices = host.texts();
        assertTrue(notices.toString(), notices.containsAll(List.of("李华", "城东保安队", "示范市城东路86号")));
    }

    @Test
    public void alarmNoticesComeByPagesAndLeadToTheirAddress() {
        signIn("zhangwei");
        // The alarms come from the guard account on the other phone, while the police account on
        // this phone receives them.
        MainScreenTest.signInElsewhere("lihua");
        for (int i = 0; i < 20; i++) {
            // Twenty alarms with an address fill the first page.
            otherPhone("/api/case/alarm", "BaiduLat=34.7584&BaiduLng=113.6710&Address=" + enc("示范市城东路86号"));
        }
        // One more alarm with no fields at all becomes the newest notice, and it has no address.
        otherPhone("/api/case/alarm", "");
        host.run(2000);
        // The notices row shows a count.
        assertTrue("the police hear of it", texts(row("告警消息")).contains("1"));
        host.tap("告警消息");
        MessageActivity notices = host.await(MessageActivity.class, 2000);
        host.run(1500);
        ListView list = notices.findViewById(R.id.messageList);
        assertEquals(20, rows(list));
        // The first data row is the newest notice, the empty one. Tapping it shows a toast and
        // does not navigate.
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        assertEquals("地址为空,无法导航", ShadowToast.getTextOfLatestToast());
        host.tap("示范市城东路86号");
        MapNavActivity nav = host.await(MapNavActivity.class, 2000);
        // The notice passes its longitude under the key BaiduLon.
        assertEquals(113.6710, nav.getIntent().getDoubleExtra("BaiduLon", 0), 1e-9);
        nav.finish();
        host.run(300);
        // There are 21 notices in total, so the retried load brings the single remaining one.
        loadMoreOnceFailing(list, ((NoticeBean) list.getAdapter().getItem(list.getHeaderViewsCount())).getCount());
    }

    @Test
    public void aGroupMessageOnTheLockScreenPopsUpTheActiveGroups() {
        String name = dispatchedElsewhere(unique("东门值守"), "下发");
        // The query prefix for a group message to the case's chat. The message text is appended to
        // it for each send.
        String group = "TopicId=" + serverCase(name).get("ChatGroupId").getAsString() + "&MsgType=G&MsgContent=";
        signIn("zhangwei");
        MainScreenTest.signInElsewhere("lihua");
        otherPhone("/api/message/save", group + enc("东门已到岗"));
        host.run(2000);
        // While the phone is not locked, a group message does not open the lock-screen pop-up.
        assertFalse("the phone is not locked", host.top() instanceof AlarmMsgActivity);

        // Restricted input mode makes KeyguardManager report the keyguard as locked. The app
        // checks that before showing the pop-up.
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        otherPhone("/api/message/save", group + enc("北门无异常"));
        AlarmMsgActivity popUp = host.await(AlarmMsgActivity.class, 3000);
        assertNotNull(popUp);
        List<String> groups = host.texts();
        // The pop-up lists the group by name with its latest message. "2" matches the two messages
        // sent to the group in this test.
        assertTrue(groups.toString(), groups.containsAll(List.of(name, "北门无异常", "2")));
        popUp.findViewById(R.id.imgClose).performClick();
        host.run(300);
        // Closing the pop-up returns to the main screen.
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void newsOfACategoryOpenInTheReader() {
        MainActivity main = signIn("lihua");
        // The fifth tab lists news categories.
        main.findViewById(R.id.id_indicator_five).performClick();
        host.run(1500);
        host.tap("通知公告");
        host.await(NewActivity.class, 2000);
        host.run(1500);
        List<String> news = host.texts();
        assertTrue(news.toString(), news.containsAll(List.of("城东辖区夜间巡逻安排", "城东派出所", "关于加强节日期间安保巡查的通知")));
        tapRow("城东辖区夜间巡逻安排");
        StudyWebActivity reader = host.await(StudyWebActivity.class, 2000);
        assertNotNull(reader);
        // The reader builds an HTML page with loadDataWithBaseURL. The shadow WebView keeps the
        // last data passed, so the title and body can be checked.
        String page = shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("城东辖区夜间巡逻安排") && page.contains("夜间巡逻分两班进行"));
    }
}
