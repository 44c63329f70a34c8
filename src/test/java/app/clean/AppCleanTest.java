/*
 * Robolectric tests of AppCleanManager and MyCloudManager against a StubServer started for each
 * test: installed packages are matched into categories, sizes are cached, apps are imported to the
 * collection, a full clean runs, and failures reach listeners and toasts. setUp resets both
 * singletons, zeroes CleanScore, registers a listener that records each hasData flag in heard, and
 * sets the tourist cookie. tearDown stops the server and removes the yid cookie. match() starts a
 * match and waits until the listener has fired at least once.
 */
package app.clean;

import static app.clean.Fixtures.installApk;
import static app.clean.Fixtures.post;
import static app.clean.Fixtures.resetInstances;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.stopServer;
import static app.clean.Fixtures.touristCookie;
import static app.clean.Fixtures.waitFor;
import static app.clean.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.RetrofitHttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import xch.clear.entry.AppMatchEntry;

/** Jobs 2-6 of the app cloud import against the stand-in server in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class AppCleanTest {
    private StubServer server;
    private Context context;
    private final List<Boolean> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        // Resets the singletons, so no match or collection left by another test remains.
        resetInstances(AppCleanManager.class, MyCloudManager.class);
        CleanScore.getInstance().setRatio(0);
        CleanScore.getInstance().setTotalSize(0);
        // heard gets one entry per listener call, so "[true]" means exactly one successful
        // notification.
        AppCleanManager.getInstance().addListener(hasData -> heard.add(hasData));
        touristCookie();
    }

    @After
    public void tearDown() {
        stopServer(server);
        CookieUtils.removeCookie("yid");
    }

    /**
     * Turns entries into their _id values, so assertions compare plain strings.
     */
    private List<String> ids(List<AppMatchEntry.CategoryListBean.DataBean> data) {
        List<String> ids = new ArrayList<>();
        for (AppMatchEntry.CategoryListBean.DataBean bean : data) {
            ids.add(bean.get_id());
        }
        return ids;
    }

    private void match() throws Exception {
        AppCleanManager.getInstance().startMatch();
        waitFor(() -> !heard.isEmpty());
    }

    @Test
    public void fetchConfigAnswersIsCollectedFromTheCollectList() throws Exception {
        MyCloudManager cloud = MyCloudManager.getInstance();
        // Before any config fetch the app reads as not collected, "0".
        assertEquals("0", cloud.isCollected("app_wechat"));
        // Collects the app on the server first, so the fetched collect_list contains it.
        post("http://server.example/user/tasks/common_reward", "app_info", "[{\"app_id\":\"app_wechat\",\"category\":\"app\"}]");
        cloud.fetchConfig();
        waitFor(() -> "1".equals(cloud.isCollected("app_wechat")));
        assertEquals("0", cloud.isCollected("app_weibo"));
    }

    @Test
    public void startMatchSendsInstalledAppsAndKeepsTheCategories() throws Exception {
        installApk(context, "com.tencent.mm", 0);
        installApk(context, "com.sina.weibo", 0);
        // The third package matches no app, so the matched list is import_all plus the two known
        // apps: 3 entries.
        installApk(context, "org.unknown.app", 0);
        match();
        AppCleanManager m = AppCleanManager.getInstance();
        assertEquals("[true]", heard.toString());
        List<String> keys = new ArrayList<>();
        for (AppMatchEntry.CategoryListBean c : m.getMatchCategories()) {
            keys.add(c.getKey());
        }
        assertEquals("[matching_data, app_data, game_data]", keys.toString());
        List<String> matched = ids(m.getMatchData());
        assertEquals("import_all", matched.get(0));
        assertEquals(3, matched.size());
        assertTrue(matched.contains("app_wechat") && matched.contains("app_weibo"));
        // A matched app is listed under matching_data only, not under app_data as well.
        assertFalse(ids(m.getMatchCategories().get(1).getData()).contains("app_wechat"));
        assertTrue(m.getMatchData().get(1).show);
        // two matched apps not yet imported: level 2
        assertEquals(70, CleanScore.getInstance().getScore());
    }

    @Test
    public void matchStoresEachInstalledApksSize() throws Exception {
        // Only the first package gets a non-zero size, so the sum over the whole matched list,
        // import_all row included, is 4321.
        installApk(context, "com.tencent.mm", 4321);
        installApk(context, "com.sina.weibo", 0);
        match();
        AppCleanManager m = AppCleanManager.getInstance();
        // The size can arrive after the listener fires, so the test polls for it.
        waitFor(() -> m.getCachedSize("com.tencent.mm") == 4321);
        assertEquals(0, m.getCachedSize("com.sina.weibo"));
        assertEquals(4321, m.sumCachedSizes(m.getMatchData()));
    }

    @Test
    public void importAppsCollectsThemAndMarkImportAllFollows() throws Exception {
        installApk(context, "com.tencent.mm", 0);
        installApk(context, "com.sina.weibo", 0);
        match();
        AppCleanManager m = AppCleanManager.getInstance();
        List<AppMatchEntry.CategoryListBean.DataBean> list = m.getMatchData();
        // markImportAll returns true while entries remain to import and gives the first row the id
        // import_all; after the import it returns false and the row's id becomes import_none.
        assertTrue(m.markImportAll(list));
        assertEquals("import_all", list.get(0).get_id());
        m.importApps(list, "app", false);
        MyCloudManager cloud = MyCloudManager.getInstance();
        // The collected state changes only after the server round trip, so the test polls for both
        // apps.
        waitFor(() -> "1".equals(cloud.isCollected("app_wechat")) && "1".equals(cloud.isCollected("app_weibo")));
        assertEquals("收藏成功，可在「我的」页面查看", ShadowToast.getTextOfLatestToast());
        assertFalse(m.markImportAll(list));
        assertEquals("import_none", list.get(0).get_id());
        // the recount after the config: nothing left to import, level 0
        assertEquals(85, CleanScore.getInstance().getScore());
    }

    @Test
    public void startCleanRunsMemoryAndCacheCleanAndMatchAndSetsTheScore() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 1 GiB free of 4 GiB total gives the 25% ratio that the score uses.
        mem.availMem = 1L << 30;
        mem.totalMem = 4L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        // A cache file in another package's folder, which the clean is expected to delete.
        File junk = write(new File(context.getExternalCacheDir().getParentFile().getParentFile(), "other.app/cache/junk.bin"), 2048);
        installApk(context, "com.tencent.mm", 0);
        CleanScore.getInstance().setTotalSize(800L << 20);

        AppCleanManager.getInstance().startClean(false);
        // Called while the clean runs; the single "[true]" later shows that it added no second
        // listener call.
        AppCleanManager.getInstance().startMatch(); // refused while cleaning
        waitFor(() -> !heard.isEmpty());
        // Waits past the first notification so that any later call would show up in heard, then
        // runs the work posted to the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", heard.toString());
        assertFalse(junk.exists());
        assertNotNull(AppCleanManager.getInstance().getMatchData());
        // level 1 (one app to import), cache total 0, ratio 25%: 65 + 10 + 10 * 0.625
        assertEquals(81, CleanScore.getInstance().getScore());
    }

    @Test
    public void failuresReachListenersAndToasts() throws Exception {
        installApk(context, "com.tencent.mm", 0);
        // With the server down the first match fails: listeners hear false and no match entry is
        // kept.
        server.stop();
        match();
        assertEquals("[false]", heard.toString());
        assertTrue(AppCleanManager.getInstance().hasNoMatchEntry());

        server = startServer();
        heard.clear();
        // This match succeeds; the next one runs with the server stopped.
        match();
        server.stop();
        heard.clear();
        match();
        // an earlier match is still held
        assertEquals("[true]", heard.toString());

        // With the server stopped the upload must end in the failure toast; String.valueOf guards
        // against there being no toast yet.
        AppCleanManager.getInstance().uploadApps(new org.json.JSONArray("[{\"app_id\":\"app_wechat\"}]"), true);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导入失败"));
    }

    @Test
    public void aReplyWithTongdunInfoKeepsTheDeviceToken() throws Exception {
        // Cleared first, so only the handling of the reply can set it again.
        BlackBoxStore.blackBox = null;
        // An empty anonymous subclass: the callback class's own handling of the login reply sets
        // BlackBoxStore.blackBox.
        RetrofitHttpManager.post("http://server.example/user/login/tourists_submit").execute(new TongdunInitCallback<String>() {
        });
        waitFor(() -> BlackBoxStore.blackBox != null);
    }
}
