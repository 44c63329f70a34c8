/*
 * Main activity that hosts the bottom-tab ViewPager and also runs startup work: permission
 * requests, SDK and ad setup, and a delayed preload. onCreate registers with the event bus,
 * listeners and receivers, but the pager and navigation views are built only on the first window
 * focus, so view fields stay null until then. Tab taps, NavigationEvent messages and onNewIntent
 * all go through the same tab-selection path, and handleViewPagerBottom then decides whether the
 * pager reaches under the bottom bar. Static fields currentPage, isVideoHeightBig and startTime
 * are shared across instances. Two receivers store the battery state into BatteryInfo and
 * highlight the H5 tab at even hours.
 */
package com.lannevel.box.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melneza.baseutils.GlobalConfig;
import com.melneza.retrofithttp.CookieUtils;
import com.lannevel.box.BaseApplication;
import com.lannevel.box.base.AppBoxBaseActivity;
import com.lannevel.box.fragment.BaseFragment;
import com.lannevel.box.home.video.videolist.VideoContainerFragment;
import com.lannevel.box.home.views.BottomNavigationView;
import com.video.xch.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import app.clean.AdConfig;
import app.clean.AdRewardManager;
import app.clean.AppInitHelper;
import app.clean.AppSdkManager;
import app.clean.BatteryInfo;
import app.clean.EventBus;
import app.clean.EventSubscribe;
import app.clean.Logger;
import app.clean.NavigationEvent;
import app.clean.PermissionGrantedCode;
import app.clean.PermissionDialogHelper;
import app.clean.PermissionHelper;
import app.clean.PermissionNeverAskAgainCode;
import app.clean.PermissionDeniedCode;
import app.clean.PermissionRequester;
import app.clean.PreloadManager;
import app.clean.RedPackListener;
import app.clean.RewardReporter;
import app.clean.StartupTracker;
import app.clean.StringUtils;
import app.clean.TabConfig;
import app.clean.TabFragmentHelper;
import app.clean.TinyRedPackManager;
import app.clean.UserAccountManager;
import app.clean.VideoFeatureConfig;

/**
 * 主界面，除了默认首页和底部导航以外，还处理了权限请求、应用配置的初始化
 */
public class HomeActivity extends AppBoxBaseActivity implements BottomNavigationView.OnItemClickListener, RedPackListener, TinyRedPackManager.Callback {
    /**
     * Static, so the last selected page outlives a recreated activity in the same process;
     * PageChangeListener writes it and initViews restores it.
     */
    private static int currentPage = 0;

    private HomePagerAdapter pagerAdapter;
    /**
     * Every instantiateItem call appends here, with no check for a fragment already in the list.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Set by the adapter when it creates the tab whose class name contains VideoContainerFragment.
     * Back presses and the full-screen check in handleViewPagerBottom read it.
     */
    private VideoContainerFragment videoFragment;

    public ViewPager viewPager;

    public BottomNavigationView bottomNavigationView;

    private LinearLayout bottomContainer;

    private ImageView bottomGradientBg;

    /**
     * Links the PermissionRequester call, onRequestPermissionsResult and the three annotated
     * result handlers.
     */
    public static final int BASIC_PERMISSION_REQUEST_CODE = 110;

    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Time of the last back press that showed the exit toast; a second press within 1500 ms
     * leaves.
     */
    long lastBackPressTime = 0;

    /**
     * Starts at -1, so the first event with code 0 or 1 always triggers a layout update.
     */
    private int lastEventCode = -1;

    public static long startTime = 0l;

    private TimeTickReceiver timeTickReceiver;

    /**
     * Read when choosing the bottom bar background and the pager margin for tab 0; no code in this
     * class sets it.
     */
    public static boolean isVideoHeightBig = false;

    private List<TabConfig.TabItem> tabList;

