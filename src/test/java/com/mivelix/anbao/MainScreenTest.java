/*
 * Exercises the main screen after signIn with accounts whose permissions decide which tabs, pages,
 * tiles and rows appear. texts gathers the strings of a single tab's fragment, so assertions look
 * at that tab even though other pages' fragments are alive too. signInElsewhere and otherPhone act
 * as a second client of the same server, which posts messages or takes over the session while this
 * phone picks changes up over time with host.run.
 */
package com.mivelix.anbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mivelix.anbao.activity.AccountMsgActivity;
import com.mivelix.anbao.activity.ChangePasswordActivity;
import com.mivelix.anbao.activity.ChatSettingActivity;
import com.mivelix.anbao.activity.DuplexActivity;
import com.mivelix.anbao.activity.LoginActivity;
import com.mivelix.anbao.activity.MainActivity;
import com.mivelix.anbao.activity.MyCaseActivity;
import com.mivelix.anbao.activity.NewActivity;
import com.mivelix.anbao.core.CallActivity;
import com.mivelix.anbao.data.SysInfo;
import com.mivelix.anbao.fragment.AddressFragment;
import com.mivelix.anbao.fragment.GzzyFragment;
import com.mivelix.anbao.fragment.MessageFragment;
import com.mivelix.anbao.fragment.MyFragment;
import com.mivelix.anbao.fragment.WorkFragment;
import com.mivelix.anbao.utils.Util;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The main screen: its tabs and what each one lists and opens, the back key, and sign-out from elsewhere. */
@Config(qualifiers = "w360dp-h1400dp")
public class MainScreenTest extends AppTest {

