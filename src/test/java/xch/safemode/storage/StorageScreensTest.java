/*
 * Robolectric tests cover the storage overview screen and the per-plugin detail screen. Files are
 * written into plugin folders resolved by Fixtures.pluginDir from a folder-format name and a
 * package, and disk stats are registered with ShadowStatFs. The expected pie weights, list rows
 * and detail sizes are then sums of those byte counts. Detail actions set RESULT_OK, which the
 * overview answers by reloading its list.
 */
package xch.safemode.storage;

import static app.clean.Fixtures.pluginDir;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.waitFor;
import static app.clean.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.video.xch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import app.clean.FileSizes;
import app.clean.PluginStorage;

@RunWith(RobolectricTestRunner.class)
public class StorageScreensTest {

    /**
     * Runs before and after each test so plugin files never leak between tests. It removes the
     * parent of the empty-package plugin folder and the empty-package ps folder.
     */
    @Before
    @After
    public void wipePlugins() throws Exception {
        PluginStorage.deleteRecursively(pluginDir("pluginDirFormat", "").getParentFile());
        PluginStorage.deleteRecursively(pluginDir("psDirFormat", ""));
    }

    /** Overview: pie and list from the plugin folders, largest first; a tap opens the detail; RESULT_OK reloads. */
    @Test
    public void overviewShowsPieAndPlugins() throws Exception {
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.bin"), 50000);
        // The com.big files total 20000 + 5000 + 1000 = 26000 bytes, and com.small totals 300 +
        // 200 = 500.
        write(new File(pluginDir("pluginDirFormat", "com.big"), "base.apk"), 20000);
        write(new File(pluginDir("pluginDataDirFormat", "com.big"), "db"), 5000);
        write(new File(pluginDir("dalvikCacheDir", ""), "com.big.dex"), 1000);
        write(new File(pluginDir("pluginDataDirFormat", "com.small"), "db"), 300);
        write(new File(pluginDir("psDirFormat", "com.small"), "f"), 200);
        // One volume seen through both paths: counted once. 40 MB in all, 16 MB of it free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 4000, 4000);
        // ShadowStatFs uses 4096-byte blocks, so 10000 blocks are the 40 MB in all and 4000 free
        // blocks the 16 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 4000, 4000);

        final StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.lv_main);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Lets main-looper tasks delayed up to two seconds run before the pie's fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The app's own size is measured after own.bin is written, so it includes those 50000
        // bytes plus whatever else the app holds. The system share is then used space minus app:
        // 24,576,000 − app.
        long own = PluginStorage.getTotalStorageSize();
        long app = own + 26000 + 500;
        long system = 10000L * 4096 - 4000L * 4096 - app;
        long idle = 4000L * 4096;
        StoragePieChart pie = activity.pieChart;
        // The weights are compared with a tolerance of 1 because they are held as floating-point
        // values.
        assertEquals(system, pie.systemWeight, 1);
        assertEquals(app, pie.pluginWeight, 1);
        assertEquals(idle, pie.idleWeight, 1);
        assertEquals(FileSizes.formatSize(system), pie.systemText);
        assertEquals(FileSizes.formatSize(app), pie.pluginText);
        assertEquals(FileSizes.formatSize(idle), pie.idleText);

        // Four rows: row 0, then the app's own row (at least 50000 bytes), com.big (26000) and
        // com.small (500), from largest to smallest.
        assertEquals(4, list.getAdapter().getCount());
        assertRow(list, 1, "XCH", own);
        assertRow(list, 2, "com.big", 26000);
        assertRow(list, 3, "com.small", 500);

        click(list, 1);
        // The app's own row opens nothing; only plugin rows start the detail screen, with the
        // package name as an extra.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(list, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.big", detail.getStringExtra("packageName"));

