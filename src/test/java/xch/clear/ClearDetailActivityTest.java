/*
 * Runs ClearDetailActivity against a stub server started per test, with the AppCleanManager and
 * MyCloudManager singletons reset and a tourist cookie set. match installs apps and waits for the
 * manager's match, and collect marks apps as imported on the server and reloads the cloud config.
 * The rows helper flattens the inner list into strings so a whole screen state fits in one
 * assertion. The tests cover importing one or all apps, ordering of imported apps, matching
 * started by the screen itself, and a failed match.
 */
package xch.clear;

import static app.clean.Fixtures.installApk;
import static app.clean.Fixtures.post;
import static app.clean.Fixtures.resetInstances;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.stopServer;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.touristCookie;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melneza.retrofithttp.CookieUtils;
import com.video.xch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.clean.AppCleanManager;
import app.clean.EventBus;
import app.clean.MyCloudManager;
import server.StubServer;

/** The app cloud import screen against the stand-in server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class ClearDetailActivityTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        // Resetting both singletons keeps match and config state from earlier tests out of this
        // one.
        resetInstances(AppCleanManager.class, MyCloudManager.class);
        touristCookie();
    }

    @After
    public void tearDown() {
        stopServer(server);
        // Removes the cookie that touristCookie set in setUp.
        CookieUtils.removeCookie("yid");
    }

    /** Installs wechat, taobao (2 KB) and weibo and matches them. */
    private void match() throws Exception {
        installApk(context, "com.tencent.mm", 0);
        installApk(context, "com.taobao.taobao", 2048);
        installApk(context, "com.sina.weibo", 0);
        AppCleanManager.getInstance().startMatch();
        // Categories and app sizes arrive separately, so the wait also requires taobao's 2048-byte
        // cache size.
        waitFor(() -> AppCleanManager.getInstance().getMatchCategories() != null
                && AppCleanManager.getInstance().getCachedSize("com.taobao.taobao") == 2048);
    }

    /** Records the apps as collected on the server and reloads the config. */
    private void collect(String... ids) throws Exception {
        // collect("app_taobao", "app_weibo") builds
        // [{"app_id":"app_taobao","category":"app"},{"app_id":"app_weibo","category":"app"}]; at
        // least one id is required, since the last one is read below.
        StringBuilder apps = new StringBuilder();
        for (String id : ids) {
            apps.append(apps.length() == 0 ? "[" : ",").append("{\"app_id\":\"").append(id).append("\",\"category\":\"app\"}");
        }
        post("http://server.example/user/tasks/common_reward", "app_info", apps + "]");
        MyCloudManager.getInstance().fetchConfig();
        // Only the last id is waited on, since all of them are sent in one request.
        waitFor(() -> "1".equals(MyCloudManager.getInstance().isCollected(ids[ids.length - 1])));
    }

    private static ActivityController<ClearDetailActivity> open() {
        ActivityController<ClearDetailActivity> c = Robolectric.buildActivity(ClearDetailActivity.class).setup();
        // Idling after setup runs the work the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The list of the matching_data category. */
    private static RecyclerView matched(ClearDetailActivity a) {
        RecyclerView outer = a.findViewById(R.id.recyvlerview);
        // The outer list's first row holds the matching list, which reuses the recyvlerview id
        // inside that row.
        return outer.getChildAt(0).findViewById(R.id.recyvlerview);
    }

    private static View row(ClearDetailActivity a, int position) {
        RecyclerView.ViewHolder holder = matched(a).findViewHolderForAdapterPosition(position);
        // A position with no laid-out holder gives null, which rows() prints as "-".
        return holder == null ? null : holder.itemView;
    }

    /** Each matching row as title|desc|button[|uninstall]; "-" for a hidden (empty, so unplaced) row, the show-more row's text. */
    private static List<String> rows(ClearDetailActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < matched(a).getAdapter().getItemCount(); i++) {
            View v = row(a, i);
            // The show-more row is a bare TextView, so its own text is taken.
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            } else if (v == null || v.getHeight() == 0) {
                out.add("-");
            } else {
                TextView btn = v.findViewById(R.id.tv_btn);
                out.add(text(v, R.id.tv_title) + "|" + text(v, R.id.tv_desc) + "|"
                        + (btn.getVisibility() == View.VISIBLE ? btn.getText() : "")
                        + (v.findViewById(R.id.tv_uninstall).getVisibility() == View.VISIBLE ? "|卸载" : ""));
            }
        }
        return out;
    }

    /**
     * Skips started intents until one with ACTION_DELETE, returning null when none is left.
     */
    private static Intent nextUninstall() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_DELETE.equals(intent.getAction())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void importOneThenAllThenScrollAndGoBack() throws Exception {
        match();
        ActivityController<ClearDetailActivity> c = open();
        ClearDetailActivity a = c.get();
        String hint = "导入后可节省手机空间 点击查看";
        // The header plus the three apps; 2048 bytes shows as 2.00 KB, and apps with no cached
        // size show the tap-to-view hint instead.
        assertEquals("[APP云优化|导入后节省2.00 KB|一键导入, 微信|" + hint + "|导入, 淘宝|导入后节省2.00 KB|导入, 微博|"
                + hint + "|导入]", rows(a).toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_btn).getVisibility());

        // import one: its uninstall dialog, then back on the screen the row offers open and uninstall
        row(a, 2).findViewById(R.id.tv_btn).performClick();
        assertEquals("package:com.taobao.taobao", nextUninstall().getDataString());
        waitFor(() -> "1".equals(MyCloudManager.getInstance().isCollected("app_taobao")));
        assertEquals("导入成功，可在「我的」页面查看", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming stands in for returning from the uninstall dialog, and the rows
        // refresh on resume.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("淘宝|占用2.00 KB|打开|卸载", rows(a).get(2));
        // Importing one app leaves the others uncollected.
        assertEquals("0", MyCloudManager.getInstance().isCollected("app_wechat"));
        row(a, 2).findViewById(R.id.tv_uninstall).performClick();
        assertEquals("package:com.taobao.taobao", nextUninstall().getDataString());

        // import all from the bottom button: the header then has nothing left to import
        a.findViewById(R.id.tv_clean_all).performClick();
        assertEquals("package:com.sina.weibo", nextUninstall().getDataString()); // the latest of the three
        waitFor(() -> "1".equals(MyCloudManager.getInstance().isCollected("app_wechat"))
                && "1".equals(MyCloudManager.getInstance().isCollected("app_weibo")));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[APP云优化|没有发现可以导入的应用|, 微信|占用空间:点击查看|打开|卸载, 淘宝|占用2.00 KB|打开|卸载, "
                + "微博|占用空间:点击查看|打开|卸载]", rows(a).toString());
        assertEquals(View.GONE, a.findViewById(R.id.lay_btn).getVisibility());

        // the top bar shows once the header section has scrolled by
        View top = a.findViewById(R.id.top_container);
        assertEquals(View.GONE, top.getVisibility());
        RecyclerView outer = a.findViewById(R.id.recyvlerview);
        // 270 is scaled by the display density into pixels, which puts the top bar at about half
        // opacity.
        outer.scrollBy(0, (int) (270 * a.getResources().getDisplayMetrics().density));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(0.5f, top.getAlpha(), 0.05f);

        outer.getChildAt(0).findViewById(R.id.img_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void collectedAppsComeLastBehindOneShowMoreRowAlsoOnAScreenOpenedAgain() throws Exception {
        // WeChat is marked collected before the match, so it moves behind the show-more row and
        // its place is printed as "-".
        collect("app_wechat");
        match();
        ClearDetailActivity a = open().get();
        String hint = "|导入后可节省手机空间 点击查看|导入";
        assertEquals("[APP云优化|导入后节省2.00 KB|一键导入, 淘宝|导入后节省2.00 KB|导入, 微博" + hint
                + ", 查看已导入的应用, -]", rows(a).toString());

        // Once all three are collected, a freshly opened screen has nothing to import and hides
        // the bottom button.
        collect("app_taobao", "app_weibo");
        a = open().get();
        assertEquals("[APP云优化|没有发现可以导入的应用|, 查看已导入的应用, -, -, -]", rows(a).toString());
        assertEquals(View.GONE, a.findViewById(R.id.lay_btn).getVisibility());
    }

    @Test
    public void withoutAMatchTheScreenMatchesAndListsTheApps() throws Exception {
        installApk(context, "com.tencent.mm", 0);
        ClearDetailActivity a = open().get();
        // No match was run beforehand, so the screen starts its own, and the outer list reaching
        // three items means it has finished.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.recyvlerview)).getAdapter().getItemCount() == 3);
        assertEquals("[APP云优化|导入后可节省手机空间 点击查看|一键导入, 微信|导入后可节省手机空间 点击查看|导入]", rows(a).toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_btn).getVisibility());
    }

    @Test
    public void whenTheMatchFailsTheScreenStaysEmptyAndLeavesTheBusOnClose() throws Exception {
        // With the server stopped the match fails, leaving an empty list.
        server.stop();
        ActivityController<ClearDetailActivity> c = open();
        ClearDetailActivity a = c.get();
        waitFor(() -> !AppCleanManager.getInstance().isCleaning());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyvlerview)).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.lay_btn).getVisibility());
        // Clean-all with nothing matched does not close the screen or unregister it from the bus.
        a.findViewById(R.id.tv_clean_all).performClick();
        assertTrue(EventBus.getDefault().isRegistered(a));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
        // Only destroying the activity takes it off the bus.
        c.destroy();
        assertFalse(EventBus.getDefault().isRegistered(a));
    }
}