    static List<String> texts(MainActivity main, Class<? extends Fragment> tab) {
        List<String> texts = new ArrayList<>();
        // Every fragment of the given class is searched, so if the manager holds more than one,
        // their texts are combined.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                PhoneHost.collect(f.getView(), texts);
            }
        }
        return texts;
    }

    static String signInElsewhere(String user) {
        // The password is hashed with the app's own Util.shaEncrypt, and the DeviceUID differs
        // from this phone's, so the server sees a sign-in from another device.
        return otherPhone("/api/login", "userName=" + user + "&password=" + Util.shaEncrypt(PASSWORD) + "&DeviceUID=other-phone");
    }

    @Test
    public void tabsFollowPermissionsAndPagesFollowTabs() {
        MainActivity main = signIn("wangqiang");
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_indicator_two).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_indicator_four).getVisibility());
        // With indicators three and five hidden, the pager holds three pages and indicator four
        // selects page index 2.
        assertEquals(View.GONE, main.findViewById(R.id.id_indicator_three).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_indicator_five).getVisibility());
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        main.findViewById(R.id.id_indicator_four).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Paging to index 1 shows the work tab, whose tile texts are then found in WorkFragment.
        pager.setCurrentItem(1);
        host.run(300);
        assertTrue(texts(main, WorkFragment.class).contains("我的任务"));
    }

    @Test
    public void policeSeeOpenCasesWithUnreadCountsAndOpenThem() {
        MainActivity main = signIn("zhangwei");
        List<String> rows = texts(main, MessageFragment.class);
        assertTrue(rows.toString(), rows.contains("示范商场节日安保巡查"));
        // This account sees case groups in the message list, not talk groups.
        assertFalse("police see cases, not talk groups", rows.contains("城东对讲组"));
        assertTrue(rows.containsAll(List.of("拍传记录", "告警消息", "考勤记录")));

        // The unread count is captured before the other client posts, so the row must then show
        // exactly one more.
        int unread = SysInfo.listZaiQingInfos.stream().filter(g -> "grp-case-1".equals(g.getChatGroupId())).findFirst().get().getUnRedMessageCount();
        signInElsewhere("lihua");
        otherPhone("/api/message/save", "TopicId=grp-case-1&MsgType=G&MsgContent=hello");
        // The three seconds give the app time to fetch the new message. The first tab's indicator
        // then shows its badge, read through its mBadge field.
        host.run(3000);
        assertTrue(texts(main, MessageFragment.class).contains(String.valueOf(unread + 1)));
        assertTrue((Boolean) ReflectionHelpers.getField(main.findViewById(R.id.id_indicator_one), "mBadge"));

        host.tap("示范商场节日安保巡查");
        ChatSettingActivity settings = host.await(ChatSettingActivity.class, 2000);
        // The case row opens the chat settings with the group's id as the "id" extra.
        assertEquals("grp-case-1", settings.getIntent().getStringExtra("id"));
    }

    @Test
    public void guardsSeeTheirGroupsAndTheTalkGroupOpensPushToTalk() {
        MainActivity main = signIn("lihua");
        List<String> rows = texts(main, MessageFragment.class);
        assertTrue(rows.toString(), rows.contains("城东对讲组"));
        assertTrue(rows.contains("示范商场节日安保巡查"));
        host.tap("城东对讲组");
        DuplexActivity duplex = host.await(DuplexActivity.class, 2000);
        // A talk-group row opens the push-to-talk screen with that group's number as the
        // "pttNumber" extra.
        assertEquals("80001", duplex.getIntent().getStringExtra("pttNumber"));
    }

    @Test
    public void groupKindsThatFailedToLoadAreAskedForAgainByAPull() {
        host.login("lihua", PASSWORD).launch();
        // Signed in, the splash holds the main screen back; the server then cannot be reached as the main screen opens.
        host.awaitSignIn();
        // The server is unreachable only while the main screen opens, so its group loads fail. The
        // pull on the message list then loads them again, and the talk group becomes tappable.
        MainActivity main = PhoneHost.unreachable(() -> host.await(MainActivity.class, 5000));
        host.run(1500);
        PhoneHost.pull(main.findViewById(R.id.messageList));
        host.run(1500);
        host.tap("城东对讲组");
        assertNotNull(host.await(DuplexActivity.class, 2000));
    }

    @Test
    public void addressBookBrowsesSearchesAndCalls() {
        MainActivity main = signIn("zhangwei");
        main.findViewById(R.id.id_indicator_three).performClick();
        host.run(1500);
        // Tapping the team in the address book lists its members as "name(username)" rows.
        host.tap("城东保安队").run(1500);
        List<String> people = texts(main, AddressFragment.class);
        assertTrue(people.toString(), people.contains("李华(lihua)") && people.contains("王强(wangqiang)"));

        EditText search = main.findViewById(R.id.et_search);
        // Typing part of a username narrows the list to matching people, and clearing the field
        // before a new query lets the second search start from the full list.
        search.setText("wang");
        host.run(1500);
        people = texts(main, AddressFragment.class);
        assertTrue(people.toString(), people.contains("王强(wangqiang)") && !people.contains("李华(lihua)"));
        search.setText("");
        search.setText("李");
        host.run(1500);
        assertTrue(texts(main, AddressFragment.class).contains("李华(lihua)"));

        host.tap("李华(lihua)");
        AccountMsgActivity card = host.await(AccountMsgActivity.class, 2000);
        assertTrue(host.texts().contains("18600000003"));
        card.findViewById(R.id.accountSendAudio).performClick();
        assertNotNull(host.await(CallActivity.class, 3000));
        // A call from the contact card is placed to the contact's phone number as a SIP address,
        // checked on the first call of the core.
        assertTrue(SysInfo.core.getCore().getCalls()[0].getRemoteAddress().asString().startsWith("sip:18600000003@"));
    }

    @Test
    public void dialPadPlacesSipCalls() {
        MainActivity main = signIn("zhangwei");
        main.findViewById(R.id.id_indicator_three).performClick();
        host.run(1000);
        main.findViewById(R.id.addressKeybard).performClick();
        host.run(300);
        // Each digit key is found by its label, so the number is entered one tap at a time.
        for (char digit : "18600000004".toCharArray()) {
            host.tap(String.valueOf(digit));
        }
        host.tap("语音");
        assertNotNull(host.await(CallActivity.class, 3000));
        assertTrue(SysInfo.core.getCore().getCalls()[0].getRemoteAddress().asString().startsWith("sip:18600000004@"));
    }

    @Test
    public void myTabShowsTheUserAndOpensTheirSettings() {
        MainActivity main = signIn("lihua");
        main.findViewById(R.id.id_indicator_four).performClick();
        host.run(500);
        List<String> my = texts(main, MyFragment.class);
        assertTrue(my.toString(), my.contains("李华") && my.contains("城东保安队"));
        host.tap("修改密码");
        assertNotNull(host.await(ChangePasswordActivity.class, 2000));
    }

    @Test
    public void workTilesFollowRightsAndNewsCategoriesOpenTheirLists() {
        MainActivity main = signIn("lihua");
        List<String> tiles = texts(main, WorkFragment.class);
        assertTrue(tiles.containsAll(List.of("一键报警", "图片拍传", "我的任务", "一键直播", "打卡")));
        // A tile appears only with the matching right, so this account lacks one of them.
        assertFalse("no right to 视频查看", tiles.contains("视频查看"));
        host.tap("我的任务");
        assertNotNull(host.await(MyCaseActivity.class, 2000));
        // Closing the task screen returns to the main screen before the news tab is opened.
        host.top().finish();
        host.run(300);

        main.findViewById(R.id.id_indicator_five).performClick();
        host.run(1500);
        List<String> news = texts(main, GzzyFragment.class);
        assertTrue(news.toString(), news.contains("通知公告") && news.contains("安全知识"));
        // News categories follow rights too, and a category's name reaches its list screen as the
        // "NAME" extra.
        assertFalse("no right to 法律法规", news.contains("法律法规"));
        host.tap("通知公告");
        assertEquals("通知公告", host.await(NewActivity.class, 2000).getIntent().getStringExtra("NAME"));
    }

    @Test
    public void backKeyOffersExitOrBackground() {
        MainActivity main = signIn("lihua");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(300);
        assertTrue(host.texts().containsAll(List.of("彻底退出", "后台运行")));
        host.tap("后台运行");
        // Running in the background sends a HOME-category intent that nothing in the test handles,
        // so it lands in host.unhandled while the main screen stays alive and the dialog is gone.
        assertEquals(Intent.CATEGORY_HOME, host.unhandled.get(host.unhandled.size() - 1).getCategories().iterator().next());
        assertFalse(main.isFinishing());
        assertNull(host.find("彻底退出"));
    }

    @Test
    public void signingInElsewhereSignsOut() {
        signIn("wangqiang");
        host.run(1500);
        signInElsewhere("wangqiang");
        host.run(3000);
        // After the other client signs in, the app's polling shows the signed-out dialog.
        assertTrue(host.texts().contains("您的账号已在别处登录"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(host.await(LoginActivity.class, 3000));
        // The default of true means a false value shows the app wrote the flag when it returned to
        // the sign-in screen.
        assertFalse(host.app.getSharedPreferences("cfg", 0).getBoolean("bLastLoginSuc", true));
    }
}
