/*
 * Runs the two special cache scanners over files written under each scanner's own storage root. It
 * checks how the files are grouped by type, the counts and totals reported, and file removal. The
 * scan helper blocks on Fixtures.Result until onCompleted fires. It then gives the reported count,
 * the reported total and the sum of the onFileFound sizes as one string, so all three can be
 * compared at once.
 */
package app.clean;

import static app.clean.Fixtures.write;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialCacheCleanerTest {
    /**
     * A 32-character hex name: the test expects .mp4 files named like this, with or without the #$
     * suffix, to be grouped, while mine.mp4 is ignored.
     */
    static final String ID = "0123456789abcdef0123456789abcdef";

    /** [file count, total] as onCompleted gives them, and the sum onFileFound reported. */
    static String scan(SpecialCacheCleaner cleaner) throws InterruptedException {
        // An array so the anonymous listener can add to it; it is read only after onCompleted.
        final long[] found = {0};
        final Fixtures.Result done = new Fixtures.Result();
        cleaner.scan(new CacheListener() {
            @Override public void onFileFound(File file, long size) { found[0] += size; }
            @Override public void onCompleted(long fileCount, long totalSize) { done.set(Arrays.asList(fileCount, totalSize, found[0]), 0); }
        });
        return done.await().list.toString();
    }

    @Test
    public void shortVideoCachesAreGroupedAndRemovedOneByOne() throws Exception {
        AppCacheScanner scanner = AppCacheScanner.getInstance();
        String root = Fixtures.field(AppCacheScanner.class, scanner, "storageRoot");
        PluginStorage.deleteRecursively(new File(root, "Android/data/com.ss.android.ugc.aweme"));
        PluginStorage.deleteRecursively(new File(root, "DCIM/Camera"));
        write(new File(root, "Android/data/com.ss.android.ugc.aweme/files/logs/1.log"), 10);
        write(new File(root, "Android/data/com.ss.android.ugc.aweme/awemesplashcache/s/2.dat"), 20);
        write(new File(root, "Android/data/com.ss.android.ugc.aweme/files/logs/deep/3.log"), 5);
        write(new File(root, "DCIM/Camera/" + ID + ".mp4"), 30);
        File hs = write(new File(root, "DCIM/Camera/" + ID + "#$.mp4"), 40);
        write(new File(root, "DCIM/Camera/mine.mp4"), 50);

        // Four files count, 10+20+30+40 = 100. The 5-byte log one folder deeper and the 50-byte
        // mine.mp4 are not picked up, and the two cache files make up the 30 of
        // TYPE_DY_CACHE_USELESS.
        assertEquals("[4, 100, 100]", scan(scanner));
        assertEquals(30, scanner.getGroup("TYPE_DY_CACHE_USELESS").totalSize);
        assertEquals(30, scanner.getGroup("ShortVideo_TYPE_VIDEO_SAVE").totalSize);

        SpecialCacheCleaner.CacheGroup copy = scanner.getGroup("TYPE_HS_VIDEO_SAVE");
        SpecialCacheCleaner.CacheFile file = copy.getFiles().iterator().next();
        assertEquals(hs, file.getFile());
        // getGroup is expected to hand out a copy: clearing its file set must leave the scanner's
        // own group still holding its one file.
        copy.getFiles().clear();
        assertEquals(1, scanner.getGroup("TYPE_HS_VIDEO_SAVE").getFiles().size());

        // Removal deletes the file from disk and takes its 40 bytes off the group and the totals:
        // 100 − 40 = 60 across 3 files.
        scanner.removeFile(file);
        assertFalse(hs.exists());
        assertEquals(0, scanner.getGroup("TYPE_HS_VIDEO_SAVE").totalSize);
        assertEquals(60, scanner.getTotalSize());
        assertEquals(3, scanner.getFileCount());
    }

    @Test
    public void weChatCachesAreGroupedByType() throws Exception {
        WeChatCacheScanner scanner = WeChatCacheScanner.getInstance();
        String root = Fixtures.field(WeChatCacheScanner.class, scanner, "storageRoot");
        PluginStorage.deleteRecursively(new File(root, "tencent"));
        write(new File(root, "tencent/MicroMsg/wxacache/a.wxapkg"), 5);
        write(new File(root, "tencent/MicroMsg/xlog/b.xlog"), 6);
        write(new File(root, "tencent/MicroMsg/WeiXin/mmexport123.jpg"), 7);
        write(new File(root, "tencent/MicroMsg/WeiXin/wx_camera_1.jpg"), 8);
        write(new File(root, "tencent/MicroMsg/WeiXin/wx_camera_2.mp4"), 9);
        write(new File(root, "tencent/MicroMsg/WeiXin/12345.mp4"), 10);
        write(new File(root, "tencent/MicroMsg/WeiXin/clip12.mp4"), 11);

        // Six files, 5+6+7+8+9+10 = 45; the 11-byte clip12.mp4 is not matched. The sizes make each
        // type's total equal 5 plus its index in types.
        assertEquals("[6, 45, 45]", scan(scanner));
        String[] types = {"TYPE_CACHE_MINIPROGRAM", "TYPE_CACHE_USELESS", "TYPE_IMAGE_SAVE", "TYPE_IMAGE_SHOT", "TYPE_VIDEO_SHOT", "TYPE_VIDEO_SAVE"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], 5 + i, scanner.getGroup(types[i]).totalSize);
        }
        assertNull(scanner.getGroup("no such type"));
    }
}