    /**
     * Even-hour marks compared with the HH:mm time in TimeTickReceiver; at such a minute the H5
     * tab is highlighted.
     */
    private String[] timeSlots = new String[]{"00:00", "02:00", "04:00", "06:00", "08:00", "10:00", "12:00", "14:00", "16:00", "18:00", "20:00", "22:00", "24:00"};
    private boolean firstFocus = true;

    /**
     * Read once when the activity is constructed, so later config changes take effect only in a
     * new instance.
     */
    private boolean timeSlotReminder = AdConfig.isTimeSlotReminderEnabled();

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        String fromStr = intent.getStringExtra("from");
        Logger.d("AppBoxHomeActivity--", StringUtils.matchesKey("jump_home_from_x5", fromStr) + "");

        // Only a "from" extra matching this key switches to the video tab. Before the first focus
        // both views are null, so nothing happens.
        if (StringUtils.matchesKey("jump_home_from_x5", fromStr)) {
            if (bottomNavigationView != null && viewPager != null) {
                int videoTabIndex = bottomNavigationView.getTabIndex("key_video_page");
                viewPager.setCurrentItem(videoTabIndex, true);
                bottomNavigationView.setSelectedIndex(videoTabIndex);

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_home);
        // Permissions are requested here, before any tab view exists; views are created later in
        // updateLayoutAfterFocus.
        initData();
        AppInitHelper.init();
        registerBatteryReceiver();
    }

