/*
 * A Robolectric test checks MinAppStorageUtil.collectStorageStats against quick-app and swan
 * folder trees. The trees are built under the plugin data folder and the external ps folder. The
 * test checks each entry's label, type and sizes, where the swan name and icon come from, and that
 * entries come out largest first.
 */
package xch.safemode.utils;

import static app.clean.Fixtures.write;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.clean.MinAppEntry;

@RunWith(RobolectricTestRunner.class)
public class MinAppStorageUtilTest {
    @Test
    public void quickAndSwanAppsAreMeasuredNamedAndSortedLargestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String data = context.getFilesDir().getParent() + "/plugin/data/";
        String ext = context.getExternalFilesDir(null).getParent() + "/ps/";

        // qa gets a manifest naming it "Quick", so its data size is the manifest plus the 40-byte
        // icon. Its expected cache size is 30, the database's 10 plus the cache's 20, and its
        // external size is 30.
        File res = new File(data + "org.hapjs.mockup/app_resource/qa");
        res.mkdirs();
        Files.write(new File(res, "manifest.json").toPath(),
                "{\"package\":\"qa\",\"name\":\"Quick\",\"icon\":\"/icon.png\"}".getBytes());
        long resSize = new File(res, "manifest.json").length() + write(new File(res, "icon.png"), 40).length();
        write(new File(data + "org.hapjs.mockup/app_database/qa/db"), 10);
        write(new File(data + "org.hapjs.mockup/cache/qa/c"), 20);
        write(new File(ext + "org.hapjs.mockup/Android/data/org.hapjs.mockup/files/qa/e"), 30);
        // qb has only a 1-byte database and no manifest, so its label falls back to "qb", its icon
        // is null, and its sizes are 0, 1 and 0.
        write(new File(data + "org.hapjs.mockup/app_database/qb/db"), 1);

        // For swanapp1, the zip (1000) is data, the folder (50) is cache and the log whose name
        // matches its key (25) is external. other_log (9) is not counted.
        write(new File(data + "com.baidu.swan/files/aiapps_zip/swanapp1.aiapps"), 1000);
        write(new File(data + "com.baidu.swan/files/aiapps_folder/swanapp1/f"), 50);
        write(new File(ext + "com.baidu.swan/Android/data/com.baidu.swan/x/swanapp1_log"), 25);
        write(new File(ext + "com.baidu.swan/Android/data/com.baidu.swan/x/other_log"), 9);
        // The swan app is counted even before its database exists; the swan_app table later
        // supplies its name and icon URL.
        assertEquals(3, MinAppStorageUtil.collectStorageStats().size()); // no swan database yet
        File db = new File(data + "com.baidu.swan/databases/ai_apps_pms.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase swan = SQLiteDatabase.openOrCreateDatabase(db, null);
        swan.execSQL("CREATE TABLE swan_app (app_key TEXT, app_name TEXT, icon_url TEXT)");
        swan.execSQL("INSERT INTO swan_app VALUES (?, ?, ?)", new Object[] {"swanapp1", "Swan One", "https://img/s.png"});
        swan.close();

        List<MinAppEntry> entries = MinAppStorageUtil.collectStorageStats();
        assertEquals(3, entries.size());
        assertEquals("Swan One SWAN 1000 50 25", describe(entries.get(0)));
        // The icon_url column's value ends up in the entry's directory field.
        assertEquals("https://img/s.png", entries.get(0).directory);
        assertEquals("Quick QuickApp " + resSize + " 30 30", describe(entries.get(1)));
        assertEquals("qb QuickApp 0 1 0", describe(entries.get(2)));
        assertNull(entries.get(2).icon);

        // Many apps, some of equal size: both sorts keep to their contract and sort them.
        String sizes = "1002002120022002012200220110000";
        for (int i = 0; i < sizes.length(); i++) {
            write(new File(data + "com.baidu.swan/files/aiapps_zip/m" + i + ".aiapps"), sizes.charAt(i) - '0');
        }
        entries = MinAppStorageUtil.collectStorageStats();
        assertEquals(34, entries.size());
        for (int i = 1; i < 34; i++) {
            // Checks that totals never increase down the list, so equal sizes may appear in any
            // order.
            assertTrue(entries.get(i - 1).storageStats.getTotalSize() >= entries.get(i).storageStats.getTotalSize());
        }
    }

    /**
     * Formats an entry as label, type, data size, cache size and external size, separated by
     * spaces.
     */
    static String describe(MinAppEntry e) {
        MinAppStorageUtil.MinAppStorageStats s = e.storageStats;
        return e.label + " " + s.type + " " + s.getDataSize() + " " + s.getCacheSize() + " " + s.getExternalSize();
    }
}
