package app.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        server = StubServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        context = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{AppCleanManager.class, MyCloudManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        CleanScore.getInstance().setRatio(0);
        CleanScore.getInstance().setTotalSize(0);
        AppCleanManager.getInstance().addListener(hasData -> heard.add(hasData));
        CookieUtils.addCookie("yid", new JSONObject(post("login/tourists_submit", "x", "")).getJSONObject("data").getString("yid"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.base");
        CookieUtils.removeCookie("yid");
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** A request through the app's client; its reply body. */
    private static String post(String path, String key, String value) throws InterruptedException {
        final String[] body = new String[1];
        RetrofitHttpManager.post("http://server.example/user/" + path).params(key, value).execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                body[0] = "error";
            }

            @Override
            public void onSuccess(String s) {
                body[0] = s;
            }
        });
        await(() -> body[0] != null);
        return body[0];
    }

    private void install(String pkg, long apkSize) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if (apkSize > 0) {
            File apk = File.createTempFile("base", ".apk");
            apk.deleteOnExit();
            Files.write(apk.toPath(), new byte[(int) apkSize]);
            info.applicationInfo.sourceDir = apk.getPath();
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private List<String> ids(List<AppMatchEntry.CategoryListBean.DataBean> data) {
        List<String> ids = new ArrayList<>();
        for (AppMatchEntry.CategoryListBean.DataBean bean : data) {
            ids.add(bean.get_id());
        }
        return ids;
    }

    private void match() throws Exception {
        AppCleanManager.getInstance().startMatch();
        await(() -> !heard.isEmpty());
    }

    @Test
    public void fetchConfigAnswersIsCollectedFromTheCollectList() throws Exception {
        MyCloudManager cloud = MyCloudManager.getInstance();
        assertEquals("0", cloud.isCollected("app_wechat"));
        post("tasks/common_reward", "app_info", "[{\"app_id\":\"app_wechat\",\"category\":\"app\"}]");
        cloud.fetchConfig();
        await(() -> "1".equals(cloud.isCollected("app_wechat")));
        assertEquals("0", cloud.isCollected("app_weibo"));
    }

    @Test
    public void startMatchSendsInstalledAppsAndKeepsTheCategories() throws Exception {
        install("com.tencent.mm", 0);
        install("com.sina.weibo", 0);
        install("org.unknown.app", 0);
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
        assertFalse(ids(m.getMatchCategories().get(1).getData()).contains("app_wechat"));
        assertTrue(m.getMatchData().get(1).show);
        // two matched apps not yet imported: level 2
        assertEquals(70, CleanScore.getInstance().getScore());
    }

    @Test
    public void matchStoresEachInstalledApksSize() throws Exception {
        install("com.tencent.mm", 4321);
        install("com.sina.weibo", 0);
        match();
        AppCleanManager m = AppCleanManager.getInstance();
        await(() -> m.getCachedSize("com.tencent.mm") == 4321);
        assertEquals(0, m.getCachedSize("com.sina.weibo"));
        assertEquals(4321, m.sumCachedSizes(m.getMatchData()));
    }

    @Test
    public void importAppsCollectsThemAndMarkImportAllFollows() throws Exception {
        install("com.tencent.mm", 0);
        install("com.sina.weibo", 0);
        match();
        AppCleanManager m = AppCleanManager.getInstance();
        List<AppMatchEntry.CategoryListBean.DataBean> list = m.getMatchData();
        assertTrue(m.markImportAll(list));
        assertEquals("import_all", list.get(0).get_id());
        m.importApps(list, "app", false);
        MyCloudManager cloud = MyCloudManager.getInstance();
        await(() -> "1".equals(cloud.isCollected("app_wechat")) && "1".equals(cloud.isCollected("app_weibo")));
        assertEquals("收藏成功，可在「我的」页面查看", ShadowToast.getTextOfLatestToast());
        assertFalse(m.markImportAll(list));
        assertEquals("import_none", list.get(0).get_id());
        // the recount after the config: nothing left to import, level 0
        assertEquals(85, CleanScore.getInstance().getScore());
    }

    @Test
    public void startCleanRunsMemoryAndCacheCleanAndMatchAndSetsTheScore() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 1L << 30;
        mem.totalMem = 4L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        File junk = new File(context.getExternalCacheDir().getParentFile().getParentFile(), "other.app/cache/junk.bin");
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[2048]);
        install("com.tencent.mm", 0);
        CleanScore.getInstance().setTotalSize(800L << 20);

        AppCleanManager.getInstance().startClean(false);
        AppCleanManager.getInstance().startMatch(); // refused while cleaning
        await(() -> !heard.isEmpty());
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
        install("com.tencent.mm", 0);
        server.stop();
        match();
        assertEquals("[false]", heard.toString());
        assertTrue(AppCleanManager.getInstance().hasNoMatchEntry());

        server = StubServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        heard.clear();
        match();
        server.stop();
        heard.clear();
        match();
        // an earlier match is still held
        assertEquals("[true]", heard.toString());

        AppCleanManager.getInstance().uploadApps(new org.json.JSONArray("[{\"app_id\":\"app_wechat\"}]"), true);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导入失败"));
    }

    @Test
    public void aReplyWithTongdunInfoKeepsTheDeviceToken() throws Exception {
        BlackBoxStore.blackBox = null;
        RetrofitHttpManager.post("http://server.example/user/login/tourists_submit").execute(new TongdunInitCallback<String>() {
        });
        await(() -> BlackBoxStore.blackBox != null);
    }
}
