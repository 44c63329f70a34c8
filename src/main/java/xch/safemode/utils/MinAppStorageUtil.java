/*
 * Measures how much disk space mini-apps kept in a plugin sandbox use, for two runtimes, and pairs
 * each package with a display name and icon. Each nested scanner fills its path templates once in
 * a static block and finds package names by listing known directories. It then sums file and
 * folder sizes per package into a MinAppStorageStats and sorts the results. collectStorageStats
 * runs both scanners, looks up names from per-folder manifest.json files or from a SQLite table,
 * and merges everything largest first. A package whose measurement throws is logged and left out.
 */
package xch.safemode.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.lannevel.box.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.clean.FileSizes;
import app.clean.Logger;
import app.clean.MinAppEntry;

public class MinAppStorageUtil {
    /**
     * Its three path lists are static state filled once when the class loads. Each "<pkg>" in a
     * template is replaced by the package name for every lookup.
     */
    public static class SwanStorageScanner {
        static ArrayList<String> zipPaths = new ArrayList<String>();
        static ArrayList<String> folderPaths = new ArrayList<String>();
        static ArrayList<String> externalPaths = new ArrayList<String>();

        static {
            // The parent of the files dir is the app's own data directory, so these paths point
            // into the plugin's copy of the runtime's data.
            String basePath = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/com.baidu.swan/";
            zipPaths.add(basePath + "files/aiapps_zip/<pkg>.aiapps");
            zipPaths.add(basePath + "files/aigames_zip/<pkg>.aigames");
            folderPaths.add(basePath + "files/aiapps_folder/<pkg>");
            folderPaths.add(basePath + "files/aigames_folder/<pkg>");
            // getExternalFilesDir returns null when shared storage is unavailable. In that case
            // externalPaths stays empty and every externalSize stays at -1, which counts as 0.
            if (BaseApplication.getContext().getExternalFilesDir(null) != null) {
                // This entry has no "<pkg>" placeholder, so it names one shared directory. The
                // per-package share of it is measured by FileSizes.getFolderSizeForPackage
                // instead.
                String externalBase = BaseApplication.getContext().getExternalFilesDir(null).getParent() + "/ps/com.baidu.swan/Android/data/com.baidu.swan/";
                externalPaths.add(externalBase);
            }
        }

        /**
         * Zip paths add to dataSize, extracted folders to cacheSize, and the external directory to
         * externalSize. Each add goes through the getter, so a field still at -1 starts from 0.
         * Example: a 1000-byte archive and a 5000-byte folder with no external data give dataSize
         * 1000, cacheSize 5000, externalSize -1, for a total of 6000.
         */
        public static MinAppStorageStats getStatsForPackage(String pkg) {
            try {
                MinAppStorageStats stats = new MinAppStorageStats();
                stats.packageName = pkg;
                stats.type = MinAppStorageStats.MinAppType.SWAN;
                // zip size
                for (String path : zipPaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    if (!file.exists()) {
                        continue;
                    }
                    // A template may resolve to a folder or to a single file. Folders are summed
                    // by FileSizes, files by their length. Anything else that exists adds nothing.
                    if (file.isDirectory()) {
                        BigInteger folderSize = FileSizes.getFolderSize(file.getAbsoluteFile());
                        stats.dataSize = stats.getDataSize() + folderSize.longValue();
                    } else if (file.isFile()) {
                        stats.dataSize = stats.getDataSize() + file.length();
                    }
                }
                // folder size
                for (String path : folderPaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    if (!file.exists()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        BigInteger folderSize = FileSizes.getFolderSize(file.getAbsoluteFile());
                        stats.cacheSize = stats.getCacheSize() + folderSize.longValue();
                    } else if (file.isFile()) {
                        stats.cacheSize = stats.getCacheSize() + file.length();
                    }
                }
                // external size
                for (String path : externalPaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    // Unlike the other two loops, the external base only counts when it is a
                    // directory, because getFolderSizeForPackage walks it.
                    if (!file.exists() || !file.isDirectory()) {
                        continue;
                    }
                    BigInteger folderSize = FileSizes.getFolderSizeForPackage(file, pkg);
                    stats.externalSize = stats.getExternalSize() + folderSize.longValue();
                }
                return stats;
            } catch (Exception e) {
                Logger.log(e);
            }
            return null;
        }

