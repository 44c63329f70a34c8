/*
 * Robolectric tests of CacheCleaner's scans and deletes on the emulated file system: other apps'
 * cache folders, stray APK files, and the DCIM thumbnail folder. Each test writes files of known
 * size with Fixtures.write, runs a scan and then a delete, and checks the reported sizes against
 * the bytes written. Results that arrive through callbacks go into Fixtures.Result, whose await
 * gives the reported size and whose list holds the reported items.
 */
package app.clean;

import static app.clean.Fixtures.install;
import static app.clean.Fixtures.write;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {
    final Context context = RuntimeEnvironment.getApplication();
    /** The folder holding one folder per package, as CacheCleaner finds it. */
    final File apps = context.getExternalCacheDir().getParentFile().getParentFile();

    @Test
    public void otherUserAppsCachesAreScannedAndDeletedWithoutFollowingLinks() throws Exception {
        // Only com.other counts in the scan: com.sys is a system app, com.unknown is not
        // installed, the test's own package is left out, and com.linked's cache holds only a link.
        install(context, "com.other", "Other", 0);
        install(context, "com.linked", "Linked", 0);
        install(context, "com.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        write(new File(apps, "com.other/cache/a/b.bin"), 100);
        write(new File(apps, "com.sys/cache/c.bin"), 10);
        write(new File(apps, "com.unknown/cache/d.bin"), 10);
        write(new File(apps, context.getPackageName() + "/cache/own.bin"), 10);
        File outside = write(new File(apps, "outside/keep.bin"), 7);
        new File(apps, "com.linked/cache").mkdirs();
        // The link points at a folder outside any app's cache; neither the scan nor the delete may
        // count or remove keep.bin through it.
        Files.createSymbolicLink(new File(apps, "com.linked/cache/link").toPath(), outside.getParentFile().toPath());

        Fixtures.Result scan = new Fixtures.Result();
        CacheCleaner.scanAppCaches(context, scan::set);
        // 100 is b.bin alone; the 10-byte files and the 7-byte file behind the link are excluded.
        assertEquals(100, scan.await().size);
        assertEquals(1, scan.list.size());
        CacheCleaner.AppCacheItem item = (CacheCleaner.AppCacheItem) scan.list.get(0);
        assertEquals("com.other=Other 100", item.packageName + "=" + item.label + " " + item.size);

        Fixtures.Result delete = new Fixtures.Result();
        // com.missing is left out of the reported list, while com.linked is listed though it adds
        // 0 bytes.
        CacheCleaner.deleteAppCaches(context, Arrays.asList("com.other", "com.linked", "com.missing"), delete::set);
        assertEquals(100, delete.await().size);
        assertEquals(Arrays.asList("com.other", "com.linked"), delete.list);
        assertFalse(new File(apps, "com.other/cache").exists());
        assertTrue(new File(apps, "com.sys/cache/c.bin").exists());
        assertTrue(outside.exists());
    }

    @Test
    public void apkFilesAreScannedParsedAndDeleted() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File apk = new File(root, "Download/app.apk");
        apk.getParentFile().mkdirs();
        // Copies the build's packaged resources so the file parses as an APK carrying this app's
        // package name.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        File broken = write(new File(root, "broken.apk"), 20);
        write(new File(root, "apk-notes.txt"), 5);
        // apk-notes.txt and deep.apk are not counted, so the scan finds two files: the parsed APK
        // and broken.apk.
        write(new File(root, "a/b/deep.apk"), 5);

        Fixtures.Result scan = new Fixtures.Result();
        CacheCleaner.scanApkFiles(context, scan::set);
        assertEquals(apk.length() + broken.length(), scan.await().size);
        assertEquals(2, scan.list.size());
        CacheCleaner.ApkInfo parsed = null, bad = null;
        for (Object o : scan.list) {
            CacheCleaner.ApkInfo info = (CacheCleaner.ApkInfo) o;
            if (info.file.equals(apk)) parsed = info; else bad = info;
        }
        assertEquals(context.getPackageName(), parsed.packageName);
        assertEquals(apk.length(), parsed.size);
        assertTrue(parsed.hasApplicationInfo && parsed.verified);
        // A file that fails to parse is still listed, with a null package name and verified false.
        assertNull(bad.packageName);
        assertFalse(bad.verified);

        Fixtures.Result delete = new Fixtures.Result();
        // Only the parsed file is passed, so broken.apk stays.
        CacheCleaner.deleteApkFiles(context, Arrays.asList(parsed), delete::set);
        assertEquals(parsed.size, delete.await().size);
        assertFalse(apk.exists());
        assertTrue(broken.exists());
    }

    @Test
    public void thumbnailsAndCachesAreCleanedAndCounted() throws Exception {
        File thumbs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails");
        write(new File(thumbs, "t1.jpg"), 30);
        write(new File(thumbs, "sub/t2.jpg"), 20);
        Fixtures.Result scan = new Fixtures.Result();
        // The call returns 0 at once, and the 50-byte total arrives through the callback.
        assertEquals(0, CacheCleaner.scanSysImageCache(context, size -> scan.set(null, size)));
        assertEquals(50, scan.await().size);

        write(new File(apps, "com.other/cache/x.bin"), 100);
        File own = write(new File(apps, context.getPackageName() + "/cache/own.bin"), 10);
        final List<String> cleared = new ArrayList<>();
        final long[] total = {0};
        CacheCleaner.cleanCacheDirs(context, new CacheCleaner.CleanProgressListener() {
            @Override public void onPathCleared(String path, long size) { cleared.add(new File(path).getName() + "=" + size); }
            @Override public void onTotalCleared(long size) { total[0] = size; }
        });
        // Paths are reported by folder name, the other app's cache first and the thumbnails
        // second; the test's own cache is left in place.
        assertEquals(Arrays.asList("cache=100", ".thumbnails=50"), cleared);
        assertEquals(150, total[0]);
        assertTrue(own.exists());
        assertFalse(thumbs.exists());

        // Recreated after the clean removed the folder, to check deleteSysImageCache on its own.
        write(new File(thumbs, "t3.jpg"), 40);
        Fixtures.Result delete = new Fixtures.Result();
        CacheCleaner.deleteSysImageCache(context, size -> delete.set(null, size));
        assertEquals(40, delete.await().size);
        assertFalse(thumbs.exists());
    }
}
