/*
 * Scans three kinds of cleanable data through CacheCleaner, shows them as selectable groups and
 * deletes the chosen ones. onCreate binds the views, builds three fixed CleanCategory groups and
 * starts three scans. Each scan callback bumps loadCount and messages the main-thread handler, and
 * only the third message stops the spinner, animates the result views in and fills the groups
 * through refreshItems. Selection changes from the adapter go through onAction and
 * updateSelection, which recompute the group sizes and totalSize. Tapping clean-all starts one
 * delete for each selected kind and counts them in pendingTasks; finishTask then polls every two
 * seconds until finishedCount matches, and opens CleanFinishActivity with totalSize.
 */
package xch.clear;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.box.base.AppBoxBaseActivity;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.clean.CacheCleaner;
import app.clean.CleanCategory;
import app.clean.CleanGroupAdapter;
import app.clean.Logger;
import app.clean.ImmersionBar;

/**
 * 垃圾清理主页面
 */
public class CleanActivity extends AppBoxBaseActivity implements View.OnClickListener {

    /**
     * Each type constant is stored as a group's description and is also the action string the
     * adapter reports, so the switches in onAction, refreshItems and updateSelection all key on
     * these three values.
     */
    public static final String type_app = "type_app";
    public static final String type_apk = "type_apk";
    public static final String type_photo = "type_photo";
    /**
     * Page title read from the "type" intent extra; it is only shown as text and never compared
     * with the type constants.
     */
    private String type;

    // 扫描view布局
    private RelativeLayout layFind;
    private RelativeLayout layMemory;
    private RecyclerView recyclerView;

    // 进度条
    private ImageView circleOutside;

    // 清理显示的内存和清理全部布局
    private TextView totalMemory;
    private TextView unitView;
    private TextView cleanAllView;
    private RelativeLayout layCleanAll;

    private CleanGroupAdapter adapter;

    // adapter数据源
    private List<CleanCategory> items;
    private List<CacheCleaner.AppCacheItem> apps;
    private List<CacheCleaner.ApkInfo> apks;

    /**
     * Counts finished scans, and its new value is sent as the message what, so the scan that
     * finishes last sends 3 whatever the order.
     */
    private int loadCount = 0;
    /**
     * Bound to the main looper so the scan callbacks can hand their results to the UI thread as
     * messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 三项扫描全部完成
            if (msg.what != 3) {
                return;
            }

            stopRotateAnimation();
            playExitAnimation();

            refreshItems();
        }
    };

    /**
     * Selections are kept as package names and file names; refreshItems fills both with
     * every scanned entry, so everything starts selected.
     */
    private List<String> selectedApps = new ArrayList<>();
    /**
     * Apk selections hold file names, not package names; the LinkedHashSet ignores a name that is
     * added twice.
     */
    private Set<String> selectedApks = new LinkedHashSet<>();
    /**
     * The photo cache has no per-item selection, only this flag; the type_photo action toggles it,
     * and it decides whether photoSize counts toward totalSize.
     */
    private boolean photoSelected = true;

