/*
 * Gathers leftover cache files and saved videos of several short-video apps from fixed folders
 * under external storage into named CacheGroups. One instance is created when the class loads, and
 * its constructor fixes the storage root. buildGroups, the hook SpecialCacheCleaner calls, runs
 * FileScanner over each folder and forwards every file the scanner visits, with its byte length,
 * to the given CacheListener. It returns a map from group key to CacheGroup.
 */
package app.clean;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Short video app cache scanner.
 */
public class AppCacheScanner extends SpecialCacheCleaner {

    /**
     * Built eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same storageRoot.
     */
    private static AppCacheScanner instance = new AppCacheScanner();
    private String storageRoot;

    private AppCacheScanner() {
        // The "/sdcard" value is only a fallback and is replaced whenever Environment returns a
        // directory.
        this.storageRoot = "/sdcard";

        final File file = Environment.getExternalStorageDirectory();
        if (file != null) {
            storageRoot = file.getPath();
        }
    }

    public static AppCacheScanner getInstance() {
        return instance;
    }


    @Override
    protected HashMap<String, CacheGroup> buildGroups(final CacheListener listener) {
        // 20 is only an initial capacity hint; four groups are put below.
        final HashMap<String, CacheGroup> cacheGroups = new HashMap<>(20);

        // One visitor is shared by every scan, so the listener receives files from all groups in
        // scan order, each paired with File.length() at the moment it is visited.
        final FileScanner.FileVisitor reportToListener = new FileScanner.FileVisitor() {
            @Override
            public void visit(final File file) {
                listener.onFileFound(file, file.length());
            }
        };
        List<File> files;
        {
            //抖音垃圾
            files = new LinkedList<>();
            // Each block starts its own new list before scanning, so a CacheGroup never shares its
            // list with the group built after it.
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.ss.android.ugc.aweme/files/logs/"),
                    0, reportToListener));
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.ss.android.ugc.aweme/splashcache/"),
                    0, reportToListener));
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.ss.android.ugc.aweme/awemesplashcache/"),
                    1, reportToListener));
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.ss.android.ugc.aweme/files/mipushlog/"),
                    0, reportToListener));

            // The map key and the CacheGroup name are the same string, and callers look groups up
            // by these keys.
            cacheGroups.put("TYPE_DY_CACHE_USELESS", CacheGroup.fromFiles("TYPE_DY_CACHE_USELESS", files));
        }
        {
            //快手垃圾
            files = new LinkedList<>();
            files.addAll(FileScanner.scan(new File(storageRoot + "/gifshow/.magic_gift/"),
                    2, reportToListener));
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.smile.gifmaker/files/.busy/"),
                    0, reportToListener));
            files.addAll(FileScanner.scan(new File(storageRoot + "/Android/data/com.smile.gifmaker/files/.awesome_cache/cache_v2/"),
                    2, reportToListener));

            cacheGroups.put("TYPE_KS_CACHE_USELESS", CacheGroup.fromFiles("TYPE_KS_CACHE_USELESS", files));

        }
        {
            //短视频
            files = new LinkedList<>();
            // Pattern: a start anchor, any 32 characters, then ".mp4".
            files.addAll(FileScanner.scan(new File(storageRoot + "/DCIM/Camera/"),
                    0, "^.{32}\\.mp4", reportToListener));
            cacheGroups.put("ShortVideo_TYPE_VIDEO_SAVE", CacheGroup.fromFiles("ShortVideo_TYPE_VIDEO_SAVE", files));
        }

        {
            //火山视频
            files = new LinkedList<>();
            // The character after the first 32 must be '#' here but '.' in the previous pattern,
            // so no camera file lands in both video groups. For example, 32 characters plus ".mp4"
            // goes to ShortVideo_TYPE_VIDEO_SAVE, and the same 32 characters plus "#$.mp4" goes
            // here.
            files.addAll(FileScanner.scan(new File(storageRoot + "/DCIM/Camera/"),
                    0, "^.{32}#\\$\\.mp4", reportToListener));
            cacheGroups.put("TYPE_HS_VIDEO_SAVE", CacheGroup.fromFiles("TYPE_HS_VIDEO_SAVE", files));
        }


        // All four keys are put on every call, even when their scans found nothing.
        return cacheGroups;
    }

}
