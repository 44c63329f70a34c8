/*
 * Measures, lists and deletes per-plugin storage kept in four places: an install folder and a data
 * folder under the app's private data parent, a ps folder under external app storage, and matching
 * files in a shared dalvik-cache folder. Paths are %s templates that start with hard-coded
 * defaults and are replaced in the static block from BaseApplication's context, so that context
 * must exist when the class is first used. getAllPluginStats collects names from the data and ps
 * folders and measures each one on a thread pool through getPluginStats. The clear and uninstall
 * methods delete through deleteRecursively.
 */
package app.clean;

import android.text.TextUtils;

import com.lannevel.box.BaseApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginStorage {

    /**
     * dataRoot only seeds the default templates; the static block rebuilds the templates from the
     * context and never changes dataRoot itself.
     */
    public static String dataRoot = "/data/data/com.video.xch";
    private static String pluginDirFormat = dataRoot + "/plugin/%s/";
    private static String pluginDataDirFormat = dataRoot + "/plugin/data/%s/";
    private static String psDirFormat = "/sdcard/Android/data/com.video.xch/ps/%s/";
    private static String dalvikCacheDir = "/sdcard/Android/data/com.video.xch/plugin/dalvik-cache/";

    static {
        pluginDirFormat = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/%s/";
        pluginDataDirFormat = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/%s/";
        // getExternalFilesDir can return null when external storage is unavailable, and
        // psDirFormat then keeps its "/sdcard" default.
        if (BaseApplication.getContext().getExternalFilesDir(null) != null) {
            psDirFormat = BaseApplication.getContext().getExternalFilesDir(null).getParent() + "/ps/%s/";
        }
        dalvikCacheDir = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/dalvik-cache/";
    }

    private static long cachedTotal = -1;

    /**
     * Fills a fresh PluginStats. The plugin, data and ps sizes are FileSizes.sizeOf of their
     * folder, or -1 when the folder is absent. Any exception is logged and turns the whole result
     * into null, which getAllPluginStats skips.
     */
    public static PluginStats getPluginStats(final String pluginName) {
        PluginStats stats = null;
        File pluginDir;
        try {
            stats = new PluginStats();
            stats.pluginName = pluginName;

            pluginDir = new File(String.format(pluginDirFormat, pluginName));
            if (pluginDir.exists() && pluginDir.isDirectory()) {
                stats.setPluginSize(FileSizes.sizeOf(pluginDir));
            } else {
                stats.setPluginSize(-1);
            }

            pluginDir = new File(String.format(pluginDataDirFormat, pluginName));
            if (pluginDir.exists() && pluginDir.isDirectory()) {
                stats.dataSize = FileSizes.sizeOf(pluginDir);
            } else {
                stats.dataSize = -1;
            }

            pluginDir = new File(String.format(psDirFormat, pluginName));
            if (pluginDir.exists() && pluginDir.isDirectory()) {
                stats.psSize = FileSizes.sizeOf(pluginDir);
            } else {
                stats.psSize = -1;
            }

            File[] files = new File(dalvikCacheDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.contains(pluginName);
                }
            });
            // dalvikSize is recorded only when exactly one dalvik-cache name contains the plugin
            // name. For example, plugin "a" with files "a.dex" and "ab.dex" matches both, so
            // dalvikSize stays -1.
            if (files != null && files.length == 1) {
                stats.dalvikSize = files[0].length();
            }

            // cacheSize starts at -1 (missing), so count from 0 once a cache dir exists
            pluginDir = new File(String.format(pluginDataDirFormat, pluginName), "cache");
            if (pluginDir.exists()) {
                // getCacheSize maps -1 to 0, so the first cache folder found is added to 0 rather
                // than to -1.
                stats.cacheSize = stats.getCacheSize() + FileSizes.sizeOf(pluginDir);
            }

            // Both %s take the plugin name. For "foo" this gives ps/foo/ followed by
            // /Android/data/foo/cache, and java.io.File collapses the doubled slash.
            pluginDir = new File(String.format(psDirFormat
                    + "/Android/data/%s/cache", pluginName, pluginName));
            if (pluginDir.exists()) {
                stats.cacheSize = stats.getCacheSize() + FileSizes.sizeOf(pluginDir);
            }
        } catch (final Exception e) {
            Logger.log(e);
            stats = null;
        }
        return stats;
    }

    /**
     * Formatting the templates with an empty name yields their parent folders, so every entry name
     * under plugin/data and under ps counts as a plugin. The HashSet merges names found in both
     * places. Names present only in the install folder are not listed.
     */
    public static HashSet<String> listPluginNames() {
        final HashSet<String> result = new HashSet<>();
        File file;

        file = new File(String.format(pluginDataDirFormat, ""));
        if (file.exists() && file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File subFile : files) {
                    result.add(subFile.getName());
                }
            }
        }

        file = new File(String.format(psDirFormat, ""));
        if (file.exists() && file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File subFile : files) {
                    result.add(subFile.getName());
                }
            }
        }

        return result;
    }

    public static List<PluginStats> getAllPluginStats() {
        final HashSet<String> names = listPluginNames();
        final int size = names.size();
        if (size == 0) {
            return new LinkedList<>();
        }

        // Thread count is the smallest of the name count, 10 and the CPU count. For example, 3
        // names on 8 CPUs give 3 threads, and 20 names on 8 CPUs give 8 threads.
        final int poolSize = Math.min(size, Math.min(10, Runtime.getRuntime().availableProcessors()));
        final ExecutorService executor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger threadCounter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(final Runnable runnable) {
                        final Thread thread = new Thread(runnable);
                        thread.setName("getPluginStorageStats-" + threadCounter.getAndIncrement() + "-" + thread.getId());
                        return thread;
                    }
                });
        // Starts with zero permits. Each task releases one in its finally block, even when it
        // fails, and the caller acquires one permit per name below, so it blocks until every
        // submitted task has ended.
        final Semaphore semaphore = new Semaphore(0, false);

        // Workers add results concurrently, so the list must be synchronized.
        final List<PluginStats> results = Collections.synchronizedList(new LinkedList<PluginStats>());
        try {
            for (final String pluginName : names) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final PluginStats stats = getPluginStats(pluginName);
                            if (stats != null) {
                                results.add(stats);
                            }
                        } catch (final Throwable e) {
                            Logger.log(e);
                        } finally {
                            semaphore.release(1);
                        }
                    }
                });
            }
        } catch (final Exception e) {
            Logger.log(e);
        }

        try {
            // An exception from acquire is swallowed, and the method goes on to shut down the pool
            // and sort.
            semaphore.acquire(size);
        } catch (final Exception e) {
        }

        // The pool's threads are only created by this call, so shutting down here lets them end
        // once the queue is empty.
        executor.shutdown();

        // Sorts in ascending order of getTotalSize, smallest first. For example, totals of 5 and 9
        // order as 5, 9; equal totals compare as 0.
        Collections.sort(results, new Comparator<PluginStats>() {
            @Override
            public int compare(final PluginStats o1, final PluginStats o2) {
                return compareBySize(o1, o2);
            }

            public int compareBySize(final PluginStats e1, final PluginStats e2) {
                return (e1.isLargerThan(e2)) ? 1 : (e2.isLargerThan(e1)) ? -1 : 0;
            }
        });

        return results;
    }

    /**
     * Sums every entry beside the files dir except "plugin", plus every entry beside the external
     * files dir except "ps". If a listing or the external dir is null, the resulting exception is
     * logged and the partial sum is returned.
     */
    public static long getTotalStorageSize() {
        long size = 0;
        try {
            for (final File file : BaseApplication.getContext().getFilesDir().getParentFile().listFiles()) {
                if (!TextUtils.equals("plugin", file.getName())) {
                    size += FileSizes.sizeOf(file);
                }
            }
            for (final File file : BaseApplication.getContext().getExternalFilesDir(null).getParentFile().listFiles()) {
                if (!TextUtils.equals("ps", file.getName())) {
                    size += FileSizes.sizeOf(file);
                }
            }
        } catch (final Exception e) {
            Logger.log(e);
        }
        return size;
    }

    /**
     * Deletes everything in the plugin's data folder except the entry named "lib". A null listing
     * throws inside the try and is ignored. The ps folder is removed only when launcherCleared is
     * true.
     */
    public static void clearPlugin(final String pluginName,
                                   final boolean launcherCleared) {
        final File dataDir = new File(String.format(pluginDataDirFormat, pluginName));
        if (dataDir.exists()) {
            final File[] files;
            try {
                files = dataDir.listFiles();
                for (final File file : files) {
                    if (!TextUtils.equals("lib", file.getName())) {
                        deleteRecursively(file);
                    }
                }
            } catch (final Exception e) {
            }

        }

        if (launcherCleared) {
            final File psDir = new File(String.format(psDirFormat, pluginName));
            if (psDir.exists()) {
                deleteRecursively(psDir);
            }
        }
    }

    /**
     * Removes what getPluginStats measures for a plugin: its plugin, data and ps folders and its
     * dalvik-cache file.
     */
    public static void uninstallPlugin(final String pluginName) {
        deleteRecursively(new File(String.format(pluginDirFormat, pluginName)));
        deleteRecursively(new File(String.format(pluginDataDirFormat, pluginName)));
        deleteRecursively(new File(String.format(psDirFormat, pluginName)));
        // Unlike getPluginStats, which measures only a single match, this deletes every
        // dalvik-cache entry whose name contains the plugin name, so "a" also removes "ab.dex".
        final File[] files = new File(dalvikCacheDir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().contains(pluginName)) files[i].delete();
        }
    }

    /**
     * Removes the same two cache folders that getPluginStats adds into cacheSize.
     */
    public static void clearPluginCache(final String pluginName) {
        File pluginDir;

        pluginDir = new File(String.format(pluginDataDirFormat, pluginName), "cache");
        if (pluginDir.exists()) {
            deleteRecursively(pluginDir);
        }

        pluginDir = new File(String.format(psDirFormat
                + "/Android/data/%s/cache", pluginName, pluginName));
        if (pluginDir.exists()) {
            deleteRecursively(pluginDir);
        }
    }

    /**
     * Returns at once for missing paths. A path FileSizes.isSymlink reports as a link is deleted
     * without descending into it, and if that check throws, nothing is deleted. Otherwise children
     * go first, because File.delete does not remove a non-empty directory. Delete results are not
     * checked.
     */
    public static void deleteRecursively(final File file) {
        if (!file.exists()) {
            return;
        }
        try {
            if (FileSizes.isSymlink(file)) {
                file.delete();
                return;
            }
        } catch (final Exception e) {
            return;
        }

        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
        }
        file.delete();
    }

    /**
     * Each size is -1 when its location is missing; the getters report -1 as 0. The outer class
     * writes dataSize, psSize, dalvikSize and cacheSize directly.
     */
    public static class PluginStats {
        public String pluginName;
        private long pluginSize = -1;
        private long dataSize = -1;
        private long psSize = -1;
        private long dalvikSize = -1;
        private long cacheSize = -1;

        public long getTotalSize() {
            // cacheSize is left out because both cache folders lie inside the data and ps folders
            // already counted here.
            return getPluginSize() + getDataSize() + getPsSize() + getDalvikSize();
        }

        public boolean isEmpty() {
            // Non-short-circuit & gives the same result as && here. The method is true only when
            // all four locations are missing, and cacheSize plays no part.
            return pluginSize == -1
                    & dataSize == -1
                    & psSize == -1
                    & dalvikSize == -1;
        }

        public boolean isLargerThan(final PluginStats other) {
            return getTotalSize() > other.getTotalSize();
        }

        public long getPluginSize() {
            return pluginSize == -1 ? 0 : pluginSize;
        }

        public long getDataSize() {
            return dataSize == -1 ? 0 : dataSize;
        }

        public boolean isDataMissing() {
            return dataSize == -1;
        }

        public long getPsSize() {
            return psSize == -1 ? 0 : psSize;
        }

        public boolean isPsMissing() {
            return psSize == -1;
        }

        public long getDalvikSize() {
            return dalvikSize == -1 ? 0 : dalvikSize;
        }

        public long getCacheSize() {
            return cacheSize == -1 ? 0 : cacheSize;
        }

        public boolean isCacheMissing() {
            return cacheSize == -1;
        }

        public void setPluginSize(final long pluginSize) {
            this.pluginSize = pluginSize;
        }
    }
}
