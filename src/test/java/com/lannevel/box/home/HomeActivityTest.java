/*
 * Drives the home screen under Robolectric against a stub server started once for the class. It
 * checks start-up, back handling, event-bus navigation, the hourly tab highlight, battery and
 * red-packet countdown, permission outcomes and the video grid. Each test resets shared singletons
 * and the static current page in @Before, then opens screens through start(), which records every
 * controller so @After can tear them down. Many assertions read state that outlives one activity,
 * such as UserAccountManager's gold count and BatteryInfo's static fields, so the reset and
 * teardown keep one test's account, timers and registrations out of the next.
 */
package com.lannevel.box.home;

import static app.clean.Fixtures.field;
import static app.clean.Fixtures.resetInstances;
import static app.clean.Fixtures.set;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannevel.box.home.video.SmallVideoActivity;
import com.lannevel.box.home.video.videolist.VideoContainerFragment;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.clean.BatteryInfo;
import app.clean.EventBus;
import app.clean.Fixtures;
import app.clean.MyCloudManager;
import app.clean.NavigationEvent;
import app.clean.TinyRedPackManager;
import app.clean.UserAccountManager;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Shared by every test; its baseUrl() is the prefix the web tab is expected to load.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Fixtures.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Fixtures.stopServer(server);
    }

    /** Each test starts as a new process: no account, no countdown, the first page. */
    @Before
    public void newProcess() throws Exception {
        // Released and then forced unavailable, so the red-packet test sees no packet until its
        // own countdown runs out.
        TinyRedPackManager.getInstance().release();
        set(TinyRedPackManager.class, TinyRedPackManager.getInstance(), "available", false);
        // The null target makes set() write the static currentPage, which otherwise carries the
        // last tab into the next test; the first test relies on it carrying over between two
        // screens in one test.
        resetInstances(UserAccountManager.class, MyCloudManager.class);
        set(HomeActivity.class, null, "currentPage", 0);
    }

    /**
     * Every controller opened through start(), in opening order; it needs no clearing because
     * JUnit 4 makes a new test instance for each test method.
     */
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();

    /** Screens end with their test, leaving the event bus and the receivers. */
    @After
    public void closeScreens() {
        for (ActivityController<HomeActivity> controller : started) {
            // The full pause-stop-destroy sequence is run, the order Android itself follows,
            // rather than destroy alone.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns a fully set-up HomeActivity with window focus, once the account's user info has
     * loaded; the started-activity queue is cleared so tests only see intents fired after
     * start-up.
     */
    private HomeActivity start() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        started.add(controller);
        controller.windowFocusChanged(true);
        HomeActivity activity = controller.get();
        // Blocks until the start-up sign-in marks user info as loaded; later checks read login
        // state, tourist status and gold from it.
        waitFor(() -> UserAccountManager.getInstance().userInfoLoaded);
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** The gold once the start-up's own rewards (the task tab's automatic sign-in) have landed. */
    private static long settledGold() throws Exception {
        // Starts at -1 so the first reading never counts as a repeat.
        long last = -1;
        // same counts consecutive equal readings and drops to zero on any change, so the loop ends
        // only after ten unchanged readings in a row: readings 0, 20, then 20 ten more times end
        // after the twelfth round, about 600 ms with the 50 ms sleeps.
        for (int same = 0; same < 10; ) {
            // Idling the main looper lets posted reward callbacks run before each reading.
            shadowOf(Looper.getMainLooper()).idle();
            long now = UserAccountManager.getInstance().getGoldCoinCount();
            same = now == last ? same + 1 : 0;
            last = now;
            Thread.sleep(50);
        }
        return last;
    }

    /**
     * Finds the tab label by its text and clicks the label's parent rather than the label itself;
     * throws if no view carries that text.
     */
    private static void tapTab(HomeActivity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        activity.bottomNavigationView.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * Throws ClassCastException unless the pager's layout params are FrameLayout params.
     */
    private static int bottomMargin(HomeActivity activity) {
        return ((FrameLayout.LayoutParams) activity.viewPager.getLayoutParams()).bottomMargin;
    }

    @Test
    public void opensOnHomeWithFourTabsSignsInFetchesConfigAndReopensTheLastPage() throws Exception {
        // Asks the package manager which activity answers the launcher intent for the app's
        // package, so the manifest entry is checked, not just the class.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.video.xch");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(HomeActivity.class.getName(), entries.get(0).activityInfo.name);

        HomeActivity activity = start();
        assertTrue(UserAccountManager.getInstance().isLoggedIn());
        // No account was prepared, so the start-up sign-in must end as a tourist login.
        assertTrue(UserAccountManager.isTourists);
        assertEquals(4, activity.viewPager.getAdapter().getCount());
        // The four bottom tabs, in pager order; each title must match exactly one view.
        for (String title : new String[]{"视频", "资讯", "任务", "我的"}) {
            ArrayList<View> found = new ArrayList<>();
            activity.bottomNavigationView.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(title, 1, found.size());
        }
        // Waits until the cloud manager's collectList field no longer reads as "null" before the
        // web page is checked.
        waitFor(() -> !"null".equals(field(MyCloudManager.class, MyCloudManager.getInstance(), "collectList")));
        // Fragment 1 is the web tab, whose root view is the WebView; it must have loaded the stub
        // server's h5 index page.
        WebView web = (WebView) activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(server.baseUrl() + "/h5/index.html", shadowOf(web).getLastLoadedUrl());
        tapTab(activity, "任务");
        // The task tab is pager page 2.
        assertEquals(2, activity.viewPager.getCurrentItem());

        // A second screen opens on the page the first one left, because currentPage is static and
        // only @Before resets it.
        HomeActivity again = start();
        assertEquals(2, again.viewPager.getCurrentItem());
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTheLimitGoesHome() throws Exception {
        HomeActivity activity = start();
        // The first press only shows the exit hint and starts nothing.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After 1.6 s the window has lapsed, so the next press counts as a first press again and
        // starts nothing.
        Thread.sleep(1600);
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A press right after the previous one falls inside the window and sends a CATEGORY_HOME
        // intent, leaving the activity unfinished.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void navigationEventsSwitchTabsReportRewardsAndRelayThePager() throws Exception {
        HomeActivity activity = start();
        int tab = activity.getResources().getDimensionPixelOffset(R.dimen.bottom_tab_height);
        // Read first so later checks measure only the rewards these events add, not the start-up
        // sign-in.
        final long gold = settledGold();
        // Type 2 switches tab by key; key_my_page is pager page 3.
        EventBus.getDefault().post(new NavigationEvent(2, "key_my_page"));
        assertEquals(3, activity.viewPager.getCurrentItem());

        // On the personal tab a type 4 event pays nothing; the sleep and idle give any reward time
        // to land before the count is compared.
        EventBus.getDefault().post(new NavigationEvent(4, null));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gold, UserAccountManager.getInstance().getGoldCoinCount());
        // From the video tab the same event pays 100 gold.
        EventBus.getDefault().post(new NavigationEvent(2, "key_video_page"));
        EventBus.getDefault().post(new NavigationEvent(4, null));
        waitFor(() -> UserAccountManager.getInstance().getGoldCoinCount() == gold + 100);

        // Type 5 with circle_step pays nothing at once; 50 more gold arrives only after the main
        // looper's clock moves on 2 s.
        EventBus.getDefault().post(new NavigationEvent(5, "circle_step"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gold + 100, UserAccountManager.getInstance().getGoldCoinCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> UserAccountManager.getInstance().getGoldCoinCount() == gold + 150);

        // Fresh MATCH_PARENT params zero the margin before each type 0 event; both posts start
        // from the same zero margin yet end differently (tab height, then 0), so type 0 toggles on
        // state the activity keeps, not on the current margin.
        activity.viewPager.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        EventBus.getDefault().post(new NavigationEvent(0, null));
        assertEquals(tab, bottomMargin(activity));
        activity.viewPager.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        EventBus.getDefault().post(new NavigationEvent(0, null));
        assertEquals(0, bottomMargin(activity));
        // Type 1 sets the margin back to the tab height from 0.
        EventBus.getDefault().post(new NavigationEvent(1, null));
        assertEquals(tab, bottomMargin(activity));
    }

    @Test
    public void theHourHighlightsTheWebTabUntilItOpens() throws Exception {
        HomeActivity activity = start();
        // The web tab is child 1 of the bottom bar, and its dot is the tab's second child.
        ViewGroup webTab = (ViewGroup) activity.bottomNavigationView.getChildAt(1);
        View dot = webTab.getChildAt(1);
        // tickAt changes the JVM default zone, so it is saved here and restored in finally even
        // when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        try {
            // A tick at 13:00 leaves the dot hidden; one at 14:00 shows it.
            tickAt(activity, 13);
            assertEquals(View.GONE, dot.getVisibility());
            tickAt(activity, 14);
            assertEquals(View.VISIBLE, dot.getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
        // Opening the web tab hides the dot again and selects page 1.
        tapTab(activity, "资讯");
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    /** Sends the time-tick at hour:00 local time, by moving the local time zone to that hour. */
    private static void tickAt(HomeActivity activity, int hour) throws Exception {
        // In the last seconds of a minute, waiting five seconds stops the minute read below from
        // rolling over before the tick is handled: 57 s plus 5 lands at 2 s of the next minute.
        if (System.currentTimeMillis() / 1000 % 60 > 55) {
            Thread.sleep(5000);
        }
        // Minutes since midnight UTC, since epoch milliseconds carry no zone.
        long minuteOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
        // The offset in minutes that makes local time exactly hour:00, folded into 0..1439 because
        // Java's % can be negative: at 20:00 UTC (1200) for hour 13, 780 - 1200 = -420, which
        // becomes 1020.
        long offset = ((hour * 60 - minuteOfDay) % (24 * 60) + 24 * 60) % (24 * 60);
        // A custom GMT+hh:mm zone ID, so 1020 minutes gives GMT+17:00 and 210 gives GMT+03:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
        // Sent through the activity so its registered receiver handles it; idling runs the
        // receiver before the caller checks the dot.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryFillsItsInfoAndTheCountdownShowsTheRedPacket() throws Exception {
        HomeActivity activity = start();
        // Level goes under the literal key "level", temperature under BatteryManager's extra; both
        // come back as strings in BatteryInfo's static fields.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57", BatteryInfo.level);
        assertEquals("315", BatteryInfo.temperature);

        // The packet must be hidden after 50 s of looper time but shown after 111 s in total, so
        // the countdown ends between those points.
        assertFalse(activity.bottomNavigationView.redPackShowing);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(50));
        assertFalse(activity.bottomNavigationView.redPackShowing);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(TinyRedPackManager.getInstance().isAvailable());
        assertTrue(activity.bottomNavigationView.redPackShowing);
    }

    @Test
    public void eachPermissionOutcomeReachesItsHandler() throws Exception {
        HomeActivity activity = start();
        // Reuses the start-up request's own permission list so the result arrays line up with it,
        // READ_PHONE_STATE first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        int code = HomeActivity.BASIC_PERMISSION_REQUEST_CODE;

        // 0 is PERMISSION_GRANTED; with all four granted no denial is logged.
        activity.onRequestPermissionsResult(code, asked, new int[]{0, 0, 0, 0});
        assertEquals(0, denials().size());

        // The second permission is denied (-1) while a rationale may still be shown: the denial is
        // logged with for_good=false and no dialog opens.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[1], true);
        activity.onRequestPermissionsResult(code, asked, new int[]{0, -1, 0, 0});
        assertTrue(denials().get(0).contains("for_good=false"));
        assertNull(ShadowDialog.getLatestDialog());

        // Without a rationale the denial counts as permanent: it is logged with for_good=true and
        // the permission dialog is shown.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[1], false);
        activity.onRequestPermissionsResult(code, asked, new int[]{0, -1, 0, 0});
        // Index 1 because log items pile up across calls within one test.
        assertTrue(denials().get(1).contains("for_good=true"));
        assertEquals(activity.getString(R.string.dialog_permission_main_content),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The stats reporter's log lines that begin with permission_denied, in logging order.
     */
    private static List<String> denials() {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdStatsReporter")) {
            if (item.msg.startsWith("permission_denied")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void theVideoTabShowsTheServersVideosAndOpensTheTappedOne() throws Exception {
        HomeActivity activity = start();
        // Fragment 0 is the video tab; its root view is the grid itself.
        VideoContainerFragment videos = (VideoContainerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView grid = (RecyclerView) videos.getView();
        // Waits until the grid's adapter holds four videos.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        // An explicit measure and layout at 480×800 makes the grid create child views, which
        // getChildAt needs.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals("做一碗面", text(grid.getChildAt(1), R.id.video_title));
        // Clicking the second cell opens the video player at adapter position 1.
        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmallVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));
    }
}