    private void initData() {
        EventBus.getDefault().register(this);
        requestPermissions();
        tabList = new ArrayList<>();
        tabList.addAll(TabConfig.getTabs());

        TinyRedPackManager.getInstance().setCallback(this);

        AppSdkManager.getInstance().init(this);
        AdRewardManager.register(this);
        registerTimeTickReceiver();
        // Preloading waits 5000 ms; the Handler is created on the main thread, so the Runnable
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PreloadManager.getInstance().preload(HomeActivity.this,GlobalConfig.getInstance().getPreloadConfig());
            }
        }, 5000);
    }

    private void registerTimeTickReceiver() {
        IntentFilter timeFilter = new IntentFilter();
        // The system sends ACTION_TIME_TICK once a minute, and only to receivers registered at
        // runtime like this one.
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeTickReceiver = new TimeTickReceiver();
        registerReceiver(timeTickReceiver, timeFilter);
    }

    /**
     * Called only from updateLayoutAfterFocus on the first window focus. The page listener is
     * attached before the adapter, and the saved currentPage is restored last.
     */
    private void initViews() {
        bottomGradientBg = findViewById(R.id.bottom_gradient_bg);
        viewPager = findViewById(R.id.view_pager);

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());

        // Keeps up to five pages on each side alive, so switching tabs does not destroy their
        // fragments.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        bottomContainer = findViewById(R.id.bottom_container);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemClickListener(this);

        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Jumps to the "key_my_page" tab and marks it in the bar; it needs initViews to have run.
     */
    public void setCurrentItem() {
        viewPager.setCurrentItem(bottomNavigationView.getTabIndex("key_my_page"));
        bottomNavigationView.setSelectedIndex(bottomNavigationView.getTabIndex("key_my_page"));
    }

    @Override
    public void onClick(int index, BottomNavigationView.ItemInfo item) {
        selectTab(index, item);
    }

    /**
     * Handles a tap. On tab 0 the bar is transparent when the video is tall and the video tab is
     * selected, uses video_bg when only the video tab is selected, and uses bottom_view_bg
     * otherwise. Other tabs always use bottom_view_bg. The pager then moves to item.index without
     * animation.
     */
    private void selectTab(int index, BottomNavigationView.ItemInfo item) {
        if (bottomContainer != null) {

            if (index == 0) {
                if (HomeActivity.isVideoHeightBig && bottomNavigationView.isVideoTabSelected()) {
                    bottomContainer.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    if (bottomNavigationView.isVideoTabSelected()) {
                        bottomContainer.setBackgroundColor(getResources().getColor(R.color.video_bg));
                    } else {
                        bottomContainer.setBackgroundColor(getResources().getColor(R.color.bottom_view_bg));
                    }
                }
            } else {
                bottomContainer.setBackgroundColor(getResources().getColor(R.color.bottom_view_bg));
            }

        }
        // Clears the highlight that TimeTickReceiver sets on the H5 tab once the user opens it.
        if ("key_h5_page".equals(item.key)) {
            bottomNavigationView.setTabHighlight("key_h5_page", false);
        }
        handleViewPagerBottom(index);
        if (viewPager != null) {
            viewPager.setCurrentItem(item.index, false);
        }
    }

    /**
     * Same as selectTab but driven by a tab key from an event, so it also updates the bar's
     * selection itself. On index 0 the non-transparent case always uses video_bg.
     */
    private void selectTabByKey(String key) {
        int index = bottomNavigationView.getTabIndex(key);
        if (bottomContainer != null) {
            if (index == 0) {
                if (HomeActivity.isVideoHeightBig && bottomNavigationView.isVideoTabSelected()) {
                    bottomContainer.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    bottomContainer.setBackgroundColor(getResources().getColor(R.color.video_bg));
                }
            } else {
                bottomContainer.setBackgroundColor(getResources().getColor(R.color.bottom_view_bg));
            }
        }
        handleViewPagerBottom(index);
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
        bottomNavigationView.setSelectedIndex(index);
    }

    private void requestPermissions() {
        PermissionRequester.with(this).requestCode(BASIC_PERMISSION_REQUEST_CODE).
                permissions(permissions).request();
    }

    @Override
    public void call(boolean reward) {
    }


    /**
     * Each of the three permission outcomes ends with CookieUtils.init(), so cookies are set up
     * whatever the user chose. Here a dialog explaining the need is shown and the denial is
     * reported with the never-ask flag true.
     */
    @PermissionNeverAskAgainCode(value = BASIC_PERMISSION_REQUEST_CODE)
    public void OnMPermissionNeverAskAgain() {
        Logger.d("bobge", "OnMPermissionNeverAskAgain");
        RewardReporter.createPermissionDialog(this,getResources().getString(R.string.dialog_permission_main_content)).show();
        PermissionDialogHelper.dismissDialog(this);
        PermissionHelper.reportDenied(true,permissions);
        CookieUtils.init();
    }

    @PermissionDeniedCode(value = BASIC_PERMISSION_REQUEST_CODE)
    public void OnMPermissionDenied() {
        Logger.d("bobge", "OnMPermissionDenied");
        PermissionDialogHelper.dismissDialog(this);
        PermissionHelper.reportDenied(false,permissions);
        CookieUtils.init();

    }

    @PermissionGrantedCode(value = BASIC_PERMISSION_REQUEST_CODE)
    public void OnMPermissionGranted() {
        Logger.d("bobge", "requestLocationFailed OnMPermissionNeverAskAgain");
        PermissionDialogHelper.dismissDialog(this);
        CookieUtils.init();

    }


    @Override
    public void onCountDown(long millisUntilFinished) {
        Logger.d("HomeActivityTag", "TinyRedPackManager onCountDown--------");
        refreshBottomNavigation();
    }

    @Override
    public void onFinish() {
        Logger.d("HomeActivityTag", "TinyRedPackManager onFinish--------");
        refreshBottomNavigation();
    }

    @Override
    public void refreshData() {
        Logger.d("HomeActivityTag", "TinyRedPackManager refreshData--------");
        refreshBottomNavigation();
    }

    /**
     * Shows or hides the red pack only when its state changes, using redPackShowing, so the
     * countdown's repeated ticks don't redo the view work.
     */
    private void refreshBottomNavigation() {
        if (bottomNavigationView != null) {
            if (TinyRedPackManager.getInstance().isAvailable()) {
                if (!bottomNavigationView.redPackShowing) {
                    bottomNavigationView.showRedPack();
                }
            } else {
                if (bottomNavigationView.redPackShowing) {
                    bottomNavigationView.hideRedPack();
                }
            }
        }
    }

    /**
     * The video fragment gets the first chance to consume the press; any exception it throws is
     * logged and the exit logic runs anyway.
     */
    @Override
    public void onBackPressed() {
        Logger.d("HomeActivityTag", "onBackPressed");
        try {
            if (videoFragment != null && videoFragment.consumeBackPress()) {
                return;
            }
        } catch (Exception e) {
            Logger.d("HomeActivityTag", "invokeMethod error:" + e.getCause());
            e.printStackTrace();
        }

        long time = System.currentTimeMillis();
        // Double-press rule. With last=10000, a press at 11000 gives 1000 ≤ 1500, so the app goes
        // to the home screen. A press at 12000 gives 2000, so the toast shows again and last
        // becomes 12000.
        if (time - lastBackPressTime > 1500L) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();

            lastBackPressTime = time;

        } else {
            // Starting the launcher sends the app to the background instead of finishing the
            // activity; finish and exit are used only if that start throws.
            try {
                Intent back = new Intent();
                back.addCategory(Intent.CATEGORY_HOME);
                back.setAction(Intent.ACTION_MAIN);
                startActivity(back);
            } catch (Exception e) {
                finish();
                //此处代码防止因上面的代码无效才添加的。
                System.exit(0);
            }
        }

    }

    /**
     * With && binding tighter than ||, full-screen needs tab 0 and a tall video, plus either the
     * video tab selected or the video fragment expanded. Full-screen means no bottom margin and a
     * visible gradient; otherwise the pager stops at the tab height above the bar and the gradient
     * is hidden.
     */
    public void handleViewPagerBottom(int currIndex) {
        Logger.d("HomeActivityTag", "handleViewPagerBottom currIndex=" + currIndex + "isVideoHeightBig=" + isVideoHeightBig);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (currIndex == 0 && isVideoHeightBig && bottomNavigationView.isVideoTabSelected() || (currIndex == 0 && isVideoHeightBig && videoFragment != null && videoFragment.isVideoExpanded())) {
            viewPager.setLayoutParams(layoutParams);
            bottomGradientBg.setVisibility(View.VISIBLE);
        } else {
            Logger.d("HomeActivityTag", "handleViewPagerBottom");
            layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.bottom_tab_height);
            viewPager.setLayoutParams(layoutParams);
            bottomGradientBg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            AdRewardManager.unregister(this);
            TinyRedPackManager.getInstance().release();
            if (timeTickReceiver != null) {
                unregisterReceiver(timeTickReceiver);
            }
            unregisterBatteryReceiver();
        } catch (Exception e) {
            //压制异常，确保解绑
        }

    }

    /**
     * Runs on the main thread. Codes 0 and 1 recompute the tab-0 layout only when the code changed
     * since the last event. Code 2 selects the tab whose key is in the payload. Code 4 reports a
     * share reward while the video tab is selected. Code 5 reports a reward after 2 s.
     */
    @EventSubscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final NavigationEvent event) {
        Logger.d("HomeActivityTag", "onMessageEvent code=" + event.code + "oldCode=" + lastEventCode);
        switch (event.code) {
            case 0:
                if (lastEventCode != 0) {
                    handleViewPagerBottom(0);
                }
                break;
            case 1:
                if (lastEventCode != 1) {
                    handleViewPagerBottom(0);
                }
                break;
            case 2:
                selectTabByKey(event.payload);
                break;
            case 4:
                if (bottomNavigationView != null && bottomNavigationView.isVideoTabSelected()) {
                    UserAccountManager.getInstance().reportCommonReward("share_video");
                }
                break;
            case 5:
                if (viewPager != null) {
                    // Posted on viewPager, so the reward report is skipped while views are not yet
                    // built.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RewardReporter.reportReward(event.payload);
                        }
                    }, 2000);
                }
                break;
            default:
                break;
        }
        // Stored for every code, unknown ones included. The sequence 0, 3, 0 therefore updates the
        // layout twice.
        lastEventCode = event.code;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d("bobge", "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            case BASIC_PERMISSION_REQUEST_CODE:
                // Only the basic request is forwarded to PermissionRequester. The annotated
                // handlers above carry the same code.
                PermissionRequester.onResult(this, requestCode, permissions, grantResults);
                break;
            default:
                break;
        }
    }

    /**
     * Builds tab fragments by class name. Once the tab list is seen null or empty, useFallback
     * latches true and the adapter stays on four position-based tabs.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        private boolean useFallback = false;

        public HomePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            if (tabList == null || tabList.size() == 0) {
                useFallback = true;
            }
            return tabList == null || tabList.size() == 0 || useFallback ? 4 : tabList.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            String className = "";
            if (tabList == null || tabList.size() == 0 || useFallback) {
                useFallback = true;
                // TabFragmentHelper fills the bundle and returns the class name, by position in
                // fallback mode or by the configured tab list otherwise.
                className = TabFragmentHelper.getTabClassName(position, bundle);
            } else {
                className = TabFragmentHelper.getTabClassNameByKey(tabList, position, bundle);
            }
            Logger.d("className", "className=" + className);
            Fragment fragment = null;
            // A contains check, so the match also works if the name carries extra text. The
            // instance is kept in videoFragment for the back and layout logic.
            if (className.contains(VideoContainerFragment.class.getName())) {
                videoFragment = (VideoContainerFragment) VideoContainerFragment.instantiate(HomeActivity.this, className, bundle);
                fragment = videoFragment;
            } else {
                fragment = Fragment.instantiate(HomeActivity.this, className, bundle);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment item = (Fragment) super.instantiateItem(container, position);
            // Every tab fragment must extend BaseFragment, or this cast throws.
            fragments.add((BaseFragment) item);
            return item;
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Works only on the first gain of focus. It records the time from app attach to first focus,
     * zeroes the attach time, and then builds the views.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            firstFocus = false;
            StartupTracker.recordAttachTime(System.currentTimeMillis() - BaseApplication.appAttachTime);
            BaseApplication.appAttachTime = 0l;
            updateLayoutAfterFocus();
        }
    }

    private void updateLayoutAfterFocus() {
        initViews();
        // The dark colour is applied first, so when VideoFeatureConfig is enabled the next
        // assignment replaces it.
        if (AdRewardManager.isDarkMode()) {
            bottomContainer.setBackgroundColor(Color.parseColor("#222222"));
        }
        if (VideoFeatureConfig.isEnabled()) {
            bottomContainer.setBackgroundColor(getResources().getColor(R.color.bottom_view_bg));
        }
        handleViewPagerBottom(0);
    }

    private void registerBatteryReceiver() {
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        registerReceiver(batteryReceiver, batteryFilter);
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver);
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Stored as strings. The defaults are 0 for a missing level and -1 for a missing
                // temperature, which BatteryManager reports in tenths of a degree Celsius.
                BatteryInfo.level = "" + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);// 获得当前电量
                BatteryInfo.temperature = "" + intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);// 获取电池温度
                Logger.d("HomeActivityTag","temperature="+BatteryInfo.temperature +"level="+BatteryInfo.level);
            }
        }
    };

    class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_TIME_TICK:
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date curDate = new Date(System.currentTimeMillis());  // 获取当前时间
                    String currentTime = sdf.format(curDate);
                    Logger.d("bobge", "mCurrtentTime=" + currentTime);
                    // Only whole hours pass this check. At 14:00 the time matches a slot and the
                    // H5 tab is highlighted; at 15:00 the minute is "00" but no slot matches.
                    if ("00".equals(currentTime.split(":")[1])) {
                        if (timeSlotReminder) {
                            for (int i = 0; i < timeSlots.length; i++) {
                                if (currentTime.equals(timeSlots[i])) {
                                    if (bottomNavigationView != null){
                                        bottomNavigationView.setTabHighlight("key_h5_page",true);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