        /**
         * Package names come from the archive file names with the extension removed, so
         * "abc.aiapps" becomes "abc". The set merges a name found in both the apps and games
         * folders. An unreadable directory makes listFiles return null and is skipped.
         */
        public static HashSet<String> listPackageNames() {
            HashSet<String> pkgSet = new HashSet<String>();
            File zipDir = new File(BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/com.baidu.swan/files/aiapps_zip/");
            if (zipDir.exists() && zipDir.isDirectory()) {
                File[] files = zipDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        pkgSet.add(file.getName().replace(".aiapps", ""));
                    }
                }
            }
            zipDir = new File(BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/com.baidu.swan/files/aigames_zip/");
            if (zipDir.exists() && zipDir.isDirectory()) {
                File[] files = zipDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        pkgSet.add(file.getName().replace(".aigames", ""));
                    }
                }
            }
            return pkgSet;
        }

        /**
         * The list is sorted smallest total first. collectStorageStats re-sorts the merged result
         * anyway. A package whose getStatsForPackage returns null is not included.
         */
        public static LinkedList<MinAppStorageStats> listStats() {
            LinkedList<MinAppStorageStats> retList = new LinkedList<MinAppStorageStats>();
            try {
                for (String pkg : listPackageNames()) {
                    MinAppStorageStats stat = getStatsForPackage(pkg);
                    if (stat != null) {
                        retList.add(stat);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
            // sort
            Collections.sort(retList, new Comparator<MinAppStorageStats>() {
                @Override
                public int compare(MinAppStorageStats lhs, MinAppStorageStats rhs) {
                    // Equal totals are not larger either way, so they compare as 0.
                    if (lhs.isLargerThan(rhs)) {
                        return 1;
                    }
                    return rhs.isLargerThan(lhs) ? -1 : 0;
                }
            });
            return retList;
        }
    }

    /**
     * Follows the same pattern as SwanStorageScanner for the other runtime. The resource folder
     * counts as dataSize, and every entry in dataPaths is added to cacheSize.
     */
    public static class QuickAppStorageScanner {
        static ArrayList<String> resourcePaths = new ArrayList<String>();
        static ArrayList<String> dataPaths = new ArrayList<String>();
        static ArrayList<String> externalPaths = new ArrayList<String>();

        static {
            String basePath = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/org.hapjs.mockup/";
            resourcePaths.add(basePath + "app_resource/<pkg>");
            dataPaths.add(basePath + "app_database/<pkg>");
            dataPaths.add(basePath + "app_webview_<pkg>");
            dataPaths.add(basePath + "cache/<pkg>");
            dataPaths.add(basePath + "cache/webview_<pkg>");
            dataPaths.add(basePath + "files/<pkg>");
            dataPaths.add(basePath + "app_pref/<pkg>");
            dataPaths.add(basePath + "app_signature/<pkg>");
            // Here both external templates carry "<pkg>", so each resolves to a folder for one
            // package. No per-package filter is needed.
            if (BaseApplication.getContext().getExternalFilesDir(null) != null) {
                String externalBase = BaseApplication.getContext().getExternalFilesDir(null).getParent() + "/ps/org.hapjs.mockup/Android/data/org.hapjs.mockup/";
                externalPaths.add(externalBase + "files/<pkg>");
                externalPaths.add(externalBase + "cache/<pkg>");
            }
        }

        /**
         * Example: a 2000-byte app_resource folder plus 300 bytes under cache/<pkg> and 100 bytes
         * under files/<pkg> give dataSize 2000 and cacheSize 400. With no external data, the total
         * is 2400.
         */
        public static MinAppStorageStats getStatsForPackage(String pkg) {
            try {
                MinAppStorageStats stats = new MinAppStorageStats();
                stats.packageName = pkg;
                stats.type = MinAppStorageStats.MinAppType.QuickApp;
                // resource size
                for (String path : resourcePaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    if (!file.exists()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        BigInteger folderSize = FileSizes.getFolderSize(file.getAbsoluteFile());
                        stats.dataSize = stats.getDataSize() + folderSize.longValue();
                    } else if (file.isFile()) {
                        stats.dataSize = stats.getDataSize() + file.length();
                    }
                }
                // data size
                for (String path : dataPaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    if (!file.exists()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        BigInteger folderSize = FileSizes.getFolderSize(file.getAbsoluteFile());
                        stats.cacheSize = stats.getCacheSize() + folderSize.longValue();
                    } else if (file.isFile()) {
                        stats.cacheSize = stats.getCacheSize() + file.length();
                    }
                }
                // external size
                for (String path : externalPaths) {
                    File file = new File(path.replaceAll("<pkg>", pkg));
                    if (!file.exists()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        BigInteger folderSize = FileSizes.getFolderSize(file.getAbsoluteFile());
                        stats.externalSize = stats.getExternalSize() + folderSize.longValue();
                    } else if (file.isFile()) {
                        stats.externalSize = stats.getExternalSize() + file.length();
                    }
                }
                return stats;
            } catch (Exception e) {
                Logger.log(e);
            }
            return null;
        }

        /**
         * Names are the entry names of app_resource and app_database, taken as they are without
         * stripping anything. A package with only a database folder still gets measured.
         */
        public static HashSet<String> listPackageNames() {
            HashSet<String> pkgSet = new HashSet<String>();
            File resourceDir = new File(BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/org.hapjs.mockup/app_resource/");
            if (resourceDir.exists() && resourceDir.isDirectory()) {
                File[] files = resourceDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        pkgSet.add(file.getName());
                    }
                }
            }
            resourceDir = new File(BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/org.hapjs.mockup/app_database/");
            if (resourceDir.exists() && resourceDir.isDirectory()) {
                File[] files = resourceDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        pkgSet.add(file.getName());
                    }
                }
            }
            return pkgSet;
        }

        /**
         * As in SwanStorageScanner.listStats, results are ordered smallest total first.
         */
        public static LinkedList<MinAppStorageStats> listStats() {
            LinkedList<MinAppStorageStats> retList = new LinkedList<MinAppStorageStats>();
            try {
                for (String pkg : listPackageNames()) {
                    MinAppStorageStats stat = getStatsForPackage(pkg);
                    if (stat != null) {
                        retList.add(stat);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
            Collections.sort(retList, new Comparator<MinAppStorageStats>() {
                @Override
                public int compare(MinAppStorageStats lhs, MinAppStorageStats rhs) {
                    if (lhs.isLargerThan(rhs)) {
                        return 1;
                    }
                    return rhs.isLargerThan(lhs) ? -1 : 0;
                }
            });
            return retList;
        }
    }

    /**
     * Quick-app entries are built first, then Swan entries, and both go into one list. A quick app
     * with manifest info gets its name and an icon decoded from the manifest's icon file. A Swan
     * app gets its name, and its icon URL string is stored in entry.directory instead of an icon.
     * Packages without info fall back to the package name as label and a null icon.
     */
    public static List<MinAppEntry> collectStorageStats() {
        LinkedList<MinAppEntry> allStats = new LinkedList<MinAppEntry>();
        List<MinAppStorageStats> scannedStats = QuickAppStorageScanner.listStats();
        // Keys of this map are the "package" values read from the manifests, which are matched
        // against the scanner's folder names.
        HashMap<String, AppInfo> quickAppInfoMap = loadQuickAppInfos();
        for (MinAppStorageStats info : scannedStats) {
            MinAppEntry entry = new MinAppEntry();
            entry.packageName = info.packageName;
            entry.storageStats = info;
            AppInfo appInfo = quickAppInfoMap.get(entry.packageName);
            if (appInfo != null) {
                entry.label = appInfo.name;
                // Drawable.createFromPath decodes the file at this path and can yield null if the
                // file cannot be decoded.
                entry.icon = BitmapDrawable.createFromPath(appInfo.iconUri.getPath());
            } else {
                try {
                    entry.icon = null;
                    entry.label = info.packageName;
                } catch (Exception e) {
                }
            }
            allStats.add(entry);
        }
        scannedStats = SwanStorageScanner.listStats();
        HashMap<String, AppInfo> swanInfoMap = loadSwanAppInfos();
        for (MinAppStorageStats info : scannedStats) {
            MinAppEntry entry = new MinAppEntry();
            entry.packageName = info.packageName;
            entry.storageStats = info;
            // If anything in this block throws, the entry is still added with the package name and
            // stats already set.
            try {
                AppInfo appInfo = swanInfoMap.get(entry.packageName);
                if (appInfo != null) {
                    entry.label = appInfo.name;
                    entry.directory = appInfo.iconUri.toString();
                } else {
                    entry.icon = null;
                    entry.label = entry.packageName;
                }
            } catch (Exception e) {
            }
            allStats.add(entry);
        }
        // The two scanners' own sort order does not matter here, because this re-sorts the merged
        // list with the largest total size first. Entries of equal size keep their order.
        Collections.sort(allStats, new Comparator<MinAppEntry>() {
            @Override
            public int compare(MinAppEntry lhs, MinAppEntry rhs) {
                if (lhs.storageStats.isLargerThan(rhs.storageStats)) {
                    return -1;
                } else {
                    return rhs.storageStats.isLargerThan(lhs.storageStats) ? 1 : 0;
                }
            }
        });
        return allStats;
    }

    /**
     * Holds what the two loaders read. For quick apps iconUri is a file URI built from the
     * manifest; for Swan apps it is parsed from the database's icon column.
     */
    public static class AppInfo {
        public String packageName;
        public String name;
        public Uri iconUri;

        public AppInfo(String packageName, String name, Uri iconUri) {
            this.packageName = packageName;
            this.name = name;
            this.iconUri = iconUri;
        }
    }

    /**
     * Reads app_key, app_name and icon_url from every row of the swan_app table, keyed by app_key.
     * collectStorageStats matches that key against names taken from archive file names. If two
     * rows share a key, the later row wins. A missing database file gives an empty map.
     */
    public static HashMap<String, AppInfo> loadSwanAppInfos() {
        String swanDbPath = BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/com.baidu.swan/databases/ai_apps_pms.db";
        if (!new File(swanDbPath).exists()) {
            return new HashMap<String, AppInfo>();
        }
        // The existence check above means this opens the file already there rather than creating a
        // new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(swanDbPath, null);
        Cursor cursor = db.query("swan_app", new String[]{"app_key", "app_name", "icon_url"}, null, null, null, null, null);
        // Two slots per row keep the map under its default 0.75 load factor. For 10 rows the
        // capacity is 20, which HashMap rounds up to 32.
        HashMap<String, AppInfo> map = new HashMap<String, AppInfo>(cursor.getCount() * 2);
        while (cursor.moveToNext()) {
            String pkg = cursor.getString(0);
            String name = cursor.getString(1);
            String iconUri = cursor.getString(2);
            map.put(pkg, new AppInfo(pkg, name, Uri.parse(iconUri)));
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        return map;
    }

    /**
     * Each subfolder of app_resource is expected to hold a manifest.json with "package", "name"
     * and "icon" keys. The icon path is resolved relative to that subfolder. Manifests with
     * malformed JSON or a missing key throw JSONException and are skipped.
     */
    public static HashMap<String, AppInfo> loadQuickAppInfos() {
        File resourceDir = new File(BaseApplication.getContext().getFilesDir().getParent() + "/plugin/data/org.hapjs.mockup/app_resource/");
        HashMap<String, AppInfo> map = new HashMap<String, AppInfo>(16);
        if (resourceDir.exists()) {
            for (File subDir : resourceDir.listFiles()) {
                File manifestFile = new File(subDir, "manifest.json");
                String manifestJson = readFileToString(manifestFile);
                // no manifest in this directory
                if (manifestJson == null) {
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject(manifestJson);
                    String pkg = obj.getString("package");
                    String name = obj.getString("name");
                    Uri iconUri = Uri.fromFile(new File(subDir.getAbsolutePath() + "/" + obj.getString("icon")));
                    map.put(pkg, new AppInfo(pkg, name, iconUri));
                } catch (JSONException e) {
                }
            }
        }
        return map;
    }

    /**
     * Reads the whole file in one call into a buffer sized by available(), then decodes it as
     * UTF-8. It returns null when the file does not exist and empty text if any exception occurs.
     */
    private static String readFileToString(File f) {
        String content = "";
        try {
            if (!f.exists()) {
                return null;
            }
            FileInputStream fis = new FileInputStream(f);
            // For a FileInputStream on a regular file, available() reports the bytes left to read,
            // which here is the file length.
            final int len = fis.available();
            byte[] buffer = new byte[len];
            fis.read(buffer);
            fis.close();
            content = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Holds one package's measured sizes and runtime type. Its -1 sentinel lets callers tell
     * measured zero from unmeasured while sums still work.
     */
    public static class MinAppStorageStats {
        public enum MinAppType {
            None, QuickApp, SWAN;
        }

        public String packageName;
        public MinAppType type;

        // -1 means not measured and counts as 0
        private long dataSize = -1;
        private long cacheSize = -1;
        private long externalSize = -1;

        /**
         * Each part goes through its getter, so -1 adds nothing. Example: data 1000, cache -1 and
         * external 300 give 1300.
         */
        public long getTotalSize() {
            return getDataSize() + getCacheSize() + getExternalSize();
        }

        /**
         * The check is strict, so two equal totals are each not larger than the other. Both
         * comparators rely on this to return 0.
         */
        public boolean isLargerThan(MinAppStorageStats other) {
            return getTotalSize() > other.getTotalSize();
        }

        /**
         * Returns 0 while nothing has been added. The scanners read this value before each add, so
         * the first add starts from 0 rather than -1.
         */
        public long getDataSize() {
            return dataSize == -1 ? 0 : dataSize;
        }

        public long getCacheSize() {
            return cacheSize == -1 ? 0 : cacheSize;
        }

        public long getExternalSize() {
            return externalSize == -1 ? 0 : externalSize;
        }
    }
}
