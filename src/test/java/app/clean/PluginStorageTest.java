/*
 * Exercises PluginStorage against real files written under the folders its static format fields
 * name: per-plugin sizes by category, the listing of all plugins, cache and data clearing, and the
 * app-wide total. Those folders are fixed once per process and keep their contents between tests,
 * so each test first deletes the shared data and ps trees. Files are then written with known byte
 * counts, so that every expected figure can be traced back to them.
 */
package app.clean;

import static app.clean.Fixtures.pluginDir;
import static app.clean.Fixtures.write;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginStorageTest {
    @Test
    public void pluginSizesAreMeasuredListedAndCleared() throws Exception {
        PluginStorage.deleteRecursively(pluginDir("pluginDataDirFormat", ""));
        PluginStorage.deleteRecursively(pluginDir("psDirFormat", ""));
        write(new File(pluginDir("pluginDirFormat", "p1"), "base.apk"), 100);
        File data = pluginDir("pluginDataDirFormat", "p1");
        write(new File(data, "files/x"), 10);
        write(new File(data, "cache/c"), 5);
        write(new File(data, "lib/l.so"), 1);
        File ps = pluginDir("psDirFormat", "p1");
        write(new File(ps, "Android/data/p1/cache/pc"), 7);
        write(new File(Fixtures.field(PluginStorage.class, null, "dalvikCacheDir"), "p1@classes.dex"), 3);
        write(new File(pluginDir("pluginDataDirFormat", "p2"), "y"), 1);

        PluginStorage.PluginStats p = PluginStorage.getPluginStats("p1");
        // Traced from the bytes written: plugin 100 (the apk), data 10+5+1 = 16, ps 7, dalvik 3,
        // total 100+16+7+3 = 126. Cache is 12, the data cache 5 plus the ps cache 7, and is not
        // added to the total a second time.
        assertEquals("100 16 7 3 12 126", p.getPluginSize() + " " + p.getDataSize() + " " + p.getPsSize() + " "
                + p.getDalvikSize() + " " + p.getCacheSize() + " " + p.getTotalSize());
        PluginStorage.PluginStats none = PluginStorage.getPluginStats("none");
        assertTrue(none.isEmpty() && none.isCacheMissing() && none.getTotalSize() == 0);

        List<PluginStorage.PluginStats> all = PluginStorage.getAllPluginStats();
        assertEquals(2, all.size());
        // Ascending by total size: p2 holds 1 byte and p1 holds 126, so p2 comes first.
        assertEquals("p2", all.get(0).pluginName);
        assertEquals(126, all.get(1).getTotalSize());

        PluginStorage.clearPluginCache("p1");
        assertTrue(PluginStorage.getPluginStats("p1").isCacheMissing());
        assertTrue(new File(data, "files/x").exists());

        PluginStorage.clearPlugin("p1", false);
        // With false, only the lib folder stays in the data tree and the ps tree is kept. With
        // true, the ps tree goes too, and the 1-byte lib/l.so is all that is left as data size.
        assertArrayEquals(new String[] {"lib"}, data.list());
        assertTrue(ps.exists());
        PluginStorage.clearPlugin("p1", true);
        assertFalse(ps.exists());
        assertEquals(1, PluginStorage.getPluginStats("p1").getDataSize());
    }

    @Test
    public void manyPluginsOfEqualSizesAreSorted() throws Exception {
        PluginStorage.deleteRecursively(pluginDir("pluginDataDirFormat", ""));
        PluginStorage.deleteRecursively(pluginDir("psDirFormat", ""));
        // Sizes cycle 0, 1, 2 over 40 plugins, so many totals tie; the sort must still place a
        // 2-byte plugin last.
        for (int i = 0; i < 40; i++) write(new File(pluginDir("pluginDataDirFormat", "q" + i), "x"), i % 3);
        List<PluginStorage.PluginStats> all = PluginStorage.getAllPluginStats();
        assertEquals(40, all.size());
        assertEquals(2, all.get(39).getTotalSize());
    }

    @Test
    public void totalLeavesPluginFoldersOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long before = PluginStorage.getTotalStorageSize();
        write(new File(context.getFilesDir(), "f"), 50);
        write(new File(context.getExternalFilesDir(null), "e"), 20);
        write(new File(context.getFilesDir().getParent(), "plugin/p/x"), 1000);
        write(new File(context.getExternalFilesDir(null).getParent(), "ps/p/x"), 1000);
        // Only 50 + 20 bytes are added: the 1000-byte files in the plugin and ps folders beside
        // the files dirs must stay out of the total.
        assertEquals(before + 70, PluginStorage.getTotalStorageSize());
    }
}
