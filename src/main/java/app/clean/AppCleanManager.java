package app.clean;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.exception.ApiException;
import com.melneza.retrofithttp.request.PostRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import xch.clear.entry.AppMatchEntry;

public class AppCleanManager {

    private static AppCleanManager instance;
    private AppMatchEntry matchEntry; //得到的导入数据
    private List<AppMatchEntry.CategoryListBean.DataBean> importData;

    private AtomicBoolean running = new AtomicBoolean(false);
    private HashMap<String, Long> packageSizes = new HashMap<>();

    private static final byte[] LOCK = new byte[0];
    private static int counter = 0;
    /**
     * 当前是否正在删除
     */
    private static final int STATUS_CLEANING = 1;

    private static final int STATUS_FINISH = 2;

    private static final int STATUS_START = 3;
    /**
     * 是否删除完成
     */
    private int status = STATUS_START;

    private long cleanFileSize = 0;
    private long cleanCacheSize = 0;

    public Set<String> uninstalledPackages = new HashSet<String>();

    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    private final List<CompleteListener> listeners = new ArrayList<>();

    public interface CompleteListener {
        void onFinished(boolean hasData);
    }

    /**
     * Double-checked creation guarded by LOCK. instance is not volatile.
     */
    public static AppCleanManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new AppCleanManager();
                }
            }
        }
        return instance;
    }

    public void setStatus(int status) {
        this.status = status;
        Logger.debug("AppCleanManager", "setStatus  status=" + status);

    }

    public boolean isCleaning() {
        return this.status == STATUS_CLEANING;
    }

    public void setCleanCacheSize(long size) {
        cleanCacheSize = size;
        Logger.debug("AppCleanManager", "setCleanCacheSize cleanCacheSize====" + size);
    }

    public void setCleanFileSize(long size) {
        cleanFileSize = size;
        Logger.debug("AppCleanManager", "setCleanFileSize cleanFileSize====" + size);

    }

    public void setMatchData(List<AppMatchEntry.CategoryListBean.DataBean> matchData) {
        // A copy is kept so that later changes to the caller's list do not change importData.
        importData = MyCloudManager.deepCopy(matchData);
    }

    /**
     * 启动apk匹配
     */
    public void startMatch() {
        // Two guards must both pass: status must not be STATUS_CLEANING and running must be false.
        // The check and the set are separate steps, so two callers racing here can both get
        // through.
        if (!isCleaning()) {
            if (!running.get()) {
                running.set(true);
                setStatus(STATUS_CLEANING);

                // The match task reaches resetRunning() only through the request callbacks. If the
                // call never invokes a callback, status stays STATUS_CLEANING.
                FutureTask<Boolean> matchTask = new FutureTask<Boolean>(new CleanTask(CleanTask.TYPE_MATCH));
                executor.submit(matchTask);

            }
        }
    }

    /**
     * 请求匹配结果
     */
    private void requestMatchResult() {
        JSONArray installedApps = collectInstalledApps(AppContext.get());
        HashMap<String, String> params = new HashMap<>();
        params.put("installed_apk", installedApps.toString());
        RetrofitHttpManager.post("http://server.example/user/tasks/common_reward").params(params)
                .execute(new TongdunInitCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        Logger.debug("AppCleanManager", "getMatchResult onSuccess result=" + response);
                        try {
                            AppMatchEntry parse = AppMatchEntry.parse(response);
                            // matchEntry is replaced even if parse returns null, which makes
                            // hasNoMatchEntry() true and getMatchData() null.
                            matchEntry = parse;
                            if (matchEntry != null && parse.getDatas() != null) {
                                for (AppMatchEntry.CategoryListBean bean : parse.getDatas()) {
                                    // 只处理"匹配数据"分类
                                    if ("matching_data".equals(bean.getKey())) {
                                        setMatchData(bean.getData());
                                        loadPackageSizes(bean.getData());
                                        updateImportCount(bean.getData());
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // This finally block runs even when parsing throws; as on error,
                            // hasData reports whether a match is held.
                            resetRunning();
                            notifyListeners(matchEntry != null);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        Logger.debug("AppCleanManager", "getMatchResult onError e=" + e.getMessage());
                        resetRunning();
                        // On error, hasData reports whether an earlier successful response is
                        // still held, because matchEntry is not cleared here.
                        notifyListeners(matchEntry != null);
                    }
                });
    }

    /**
     * 更新未导入应用个数以及"一键导入"显示信息
     */
    private void updateImportCount(List<AppMatchEntry.CategoryListBean.DataBean> data) {
        if (data != null && data.size() > 0) {

            int noImportCount = 0;
            for (AppMatchEntry.CategoryListBean.DataBean bean : data) {
                String pkg = bean.getApk_package_name();
                if (!TextUtils.isEmpty(pkg)) {
                    Logger.debug("AppCleanManager", pkg + "  " + bean.getName() + "  " + MyCloudManager.getInstance().isCollected(bean.get_id()));
                            // An item counts as not imported only when isCollected returns exactly
                            // "0". Items with an empty package name are never counted.
                            if ("0".equals(MyCloudManager.getInstance().isCollected(bean.get_id()))){
                        noImportCount++;
                    }

                }
            }
            Logger.debug("AppCleanManager", "updateImportAppNum noImportCount=" + noImportCount + "    noUninstallAppCount=" + 0);
            // The level is updated only when data is non-empty, so an empty or null list leaves
            // the previous level in place.
            CleanScore.getInstance().setLevel(noImportCount);
            CleanScore.getInstance().setPenalty(0);
        }
    }

    /**
     * 刷新未导入应用个数以及"一键导入"显示信息
     */
    public void refreshImportCount() {
        if (matchEntry != null && matchEntry.getDatas() != null) {
            for (AppMatchEntry.CategoryListBean bean : matchEntry.getDatas()) {
                if ("matching_data".equals(bean.getKey())) {
                    // The counting logic matches updateImportCount. Keep the two in step so the
                    // level means the same thing after a refresh.
                    if (bean.getData() != null && bean.getData().size() > 0) {

                        int noImportCount = 0;
                        for (AppMatchEntry.CategoryListBean.DataBean item : bean.getData()) {

                            boolean packageValid = !TextUtils.isEmpty(item.getApk_package_name());
                            if (packageValid) {
                                        if ("0".equals(MyCloudManager.getInstance().isCollected(item.get_id()))){
                                            noImportCount++;
                                        }
                            }
                        }
                        int noUninstallAppCount = 0;
                        Logger.debug("AppCleanManager", "updateImportAppNum noImportCount=" + noImportCount + "    noUninstallAppCount=" + noUninstallAppCount);
                        CleanScore.getInstance().setLevel(noImportCount);
                        CleanScore.getInstance().setPenalty(0);
                    }
                    break;
                }
            }
        }
    }

    private void resetRunning() {
        running.set(false);
        setStatus(STATUS_FINISH);
    }

    public void startClean(boolean showDialog) {
        if (!isCleaning()) {
            if (!running.get()) {
                running.set(true);
                setStatus(STATUS_CLEANING);
                Logger.debug("AppCleanManager", "doClear----------------start");
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        FutureTask<Boolean> cleanMemoryTask = new FutureTask<Boolean>(new CleanTask(CleanTask.TYPE_CLEAN_MEMORY));
                        FutureTask<Boolean> cleanCacheTask = new FutureTask<Boolean>(new CleanTask(CleanTask.TYPE_CLEAR_CACHE));
                        executor.submit(cleanMemoryTask);
                        executor.submit(cleanCacheTask);
                        try {
                            Logger.debug("AppCleanManager", "cleanMemoryTask----------------start");
                            // Both tasks are already queued on the five-thread pool, so they run
                            // concurrently. These get() calls only wait for each to finish, memory
                            // task first.
                            cleanMemoryTask.get();
                            Logger.debug("AppCleanManager", "cleanMemoryTask----------------end");

                            Logger.debug("AppCleanManager", "cleanCacheTask----------------start");
                            cleanCacheTask.get();
                            Logger.debug("AppCleanManager", "cleanCacheTask----------------end");

                            // 上报已安装包名并获取匹配结果
                            Logger.debug("AppCleanManager", "matchApkTask----------------start");
                            // Matching is submitted only after both cleaning tasks have returned.
                            // A TYPE_MATCH task only sends the request and returns true, so get()
                            // does not wait for the server reply.
                            FutureTask<Boolean> matchApkTask = new FutureTask<Boolean>(new CleanTask(CleanTask.TYPE_MATCH));
                            executor.submit(matchApkTask);

                            // running is not cleared here. resetRunning() runs from the HTTP
                            // callback, so a later startClean or startMatch is refused until that
                            // reply or error arrives.
                            matchApkTask.get();
                            Logger.debug("AppCleanManager", "matchApkTask----------------end");
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            Logger.debug("AppCleanManager", "doClear----------------end");
                        }
                    }
                };
                TaskRunner.newThread("AppCleanManager", runnable).start();
            }
        }
    }

    /**
     * The task type is fixed at construction. Any type other than the three listed does nothing
     * and still returns true.
     */
    class CleanTask implements Callable<Boolean> {
        static final int TYPE_CLEAN_MEMORY = 1; // 清理内存
        static final int TYPE_CLEAR_CACHE = 2; // 清理缓存

        static final int TYPE_MATCH = 3; //匹配apk

        private int taskType = TYPE_CLEAN_MEMORY;

        public CleanTask(int type) {
            taskType = type;
        }

        @Override
        public Boolean call() throws Exception {

            return runTask();
        }

        public Boolean runTask() {
            if (taskType == TYPE_CLEAN_MEMORY) {
                // Available memory is sampled before the kill so that onFinish can compute the
                // amount freed.
                final long before = ProcessCleaner.getAvailMemory(AppContext.get());
                ProcessCleaner.killBackgroundProcesses(AppContext.get(), new ProcessCleaner.ProcessKillCallback() {

                    @Override
                    public void onStart() {
                        Logger.debug("AppCleanManager", "cleanMemoryAsyn,onStart,MemAvail:" + ProcessCleaner.getAvailMemoryPercent(AppContext.get()));
                    }

                    @Override
                    public void onProcessKilled(String packageName, String packageLabel) {
                        Logger.debug("AppCleanManager", "cleanMemoryAsyn,onCleanPackage:" + packageName + ";" + packageLabel);
                    }

                    @Override
                    public void onFinish() {
                        final long after = ProcessCleaner.getAvailMemory(AppContext.get());
                        long size = after - before;

                        Logger.debug("AppCleanManager", "cleanMemoryAsyn onComplete size=" + size);
                        if (size < 0) {
                            // When the measured gain is negative, a random value in [20, 90) MiB
                            // is reported instead; for example, nextDouble() = 0.5 gives (20 + 35)
                            // * 1024 * 1024 = 57671680 bytes.
                            size = (long) ((20 + 70 * new Random().nextDouble()) * 1024 * 1024);
                            Logger.debug("AppCleanManager", "cleanMemoryAsyn onComplete------- size=" + size);
                        }
                        setCleanCacheSize(size);
                        CleanScore.getInstance().setRatio(ProcessCleaner.getAvailMemoryPercent(AppContext.get()));
                        Logger.debug("AppCleanManager", "cleanMemoryAsyn,onComplete,MemAvail:" + ProcessCleaner.getAvailMemoryPercent(AppContext.get()));
                    }
                });
            } else if (taskType == TYPE_CLEAR_CACHE) {
                CacheCleaner.cleanCacheDirs(AppContext.get(), new CacheCleaner.CleanProgressListener() {
                    @Override
                    public void onPathScanned(String path) {
                        Logger.debug("AppCleanManager", "deleteCacheAsyn,onStartDeleteFile:" + path);
                    }

                    @Override
                    public void onPathCleared(String path, long size) {
                        Logger.debug("AppCleanManager", "deleteCacheAsyn,onEndDeleteFile:" + path + ";size:" + size);
                    }

                    @Override
                    public void onTotalCleared(long size) {
                        Logger.debug("AppCleanManager", "deleteCacheAsyn,onComplete:" + size);
                        // Totals under 10 MiB get an extra 10 to 20 MiB added. The (int) cast
                        // applies before the multiply, so the addition is always a whole number of
                        // MiB; for example, Math.random() = 0.73 gives 10 + 8.03, truncated to 18,
                        // which adds 18874368 bytes.
                        if (size < 10 * 1024 * 1024L) {
                            // Both int factors stay below 2^31 because the largest case is 20 *
                            // 1024 * 1024, so the multiply does not overflow.
                            int addSize = (int) (10 + Math.random() * 11) * 1024 * 1024;
                            size = size + addSize;
                        }
                        setCleanFileSize(size);
                        // The total is set to 0 after the cache pass; the memory task sets the
                        // ratio from the memory percent.
                        CleanScore.getInstance().setTotalSize(0L);
                    }
                });
            }
            else if (taskType == TYPE_MATCH) {
                requestMatchResult();
            }
            return true;
        }
    }

    public void loadPackageSizes(final List<AppMatchEntry.CategoryListBean.DataBean> data) {
        if (data != null) {
            // The list is copied before the background thread reads it, so later changes to the
            // caller's list do not affect this pass.
            final List<AppMatchEntry.CategoryListBean.DataBean> copy = MyCloudManager.deepCopy(data);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Logger.debug("AppCleanManager", "getPackageSizeSync   start-------");
                    if (copy != null) {
                        for (AppMatchEntry.CategoryListBean.DataBean bean : copy) {
                            if (!TextUtils.isEmpty(bean.getApk_package_name())) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("match_apk", bean.getApk_package_name());
                                map.put("match_name", bean.getName());
                                map.put("match_id", bean.get_id());
                                map.put("match_real_id", bean.getReal_id());
                                try {
                                    packageSizes.put(bean.getApk_package_name(), new File(AppContext.get().getPackageManager()
                                            .getApplicationInfo(bean.getApk_package_name(), 0).sourceDir).length());
                                } catch (Exception e) {
                                    Logger.debug("AppCleanManager", "no size for " + bean.getApk_package_name());
                                }
                            }
                        }
                        Logger.debug("AppCleanManager", "getPackageSizeSync   end-------");
                    }
                }
            };

            TaskRunner.newThread("AppCleanManager", runnable).start();
        }
    }

    /**
     * 采集安装的应用
     */
    public synchronized JSONArray collectInstalledApps(Context context) {
        try {
            long st = System.currentTimeMillis();
            Logger.debug("AppCleanManager", "start---------------------");
            ArrayMap<String, PackageInfo> installedPackages = new ArrayMap<>();
            ArrayMap<String, PackageInfo> pluginPackages = new ArrayMap<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                installedPackages.put(info.packageName, info);
            }
            for (String name : PluginStorage.listPluginNames()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                pluginPackages.put(name, info);
            }
            JSONArray apkArray = new JSONArray();
            if (installedPackages != null && installedPackages.size() > 0) {
                int size = installedPackages.size();
                for (int i = 0; i < size; i++) {
                    PackageInfo pkg = installedPackages.valueAt(i);
                    String packageName = pkg.packageName;
                    JSONObject apkObject = new JSONObject();
                    int type = 1;
                    //去掉重复上报的应用
                    if (pluginPackages.containsKey(packageName)) {
                        Logger.debug("AppCleanManager", "containsKey package=" + packageName);
                        type = 3;
                    }
                    // If the label lookup fails, the entry is still sent with an empty apk_name.
                    String appName = "";
                    try {
                        appName += context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(context.getPackageManager());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        apkObject.put("apk_package_name", packageName);
                        apkObject.put("type", type);
                        apkObject.put("apk_name", appName);
                    } catch (Exception e) {
                        Logger.debug("AppCleanManager", "error=" + e.getMessage());
                    } finally {
                        if (type == 3) {
                            pluginPackages.remove(packageName);
                        }
                    }
                    apkArray.put(apkObject);
                    Logger.debug("AppCleanManager", "add system package=" + apkObject.toString());
                }
            }

            int size = pluginPackages.size();
            for (int i = 0; i < size; i++) {
                PackageInfo pkg = pluginPackages.valueAt(i);
                String packageName = pkg.packageName;
                JSONObject apkObject = new JSONObject();
                String appName = "";
                try {
                    appName += context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).loadLabel(context.getPackageManager());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    apkObject.put("apk_package_name", packageName);
                    apkObject.put("type", 2);
                    apkObject.put("apk_name", appName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                apkArray.put(apkObject);
                Logger.debug("AppCleanManager", "add pulgin package=" + apkObject.toString());
            }
            HashMap<String, Object> data_map = new HashMap<>();
            data_map.put("all_installed_apk", apkArray.toString());
            Logger.debug("AppCleanManager", "total size=" + apkArray.length() + "   content=" + apkArray.toString());
            Logger.debug("AppCleanManager", "end---------------------size=" + apkArray.length() + "   use time=" + (System.currentTimeMillis() - st));
            return apkArray;
        } catch (Exception e) {
        }
        return new JSONArray();
    }

    public void addListener(CompleteListener listener) {
        if (null != listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CompleteListener listener) {
        if (null != listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyListeners(boolean hasData) {
        synchronized (listeners) {
            // Listeners are called while the list lock is held, so a listener that adds or removes
            // itself from inside onFinished throws ConcurrentModificationException.
            for (CompleteListener listener : listeners) {
                if (listener != null) {
                    listener.onFinished(hasData);
                }
            }
        }
    }

    public List<AppMatchEntry.CategoryListBean> getMatchCategories() {
        return matchEntry == null ? null : matchEntry.getDatas();
    }

    public List<AppMatchEntry.CategoryListBean.DataBean> getMatchData() {
        if (matchEntry != null && matchEntry.getDatas() != null && matchEntry.getDatas().size() > 0) {
            // This returns the first category's items, whatever its key, unlike
            // requestMatchResult, which selects by "matching_data".
            return matchEntry.getDatas().get(0).getData();
        }
        return null;
    }

    public long getCachedSize(String apk) {
        // A package with no recorded size reads as 0.
        return packageSizes != null && packageSizes.containsKey(apk) ? packageSizes.get(apk) : 0;
    }

    /**
     * datas must be non-null; packages with no recorded size add 0.
     */
    public long sumCachedSizes(List<AppMatchEntry.CategoryListBean.DataBean> datas) {
        long result = 0;
        for (AppMatchEntry.CategoryListBean.DataBean bean : datas) {
            if (packageSizes != null && packageSizes.containsKey(bean.getApk_package_name())) {
                result = result + packageSizes.get(bean.getApk_package_name());
            }
        }
        return result;
    }

    /**
     * 标记需要导入"全部"应用
     */
    public boolean markImportAll(List<AppMatchEntry.CategoryListBean.DataBean> matchItems) {

        boolean hasValidImport = false;//是否有可导入的应用

        if (matchItems == null) return false;
        for (AppMatchEntry.CategoryListBean.DataBean bean : matchItems) {
            boolean packageValid = !TextUtils.isEmpty(bean.getApk_package_name());
            if (packageValid) {
                if ("0".equals(MyCloudManager.getInstance().isCollected(bean.get_id()))){
                    hasValidImport = true;
                    break;
                }
            }
        }
        // The marker is written into the first item's id, which overwrites that item's real id.
        // importApps skips only "import_all", so a list marked "import_none" still sends that
        // first item with the id "import_none".
        if (matchItems != null && matchItems.size() > 0) {
            if (hasValidImport) {
                //有未导入的应用，设置“一键收藏全部导入”标志
                matchItems.get(0).set_id("import_all");
            } else {
                matchItems.get(0).set_id("import_none");
            }
        }
        return hasValidImport;
    }

    /**
     * 导入应用
     */
    public void importApps(List<AppMatchEntry.CategoryListBean.DataBean> matchItems,String from,boolean uninstall) {
        try {
            if (matchItems != null && matchItems.size() > 0) {
                JSONArray array = new JSONArray();
                for (AppMatchEntry.CategoryListBean.DataBean bean : matchItems) {
                    Logger.debug("importDebug",bean.get_id());
                    // This skips the marker set by markImportAll so it is not sent as an app id.
                    if ("import_all".equals(bean.get_id())) {
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("app_id", bean.get_id());
                    jsonObject.put("category", from);
                    array.put(jsonObject);
                    // One uninstall dialog is started per item that has a package name, before the
                    // upload is sent. NEW_TASK is required because the activity is started from
                    // the application context.
                    if (uninstall && !TextUtils.isEmpty(bean.getApk_package_name())) {
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                        uninstallIntent.setData(Uri.parse("package:" + bean.getApk_package_name()));
                        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContext.get().startActivity(uninstallIntent);
                    }
                }
                // The uninstall flag is passed on as from_import, which selects the import wording
                // rather than the favourite wording in the toasts.
                uploadApps(array,uninstall);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadApps(JSONArray appArray, final boolean from_import) {
        uploadAppsFrom(appArray, from_import,"app_out");
    }

    public void uploadAppsFrom(final JSONArray appArray, final boolean from_import, final String uploadFrom) {
        if (null != appArray) {
            try {
                PostRequest post = RetrofitHttpManager.post("http://server.example/user/tasks/common_reward")
                        .params("app_info", appArray.toString());
                post.execute(new TongdunInitCallback<String>() {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        Logger.debug("collectApp OnFailed", e.getMessage());
                        if (from_import) {
                            ToastUtil.showToast(AppContext.get(), "导入失败，code=" + e.getMessage(), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtil.showToast(AppContext.get(), "收藏失败，code=" + e.getMessage(), Toast.LENGTH_SHORT);
                        }

                    }

                    @Override
                    public void onSuccess(String s) {
                        super.onSuccess(s);
                        Logger.debug("collectApp OnSucceed", s);
                        if (from_import) {
                            ToastUtil.showToast(AppContext.get(), "导入成功，可在「我的」页面查看", Toast.LENGTH_SHORT);
                            // The flag is only ever cleared here, on the first successful import.
                            if (PrefsStore.getBoolean("file_user_data", "is_first_import_success", true)) {
                                PrefsStore.putBoolean("file_user_data", "is_first_import_success", false);
                            }
                        } else {
                            ToastUtil.showToast(AppContext.get(), "收藏成功，可在「我的」页面查看", Toast.LENGTH_SHORT);
                        }
                        // The config is refreshed before stats are reported so isCollected
                        // reflects the new imports.
                        MyCloudManager.getInstance().fetchConfig();
                        reportAppStats(appArray, from_import, uploadFrom);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    private void reportAppStats(final JSONArray appArray, final boolean from_import, final String from) {
        TaskRunner.newThread("AppCleanManager", new Runnable() {
            @Override
            public void run() {
                try {
                    // The entries are read with opt* calls, so missing fields come back as empty
                    // strings rather than throwing.
                    int length = appArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject appInfo = appArray.optJSONObject(i);
                        String app_id = appInfo.optString("app_id");
                        String category = appInfo.optString("category");
                        HashMap<String, String> statsMap = new HashMap<>();
                        statsMap.put("app_id", app_id);
                        statsMap.put("type", category);
                        statsMap.put("isImport", from_import + "");
                        statsMap.put("from", from);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void uninstallApp(String apk) {
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        uninstallIntent.setData(Uri.parse("package:" + apk));
        // The package is recorded as soon as the dialog is started, whether or not the user
        // confirms the uninstall.
        uninstalledPackages.add(apk);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.get().startActivity(uninstallIntent);
    }

    public boolean hasNoMatchEntry() {
        return matchEntry == null;
    }
}