    /**
     * Re-posts itself every two seconds until each started delete callback has incremented
     * finishedCount, then clears cleaning, opens the finish page with totalSize and closes this
     * page so that back does not return to it.
     */
    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {

            if (finishedCount == pendingTasks) {
                cleaning = false;
                CleanFinishActivity.startActivity(
                        CleanActivity.this, "垃圾清理", totalSize);
                finish();

            } else {
                handler.postDelayed(finishTask, 2 * 1000);
            }
        }
    };

    /**
     * Incremented by each delete callback; finishTask compares it with pendingTasks.
     */
    private int finishedCount = 0;
    private long photoSize = 0;
    /**
     * Set when a clean starts so that further clean-all taps are ignored.
     */
    private boolean cleaning = false;
    /**
     * Number of delete operations started by the current clean, from zero to three.
     */
    private int pendingTasks = 0;
    /**
     * Sum of the counted sizes; refreshItems and updateSelection recompute it, and it is passed to
     * CleanFinishActivity.
     */
    private long totalSize = 0;
    private long currentSize = 0;
    /**
     * Created on each clean and cancelled in onDestroy.
     */
    private CountDownTimer timer;

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clean_activity);
        type = getIntent().getStringExtra("type");

        items = new ArrayList<>();

        // bindViews must run before buildItems, because buildItems sets the adapter on
        // recyclerView; it also starts the spinner.
        bindViews();
        buildItems();

        // The three scans start together, and their callbacks may arrive in any order because the
        // handler waits for all of them.
        loadAppList();
        loadApkList();
        loadPhotoSize();
    }

    /**
     * 分析图片缓存
     */
    private void loadPhotoSize() {

        CacheCleaner.scanSysImageCache(this, new CacheCleaner.SysCacheScanCallback() {

            @Override
            public void onScanned(long totalSize) {
                // photoSize is stored before the message is sent, because refreshItems reads it
                // when that message is handled.
                photoSize = totalSize;

                loadCount++;
                handler.sendEmptyMessage(loadCount);
            }
        });
    }

    /**
     * 分析垃圾apk
     */
    private void loadApkList() {

        CacheCleaner.scanApkFiles(this, new CacheCleaner.ApkScanCallback() {

            @Override
            public void onFinished(List<CacheCleaner.ApkInfo> files, long totalSize) {
                // refreshItems and updateSelection iterate apks, which is why they run only after
                // the handler's three-scan gate.
                apks = files;

                loadCount++;
                handler.sendEmptyMessage(loadCount);
            }
        });
    }

    /**
     * 分析应用中缓存
     */
    private void loadAppList() {

        CacheCleaner.scanAppCaches(this, new CacheCleaner.AppCacheScanCallback() {

            @Override
            public void onFinished(List<CacheCleaner.AppCacheItem> items, long totalSize) {
                // Same as for apks: apps is read by later steps only after all three scans have
                // reported.
                apps = items;

                loadCount++;
                handler.sendEmptyMessage(loadCount);
            }
        });
    }

    /**
     * 构造adapter数据源
     */
    private void buildItems() {
        // The photo group starts unchecked, while the app and apk groups start checked; none of
        // the groups are selectable and all start expanded.
        CleanCategory item = new CleanCategory();
        item.setChecked(false);
        item.setExpanded(true);
        item.setSelectable(false);
        item.setName("图片缓存");
        // The description holds the type key used by the switches, while the name holds the
        // visible label.
        item.setDescription(type_photo);
        items.add(item);

        item = new CleanCategory();
        item.setChecked(true);
        item.setExpanded(true);
        item.setSelectable(false);
        item.setDescription(type_app);
        item.setName("应用垃圾文件");
        items.add(item);

        item = new CleanCategory();
        item.setChecked(true);
        item.setExpanded(true);
        item.setSelectable(false);
        item.setDescription(type_apk);
        item.setName("无用安装包");
        items.add(item);

        // The listener gets either the sentinel "all" or "none", or a single item key, in
        // packageName, with action naming the group; every branch ends in updateSelection.
        adapter = new CleanGroupAdapter(this, items, new CleanGroupAdapter.CleanGroupClickListener() {

            @Override
            public void onAction(String packageName, long size, String action) {

                switch (action) {
                    case type_photo:
                        // Each type_photo action flips the flag, so two taps restore the previous
                        // state.
                        photoSelected = !photoSelected;
                        break;
                    case type_app:
                        if ("all".equals(packageName)) {
                            // "all" clears the list first so it holds each scanned package once,
                            // and it marks every item selected for the adapter.
                            selectedApps.clear();

                            for (CacheCleaner.AppCacheItem item : apps) {
                                selectedApps.add(item.packageName);
                                item.selected = true;
                            }
                        } else if ("none".equals(packageName)) {
                            for (CacheCleaner.AppCacheItem item : apps) {
                                item.selected = false;
                            }

                            selectedApps.clear();
                        } else {
                            // Any other value toggles membership: a name that is present is
                            // removed, and an absent one is added.
                            if (selectedApps.contains(packageName)) {
                                selectedApps.remove(packageName);
                            } else {
                                selectedApps.add(packageName);
                            }
                        }
                        break;
                    case type_apk:
                        if ("all".equals(packageName)) {
                            selectedApks.clear();

                            for (CacheCleaner.ApkInfo item : apks) {
                                selectedApks.add(item.file.getName());
                                // For apks, the per-item flag set along with the selection is
                                // hasApplicationInfo, and "none" clears it on every apk.
                                item.hasApplicationInfo = true;
                            }
                        } else if ("none".equals(packageName)) {
                            for (CacheCleaner.ApkInfo item : apks) {
                                item.hasApplicationInfo = false;
                            }

                            selectedApks.clear();
                        } else {
                            // Here packageName carries an apk file name, matched against the names
                            // stored in selectedApks.
                            if (selectedApks.contains(packageName)) {
                                selectedApks.remove(packageName);
                            } else {
                                selectedApks.add(packageName);
                            }
                        }
                        break;
                }

                // Recomputes the sizes and totalSize after every action, so the clean-all total
                // follows the selection.
                updateSelection();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 刷新数据源
     */
    private void refreshItems() {
        // category, size
        long apkSize = 0;
        // Group sizes here are the full scanned totals; updateSelection later replaces the app and
        // apk sizes with selected-only sums.
        for (CacheCleaner.ApkInfo item : apks) {
            apkSize += item.size;

            selectedApks.add(item.file.getName());
        }
        long appSize = 0;
        for (CacheCleaner.AppCacheItem item : apps) {
            appSize += item.size;

            selectedApps.add(item.packageName);
        }

        for (CleanCategory item : items) {
            switch (item.getDescription()) {
                case type_photo:
                    // The photo group is expanded only when there is photo cache and photoSelected
                    // is true; it always stays unchecked and unselectable.
                    if (photoSize > 0) {
                        item.setExpanded(photoSelected);
                    } else {
                        item.setExpanded(false);
                    }
                    item.setChecked(false);
                    item.setSelectable(false);
                    item.setTotalSize(photoSize);
                    break;
                case type_app:
                    // A group with no scanned entries is collapsed and unchecked; otherwise app
                    // caches are attached with setChildren, and apks below with setGroups.
                    if (apps != null && apps.size() > 0) {
                        item.setChildren(apps);

                        item.setExpanded(true);
                        item.setChecked(true);
                    } else {
                        item.setExpanded(false);
                        item.setChecked(false);
                    }
                    item.setTotalSize(appSize);
                    break;
                case type_apk:
                    if (apks != null && apks.size() > 0) {
                        item.setGroups(apks);

                        item.setExpanded(true);
                        item.setChecked(true);
                    } else {
                        item.setExpanded(false);
                        item.setChecked(false);
                    }

                    item.setTotalSize(apkSize);
                    break;
            }
        }

        adapter.setItems(items);

        // Example: apks 2000, apps 3000 and photo 1000 with photoSelected true give 6000; with
        // photoSelected false they give 5000.
        totalSize = apkSize + appSize + (photoSelected ? photoSize : 0);
    }

    private void updateSelection() {
        long apkSize = 0;
        // Example: apks a.apk (400) and b.apk (600) with only "b.apk" in selectedApks give an
        // apkSize of 600.
        for (CacheCleaner.ApkInfo apk : apks) {
            // Nested match: each selected name adds the size of every apk with that name.
            for (String apkName : selectedApks) {
                if (Objects.equals(apkName, apk.file.getName())) {
                    apkSize += apk.size;
                }
            }
        }

        long appSize = 0;
        for (CacheCleaner.AppCacheItem app : apps) {
            // App caches are matched by package name in the same way.
            for (String packageName : selectedApps) {
                if (Objects.equals(packageName, app.packageName)) {
                    appSize += app.size;
                }
            }
        }

        for (CleanCategory item : items) {
            switch (item.getDescription()) {
                case type_photo:
                    if (photoSize > 0) {
                        item.setExpanded(photoSelected);
                    } else {
                        item.setExpanded(false);
                    }

                    item.setChecked(false);
                    item.setSelectable(false);
                    item.setTotalSize(photoSize);
                    break;
                case type_app:
                    // The app group shows the selected sum, not the scanned total that
                    // refreshItems set, and it is expanded only while at least one package is
                    // selected.
                    item.setTotalSize(appSize);

                    if (selectedApps.size() == 0) {
                        item.setExpanded(false);
                    } else {
                        item.setExpanded(true);
                    }

                    // A scan that found no apps keeps the group collapsed even when names remain
                    // selected.
                    if (apps.size() == 0) {
                        item.setExpanded(false);
                    }
                    break;
                case type_apk:
                    item.setTotalSize(apkSize);

                    if (selectedApks.size() == 0) {
                        item.setExpanded(false);
                    } else {
                        item.setExpanded(true);
                    }

                    if (apks.size() == 0) {
                        item.setExpanded(false);
                    }
                    break;
            }
        }

        adapter.setItems(items);

        totalSize = apkSize + appSize + (photoSelected ? photoSize : 0);
    }

    private void bindViews() {
        // Looks up the views and gives the list a vertical layout manager; recyclerView has to be
        // set here before buildItems uses it.
        layFind = findViewById(R.id.lay_find);
        layMemory = findViewById(R.id.lay_memory);
        recyclerView = findViewById(R.id.recyvlerview);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        circleOutside = findViewById(R.id.circle_outside);
        totalMemory = findViewById(R.id.total_memory);
        unitView = findViewById(R.id.tv_unit);
        cleanAllView = findViewById(R.id.tv_clean_all);
        TextView titleView = findViewById(R.id.title);
        titleView.setText(type);

        findViewById(R.id.back).setOnClickListener(this);
        // The spinner starts here, after circleOutside is assigned, and runs until the handler
        // receives the third scan message.
        startRotateAnimation();

        layCleanAll = findViewById(R.id.lay_clean_all);
        // Hidden so clean-all cannot be tapped before scan results exist; playExitAnimation shows
        // it.
        layCleanAll.setVisibility(View.GONE);
        layCleanAll.setOnClickListener(this);
    }

    /**
     * 开启旋转动画
     */
    private void startRotateAnimation() {
        // Rotates from 360 to 0 degrees around the view's centre, so it turns counter-clockwise,
        // one turn per 500 ms.
        RotateAnimation animation = new RotateAnimation(
                360F,
                0F,
                Animation.RELATIVE_TO_SELF,
                0.5F,
                Animation.RELATIVE_TO_SELF,
                0.5F);

        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        // The animation runs until it is cancelled, and stopRotateAnimation cancels it.
        animation.setRepeatCount(Animation.INFINITE);
        animation.start();

        circleOutside.setAnimation(animation);
    }

    /**
     * 结束旋转动画
     */
    private void stopRotateAnimation() {
        // Reads back the animation attached in startRotateAnimation; the null check covers a view
        // with no animation attached.
        Animation animation = circleOutside.getAnimation();

        if (animation != null) {
            animation.cancel();
        }
    }

    /**
     * 隐藏扫描布局，展示扫描结果
     */
    private void playExitAnimation() {
        // 透明动画
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        // Fades the scanning layout out over 500 ms; onAnimationEnd then sets it GONE, because a
        // view animation alone does not keep it hidden after it ends.
        animation.setDuration(500);

        layFind.setAnimation(animation);
        animation.start();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layFind.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // 平移动画
        TranslateAnimation slideInAnimation = new TranslateAnimation(
                0,
                0,
                10000,
                0);
        // Starts 10000 pixels below the final position and moves up into place, slowing down, over
        // 500 ms.
        slideInAnimation.setDuration(500);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.start();

        recyclerView.setAnimation(slideInAnimation);
        recyclerView.setVisibility(View.VISIBLE);

        // The same animation instance is attached to the list and to the memory layout, so both
        // slide in together.
        layMemory.setAnimation(slideInAnimation);
        layMemory.setVisibility(View.VISIBLE);

        layCleanAll.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.lay_clean_all:
                if (cleaning) {
                    return;
                }

                // Returns without cleaning when the scans found nothing, or when no apk or app is
                // selected and photoSelected is false.
                if ((apks.size() == 0 && apps.size() == 0 && photoSize == 0)
                        || (
                        ((selectedApks == null || selectedApks.size() == 0)
                                && (selectedApps == null || selectedApps.size() == 0)
                                && !photoSelected))
                ) {
                    return;
                }

                cleaning = true;

                // A delete starts only for a kind that has a selection, and pendingTasks is raised
                // for each one so that finishTask waits for that many callbacks.
                if (selectedApps != null && selectedApps.size() > 0) {
                    pendingTasks++;
                    CacheCleaner.deleteAppCaches(this, selectedApps, new CacheCleaner.AppCacheDeleteCallback() {

                        @Override
                        public void onFinished(List<String> caches, long totalSize) {
                            finishedCount++;
                        }
                    });
                }

                if (selectedApks != null && selectedApks.size() > 0) {
                    pendingTasks++;

                    // Builds the ApkInfo list to delete by matching each scanned apk's file name
                    // against selectedApks.
                    List<CacheCleaner.ApkInfo> selectedApkInfos = new ArrayList<>();
                    for (CacheCleaner.ApkInfo apk : apks) {
                        for (String apkName : selectedApks) {
                            if (apk.file.getName().equals(apkName)) {
                                selectedApkInfos.add(apk);
                            }
                        }
                    }
                    CacheCleaner.deleteApkFiles(this, selectedApkInfos, new CacheCleaner.ApkDeleteCallback() {

                        @Override
                        public void onFinished(List<CacheCleaner.ApkInfo> apkInfos, long totalSize) {
                            finishedCount++;
                        }
                    });
                }

                if (photoSelected) {
                    pendingTasks++;
                    CacheCleaner.deleteSysImageCache(this, new CacheCleaner.SysCacheDeleteCallback() {

                        @Override
                        public void onCleared(long totalSize) {
                            finishedCount++;
                        }
                    });
                }

                // 轮询清理任务是否全部完成
                handler.postDelayed(finishTask, 2 * 1000);

                // step is a twentieth of totalSize, with 1000 as the minimum; for example,
                // totalSize 100000 gives 5000, and totalSize 8000 gives 1000 because 400 is below
                // the minimum.
                final long step = totalSize / 20 >= 1000 ? totalSize / 20 : 1000;
                currentSize = totalSize;
                // Ticks every 100 ms for two seconds; each tick sets currentSize to totalSize
                // minus step, but not below 0, and logs it, and onFinish does nothing.
                timer = new CountDownTimer(2 * 1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        currentSize = totalSize - step >= 0 ? totalSize - step : 0;
                        Logger.log("ztr123123", currentSize + "  " + step);
                    }

                    @Override
                    public void onFinish() {

                    }
                };
                timer.start();

                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes pending messages and any queued finishTask, so the finish page is not opened
        // after this activity is destroyed; the timer is cancelled too.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
    }

    public static void startActivity(Context context, String type) {
        // NEW_TASK lets a caller without an Activity context start this page; the type extra
        // becomes the page title.
        Intent intent = new Intent(context, CleanActivity.class);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
