/*
 * Exercises the personal tab against a stub server whose catalogue is enlarged before start-up, so
 * the follow and liked-video lists have more entries than a single load shows. Each test signs in
 * through Fixtures, seeds follows or likes by posting to the stub API, then hosts a fragment and
 * drives its RecyclerView. rows() lays a list out so child rows exist and reads their texts. The
 * tests cover the header's signed-in and signed-out states, paging with a retry footer, follow
 * toggling reported as AttentionEvent on the event bus, the liked grid opening a video, and
 * refreshes on sign-in and sign-out.
 */
package com.lannevel.box.home.personal;

import static app.clean.Fixtures.account;
import static app.clean.Fixtures.host;
import static app.clean.Fixtures.newPhone;
import static app.clean.Fixtures.resetInstances;
import static app.clean.Fixtures.signInBySms;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannevel.box.account.EditPersonalDataActivity;
import com.lannevel.box.account.LoginActivity;
import com.lannevel.box.activity.SettingActivity;
import com.lannevel.box.home.income.IncomeActivity;
import com.lannevel.box.home.video.SmallVideoActivity;
import com.melneza.retrofithttp.CookieUtils;
import com.video.xch.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.clean.AttentionEvent;
import app.clean.EventBus;
import app.clean.EventSubscribe;
import app.clean.Fixtures;
import app.clean.UserAccountManager;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {
    private static StubServer server;

    /** The seed catalogue with twelve more users and ten more videos, so both lists have two pages. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative, so it resolves against the working directory.
        JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/catalogue.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray users = catalogue.getAsJsonArray("users");
        JsonArray videos = catalogue.getAsJsonArray("videos");
        // Each added user and video is a deep copy of the first entry with its own id and name,
        // giving u0..u11 and w0..w11.
        for (int i = 0; i < 12; i++) {
            JsonObject user = users.get(0).getAsJsonObject().deepCopy();
            user.addProperty("follow_id", "u" + i);
            user.addProperty("user_name", "user" + i);
            users.add(user);
            JsonObject video = videos.get(0).getAsJsonObject().deepCopy();
            video.addProperty("item_id", "w" + i);
            video.addProperty("title", "video" + i);
            videos.add(video);
        }
        // The enlarged catalogue goes to a temp file whose path is handed over through
        // stub.catalogue, set before the server starts and cleared after it stops.
        File file = File.createTempFile("catalogue", ".json");
        Files.write(file.toPath(), catalogue.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.catalogue", file.getPath());
        server = Fixtures.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Fixtures.stopServer(server);
        System.clearProperty("stub.catalogue");
    }

    @Before
    public void newProcess() throws Exception {
        // Only the account is reset; the server keeps follows and likes, and each test signs in
        // with newPhone() rather than reusing an account.
        resetInstances(UserAccountManager.class);
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a later start;
     * null when nothing was started.
     */
    private static String nextStarted(FragmentActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The list's rows, by their texts; the footer is the last row when it shows. */
    private static List<String> rows(RecyclerView list, int id) {
        // Measuring and laying out at 480×800 creates child views for the current scroll position;
        // only those rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The footer is a bare TextView and is read directly; other rows give the text of the
            // view with the given id.
            texts.add(row instanceof TextView ? ((TextView) row).getText().toString() : text(row, id));
        }
        return texts;
    }

    @Test
    public void headerShowsTheAccountAndOpensSignInProfileOrIncome() throws Exception {
        // Before sign-in the header shows placeholders, and both the header and the withdraw
        // button lead to sign-in.
        FragmentActivity activity = host(new PersonalTabFragment()).get();
        View root = activity.findViewById(R.id.personal_head);
        assertEquals("登录/注册", text(root, R.id.tv_user_nick));
        assertEquals("---.---", text(root, R.id.tv_cash_money));
        assertEquals("---.---", text(root, R.id.tv_flash_money));
        root.findViewById(R.id.header).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        root.findViewById(R.id.go_withdraw).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));

        // After an SMS sign-in the header fills in; the user id line matching the account marks
        // that it has.
        signInBySms(newPhone());
        waitFor(() -> text(root, R.id.tv_user_id).equals("id: " + account().getUserId()));
        // The nickname is shown when set, otherwise the user name.
        String name = account().getNickName().isEmpty() ? account().getUserName() : account().getNickName();
        assertEquals(name, text(root, R.id.tv_user_nick));
        assertEquals("" + account().getCashBalance(), text(root, R.id.tv_cash_money));
        assertEquals("" + account().getGoldCoinCount(), text(root, R.id.tv_flash_money));
        // Signed in, the same two controls open profile editing and the income screen.
        root.findViewById(R.id.header).performClick();
        assertEquals(EditPersonalDataActivity.class.getName(), nextStarted(activity));
        root.findViewById(R.id.go_withdraw).performClick();
        assertEquals(IncomeActivity.class.getName(), nextStarted(activity));
    }

    /**
     * Event-bus subscriber that records every AttentionEvent it receives, in order.
     */
    public static class Followed {
        final List<AttentionEvent> events = new ArrayList<>();

        @EventSubscribe
        public void onEvent(AttentionEvent event) {
            events.add(event);
        }
    }

    @Test
    public void followListPagesRetriesTheSamePageAndFlipsAFollow() throws Exception {
        signInBySms(newPhone());
        // Follows u0..u11 so the list spans more than one load.
        for (int i = 0; i < 12; i++) {
            Fixtures.post("http://api.sample.example/content/user/follow", "follow_id", "u" + i, "action", "1");
        }
        // Pointing api.base at the offline address makes the first load fail, leaving only the
        // retry footer.
        System.setProperty("api.base", Fixtures.OFFLINE);
        AttentionListFragment fragment = new AttentionListFragment();
        FragmentActivity activity = host(fragment).get();
        RecyclerView list = activity.findViewById(R.id.attention_recyler);
        fragment.refresh();
        waitFor(() -> rows(list, R.id.user_name).contains("加载失败，点击重试"));

        // With the base URL restored, clicking the footer (the last child) retries; the first row
        // is user0, so the retry loads the first page again.
        System.setProperty("api.base", server.baseUrl());
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> rows(list, R.id.user_name).size() > 1);
        assertEquals("user0", rows(list, R.id.user_name).get(0));
        // Scrolling near the end loads more; 13 items are the twelve users plus the footer.
        list.scrollToPosition(10);
        waitFor(() -> rows(list, R.id.user_name).size() > 1 && list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        List<String> last = rows(list, R.id.user_name);
        // The last user sits just above the footer, which now says there is nothing more.
        assertEquals("user11", last.get(last.size() - 2));
        assertEquals("没有更多了", last.get(last.size() - 1));

        Followed followed = new Followed();
        EventBus.getDefault().register(followed);
        // Scrolling back and laying out again puts row 0 on screen so it can be clicked.
        list.scrollToPosition(0);
        rows(list, R.id.user_name);
        // u0 is followed, so its button unfollows: the label turns back to follow and a single
        // event reports u0 with isFollow false.
        list.getChildAt(0).findViewById(R.id.user_follow).performClick();
        waitFor(() -> rows(list, R.id.user_name).size() > 0 && text(list.getChildAt(0), R.id.user_follow).equals("关注"));
        assertEquals(1, followed.events.size());
        assertEquals("u0", followed.events.get(0).followId);
        assertEquals(false, followed.events.get(0).isFollow);

        // A sign-out empties the list before a follow's reply comes (its request still carries the yid).
        String yid = account().getYid();
        account().logoutAndRefresh(true);
        CookieUtils.addCookie("yid", yid);
        // Row 0 still holds u0, now unfollowed, so this click follows again; refresh() runs
        // straight after the click.
        list.getChildAt(0).findViewById(R.id.user_follow).performClick();
        fragment.refresh();
        // Two events in all: the unfollow above, then this follow, which reports u0 with isFollow
        // true even though the refreshed list has no rows.
        waitFor(() -> followed.events.size() == 2);
        // Unregistered before the assertions, so a failing check still leaves the shared bus
        // without this subscriber.
        EventBus.getDefault().unregister(followed);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("u0", followed.events.get(1).followId);
        assertEquals(true, followed.events.get(1).isFollow);
    }

    @Test
    public void likedVideosPageIntoAGridAndOpenTheTappedOne() throws Exception {
        signInBySms(newPhone());
        // Likes w0..w9.
        for (int i = 0; i < 10; i++) {
            Fixtures.post("http://api.sample.example/content/video/like", "item_id", "w" + i, "action", "1");
        }
        RewardListFragment fragment = new RewardListFragment();
        FragmentActivity activity = host(fragment).get();
        RecyclerView list = activity.findViewById(R.id.reward_recyler);
        fragment.refresh();
        // The first load brings all ten; scrolling to the last loads again and adds only the
        // footer, for 11 items.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        List<String> cells = rows(list, R.id.video_title);
        assertEquals("没有更多了", cells.get(cells.size() - 1));

        list.scrollToPosition(0);
        rows(list, R.id.video_title);
        // Cells 0 and 2 share a top edge, so the grid puts at least three cells in a row.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(2).getTop());
        // Child 4 opens the player at position 4, and the player built from that intent shows
        // video4, the fifth video liked.
        list.getChildAt(4).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmallVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("position", -1));
        SmallVideoActivity video = Robolectric.buildActivity(SmallVideoActivity.class, intent).setup().get();
        assertEquals("video4", text(video.getWindow().getDecorView(), R.id.video_title));
    }

    @Test
    public void tabsSwitchPagesAndSigningInOrOutRefreshesHeaderAndLists() throws Exception {
        // Follows f1001 from the seed catalogue, then signs out, so the tab starts signed out
        // while the server keeps the follow.
        signInBySms(newPhone());
        final String phone = account().getPhoneNumber();
        Fixtures.post("http://api.sample.example/content/user/follow", "follow_id", "f1001", "action", "1");
        account().logoutAndRefresh(true);

        FragmentActivity activity = host(new PersonalTabFragment()).get();
        ViewPager pager = activity.findViewById(R.id.vp_container);
        View tabs = activity.findViewById(R.id.tabLayout_person);
        // Tab labels switch the pager: the liked list is page 1, follows page 0.
        clickText(tabs, "喜欢");
        assertEquals(1, pager.getCurrentItem());
        clickText(tabs, "关注");
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.icon_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(activity));

        // The follow list's view exists only once its fragment has been created, so the test waits
        // for it.
        waitFor(() -> activity.findViewById(R.id.attention_recyler) != null);
        RecyclerView follows = activity.findViewById(R.id.attention_recyler);
        account().userInfoLoaded = false;
        // Signing the same phone back in while the tab is showing must refresh the follow list to
        // show the seeded follow and replace the header placeholder.
        account().loginBySms(phone, "1234", null);
        waitFor(() -> rows(follows, R.id.user_name).contains("小鹿"));
        waitFor(() -> !text(activity.findViewById(R.id.personal_head), R.id.tv_user_nick).equals("登录/注册"));

        // Signing out from the open tab brings the header placeholder back and empties the follow
        // list.
        account().logoutAndRefresh(true);
        waitFor(() -> text(activity.findViewById(R.id.personal_head), R.id.tv_user_nick).equals("登录/注册"));
        waitFor(() -> follows.getAdapter().getItemCount() == 0);
    }

    /**
     * Clicks the first view showing the label itself, not its parent; throws if no view shows it.
     */
    private static void clickText(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