        // The new plugin is written before either result arrives. RESULT_CANCELED leaves the list
        // unreloaded, while RESULT_OK reloads it and picks up com.new as the smallest, last row.
        write(new File(pluginDir("pluginDataDirFormat", "com.new"), "db"), 100);
        shadowOf(activity).receiveResult(detail, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, list.getVisibility());
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, null);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(5, list.getAdapter().getCount());
        assertRow(list, 4, "com.new", 100);
    }

    /** Detail: sizes, erase cache, erase data after the dialog, then uninstall removes every file and closes. */
    @Test
    public void detailErasesAndUninstalls() throws Exception {
        // Expected sizes: app is apk 20000 + dex 3000 = 23000, and data is db 5000 + lib 700 + ps
        // 2000 = 7700. Cache (1000) is shown apart, and the total is app plus data = 30700.
        File plugin = pluginDir("pluginDirFormat", "com.big");
        File data = pluginDir("pluginDataDirFormat", "com.big");
        File ps = pluginDir("psDirFormat", "com.big");
        File dex = new File(pluginDir("dalvikCacheDir", ""), "com.big.dex");
        write(new File(plugin, "base.apk"), 20000);
        write(new File(data, "db"), 5000);
        write(new File(data, "cache/c"), 1000);
        write(new File(data, "lib/x.so"), 700);
        write(new File(ps, "f"), 2000);
        write(dex, 3000);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageDetailActivity.class)
                .putExtra("packageName", "com.big");
        final StorageDetailActivity activity = Robolectric.buildActivity(StorageDetailActivity.class, intent).setup().get();
        waitForContent(activity);
        assertEquals("com.big", text(activity, R.id.tv_name));
        assertEquals(FileSizes.formatSize(30700), text(activity, R.id.tv_total));
        assertEquals(FileSizes.formatSize(23000), text(activity, R.id.tv_app));
        assertEquals(FileSizes.formatSize(7700), text(activity, R.id.tv_data));
        assertEquals(FileSizes.formatSize(1000), text(activity, R.id.tv_cache));

        // Erasing the cache takes no confirmation. It removes the cache folder, shows "0 B",
        // disables its button and sets RESULT_OK for the overview.
        activity.findViewById(R.id.btn_eraseCache).performClick();
        waitForContent(activity);
        assertFalse(new File(data, "cache").exists());
        assertEquals("0 B", text(activity, R.id.tv_cache));
        assertFalse(activity.findViewById(R.id.btn_eraseCache).isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity.findViewById(R.id.btn_eraseData).performClick();
        // The database is still present because erasing data waits for the dialog's confirmation.
        assertTrue(new File(data, "db").exists());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForContent(activity);
        assertFalse(new File(data, "db").exists());
        assertFalse(ps.exists());
        // After erasing data, only lib (700 bytes) remains of the data, and the button stays
        // enabled because data is still non-zero.
        assertEquals(FileSizes.formatSize(700), text(activity, R.id.tv_data));
        assertTrue(activity.findViewById(R.id.btn_eraseData).isEnabled());

        activity.findViewById(R.id.btn_uninstall).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once confirmed, uninstall removes the plugin, data and dex files, sets RESULT_OK and
        // finishes the screen.
        waitFor(activity::isFinishing);
        assertFalse(plugin.exists());
        assertFalse(data.exists());
        assertFalse(dex.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Without a package name the detail screen closes at once. */
    @Test
    public void detailWithoutPackageCloses() {
        // Only create is run, because the activity finishes during onCreate when the packageName
        // extra is missing.
        Activity activity = Robolectric.buildActivity(StorageDetailActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }

    private static void waitForContent(StorageDetailActivity activity) throws Exception {
        // The content layout becomes visible when sizes have been loaded, so each action is
        // followed by this wait.
        waitFor(() -> activity.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets work that the button's handler posts to the main looper run before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The row comes from the adapter rather than from layout, so the click reaches the list's
        // item-click listener without the list being drawn.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static void assertRow(ListView list, int position, String name, long size) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list);
        assertEquals(name, text(row, R.id.tv_name));
        assertEquals(FileSizes.formatSize(size), text(row, R.id.tv_storage));
    }
}
