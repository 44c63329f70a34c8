/*
 * Covers the cleaning screens against a stub server started fresh for each test: junk scan and
 * clean, the finish page, the speed-up screen and short-video clean. Tests seed the Robolectric
 * file system and package manager with install and write, start screens from recorded intents, and
 * poll with waitFor or settle, because scans and loads finish on other threads and post back to
 * the main looper. The helpers read started intents off the application shadow, and each read
 * consumes the intent.
 */
package xch.clear;

import static app.clean.Fixtures.install;
import static app.clean.Fixtures.startServer;
import static app.clean.Fixtures.stopServer;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.texts;
import static app.clean.Fixtures.waitFor;
import static app.clean.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.xch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.clean.CleanCategory;
import app.clean.CleanGroupAdapter;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CleanScreensTest {
    /**
     * The polling interval for waitFor and the looper time advanced by each settle.
     */
    private static final Duration STEP = Duration.ofMillis(100);
    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    // Job 1: scan, list the three categories, deselect by row and by category, clean the rest.
    @Test
    public void junkCleanCleansWhatIsSelectedAndOpensTheFinishPage() throws Exception {
        // Three sizes to tell apart: 3000 bytes of another app's cache (two levels above this
        // app's external cache dir), a 500-byte apk at the storage root and a 200-byte DCIM
        // thumbnail.
        install(app, "com.other.app", "Other App", 0);
        File cache = write(new File(app.getExternalCacheDir().getParentFile().getParentFile(), "com.other.app/cache/a.bin"), 3000);
        File apk = write(new File(Environment.getExternalStorageDirectory(), "junk.apk"), 500);
        File thumb = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails/t.jpg"), 200);

        CleanActivity.startActivity(app, "垃圾清理");
        // startActivity only records an intent, so the screen is built from that intent to carry
        // its type extra.
        CleanActivity activity = Robolectric.buildActivity(CleanActivity.class, nextStarted()).setup().get();
        assertEquals("垃圾清理", text(activity, R.id.title));
        View cleanAll = activity.findViewById(R.id.lay_clean_all);
        // The clean-all bar becomes visible once the scan has finished.
        waitFor(STEP, () -> cleanAll.getVisibility() == View.VISIBLE);
        assertTrue(texts(activity).containsAll(Arrays.asList("图片缓存", "应用垃圾文件", "无用安装包")));

        RecyclerView groups = activity.findViewById(R.id.recyvlerview);
        // A tap on a category opens its rows.
        groups.getChildAt(1).performClick();
        groups.getChildAt(2).performClick();
        settle();
        assertTrue(texts(activity).contains("Other App"));
        // The apk is deselected by its row, the apps by their category's select button.
        ((RecyclerView) groups.getChildAt(2).findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        groups.getChildAt(1).findViewById(R.id.img_select).performClick();
        settle();

        // The bar is tapped only after both deselections have settled.
        cleanAll.performClick();
        waitFor(Duration.ofMillis(200), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent finish = shadowOf(app).getNextStartedActivity();
        assertNotNull(finish);
        assertEquals(CleanFinishActivity.class.getName(), finish.getComponent().getClassName());
        // Only the thumbnail category stayed selected, so the reported amount is its 200 bytes,
        // not 3000 + 500 + 200 = 3700.
        assertEquals(200L, finish.getLongExtra("memory", -1));
        assertTrue(activity.isFinishing());
        assertFalse(thumb.exists());
        // The deselected cache and apk files are kept on disk.
        assertTrue(cache.exists() && apk.exists());
    }

    // A longer list given to the category list binds its added rows.
    @Test
    public void groupListBindsRowsAddedBySetItems() {
        CleanCategory apps = new CleanCategory();
        apps.setChecked(true);
        apps.setDescription("type_app");
        CleanGroupAdapter adapter = new CleanGroupAdapter(app, new ArrayList<>(Arrays.asList(apps)), null);
        adapter.setItems(Arrays.asList(apps, apps));
        // Holder creation and binding are called directly with a bare FrameLayout parent, without
        // a RecyclerView.
        CleanGroupAdapter.CleanGroupViewHolder holder = adapter.createItemHolder(new FrameLayout(app), 0);
        adapter.bindHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.recyclerView).getVisibility());
    }

    // Sizes above 2 GB add up whole.
    @Test
    public void junkCleanCountsSizesAbove2GB() throws Exception {
        install(app, "com.other.app", "Other App", 0);
        File cache = write(new File(app.getExternalCacheDir().getParentFile().getParentFile(), "com.other.app/cache/a.bin"), 0);
        try (RandomAccessFile file = new RandomAccessFile(cache, "rw")) {
            // 3L << 30 is 3221225472 bytes, above the int maximum of 2147483647, so the memory
            // extra matches only if the size is summed as a long.
            file.setLength(3L << 30); // sparse: takes no disk
        }
        // Built without an intent, so the screen runs with no type extra.
        View cleanAll = Robolectric.buildActivity(CleanActivity.class).setup().get().findViewById(R.id.lay_clean_all);
        waitFor(STEP, () -> cleanAll.getVisibility() == View.VISIBLE);
        cleanAll.performClick();
        waitFor(Duration.ofMillis(200), () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(3L << 30, shadowOf(app).getNextStartedActivity().getLongExtra("memory", -1));
    }

    // Nothing found: clean-all does nothing.
    @Test
    public void junkCleanWithNothingFoundStays() throws Exception {
        CleanActivity activity = Robolectric.buildActivity(CleanActivity.class).setup().get();
        View cleanAll = activity.findViewById(R.id.lay_clean_all);
        waitFor(STEP, () -> cleanAll.getVisibility() == View.VISIBLE);
        cleanAll.performClick();
        // Five seconds of looper time passes without a finish page, so a scan with nothing found
        // makes clean-all start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    // Job 2: the result text, the cards from the server with their icons, the shortcut header.
    @Test
    public void finishPageShowsTheServersCardsAndShortcuts() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // A size of 0 selects the best-speed message checked below instead of an amount.
        CleanFinishActivity.startActivity(from, "垃圾清理", 0L);
        CleanFinishActivity activity = Robolectric.buildActivity(CleanFinishActivity.class, nextStarted()).setup().get();
        assertEquals("手机速度已达最佳\n快来体验更多炫酷功能", text(activity, R.id.tv_percent));
        waitFor(STEP, () -> texts(activity).contains("推荐功能"));
        assertTrue(texts(activity).containsAll(Arrays.asList("手机加速", "释放内存，手机更流畅", "打开")));
        ImageView icon = activity.findViewById(R.id.img_icon);
        // The icon loads asynchronously and ends up as a RoundedBitmapDrawable with a positive
        // corner radius.
        waitFor(STEP, () -> icon.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) icon.getDrawable()).getCornerRadius() > 0);

        // Each shortcut starts its screen; started() consumes the intent and checks its class
        // before the next tap.
        activity.findViewById(R.id.lay_clean).performClick();
        assertEquals("垃圾清理", started(CleanActivity.class).getStringExtra("type"));
        activity.findViewById(R.id.lay_quick).performClick();
        started(PhoneQuickenActivity.class);
        activity.findViewById(R.id.lay_video).performClick();
        assertEquals("短视频清理", started(CleanVideoActivity.class).getStringExtra("type"));
    }

    // The server out of reach: no cards, and a positive size keeps the layout's text.
    @Test
    public void finishPageWithoutServerShowsNoCards() throws Exception {
        // Stopping the server first makes the card request fail.
        server.stop();
        Intent intent = new Intent(app, CleanFinishActivity.class).putExtra("memory", 1024L);
        CleanFinishActivity activity = Robolectric.buildActivity(CleanFinishActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.tv_recycler);
        // Twenty settles give about 2 s of looper time for the failed request to report back
        // before the empty list is checked.
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("清理完成", text(activity, R.id.tv_percent));
    }

    // Job 3: memory figure, the running apps of others with label and icon, choose, clean.
    @Test
    public void speedUpListsRunningAppsAndKillsTheChosen() throws Exception {
        // The app's own package runs too, so the single row counted below shows that it is left
        // out of the list.
        ActivityManager am = running(app.getPackageName(), "com.other.app");

        PhoneQuickenActivity activity = Robolectric.buildActivity(PhoneQuickenActivity.class,
                new Intent(app, PhoneQuickenActivity.class)).setup().get();
        // 1000 of 4000 bytes free gives 1000 / 4000 * 100 = 25.0.
        assertEquals("25.0", text(activity, R.id.tv_percent));
        RecyclerView list = activity.findViewById(R.id.tv_recycler);
        waitFor(STEP, () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        // The app labels show only after the detail toggle is tapped.
        activity.findViewById(R.id.tv_detail).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(activity).contains("Other App"));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.img_icon)).getDrawable());

        // Tapping a row chooses it, and the chosen count updates after a settle.
        list.getChildAt(0).performClick();
        settle();
        assertEquals("1", text(activity, R.id.tv_total_apps));
        activity.findViewById(R.id.tv_clean_all).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The shadow records the package passed to killBackgroundProcesses.
        assertEquals("com.other.app", shadowOf(am).getBackgroundPackage());
        assertEquals("手机加速", started(CleanFinishActivity.class).getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    // A second tap unchooses; with none chosen, clean does nothing.
    @Test
    public void speedUpWithNoneChosenStays() throws Exception {
        ActivityManager am = running("com.other.app");
        PhoneQuickenActivity activity = Robolectric.buildActivity(PhoneQuickenActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.tv_recycler);
        activity.findViewById(R.id.tv_detail).performClick();
        waitFor(STEP, () -> list.getChildCount() == 1);
        // The first tap chooses the row and the second unchooses it, leaving the count at 0.
        list.getChildAt(0).performClick();
        settle();
        list.getChildAt(0).performClick();
        settle();
        assertEquals("0", text(activity, R.id.tv_total_apps));
        activity.findViewById(R.id.tv_clean_all).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With nothing chosen no process is killed and no finish page starts.
        assertNull(shadowOf(am).getBackgroundPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Job 4: the short-video scan runs and the page closes when it reports completion.
    @Test
    public void shortVideoCleanClosesWhenTheScanCompletes() throws Exception {
        CleanVideoActivity.startActivity(app, "短视频清理");
        CleanVideoActivity activity = Robolectric.buildActivity(CleanVideoActivity.class, nextStarted()).setup().get();
        assertEquals("短视频清理", text(activity, R.id.title));
        // The test ends only when the screen finishes itself after its scan reports completion.
        waitFor(STEP, activity::isFinishing);
    }

    /**
     * Consumes and returns the latest started intent, or null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Consumes the latest started intent, asserts it targets the given screen and returns it so
     * its extras can be read.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A device with 1000 of 4000 bytes free and these packages' processes running. */
    private ActivityManager running(String... packageNames) {
        // The other app is always installed with a label so its running process can be shown by
        // name; each package given becomes one process whose name and pkgList are that package.
        install(app, "com.other.app", "Other App", 0);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String packageName : packageNames) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = packageName;
            info.pkgList = new String[]{packageName};
            processes.add(info);
        }
        shadowOf(am).setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf(am).setMemoryInfo(memory);
        return am;
    }

    /**
     * Advances the main looper by STEP, then sleeps 20 ms of real time so background threads can
     * post their next results.
     */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        Thread.sleep(20);
    }
}
