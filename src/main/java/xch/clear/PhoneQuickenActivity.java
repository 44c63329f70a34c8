/*
 * Shows a rocket screen for freeing memory: the rocket slides in, the available-memory percent
 * appears, and a background task loads the package info of the running packages. The task posts to
 * handler, which builds the list adapter on the main thread, and tapping rows toggles package
 * names in selectedPackages. The clean button kills the background processes of the selected
 * packages, flies the rocket off the top, opens CleanFinishActivity and finishes. The details
 * button fades the rocket out and shows the list header in its place.
 */
package xch.clear;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.box.base.AppBoxBaseActivity;
import com.lannevel.box.customview.CustomLinearLayoutManager;
import com.video.xch.R;

import java.util.LinkedList;
import java.util.List;

import app.clean.ImmersionBar;
import app.clean.PackageData;
import app.clean.PhoneQuickenAdapter;
import app.clean.ProcessCleaner;
import app.clean.TaskRunner;

public class PhoneQuickenActivity extends AppBoxBaseActivity implements View.OnClickListener {
    private ImageView rocketImage, hintImage;
    private RelativeLayout percentLayout;
    private TextView percentText, totalText, cleanAllButton, detailButton, totalAppsText;
    private RecyclerView recyclerView;
    /**
     * The running apps of other packages, loaded by the background task in initViews.
     */
    private List<PackageData> items = new LinkedList<>();
    private PhoneQuickenAdapter adapter;
    /**
     * Package names the user has toggled on. onSelected checks contains before adding, so a name
     * appears at most once, and the list's size is what totalAppsText shows.
     */
    private List<String> selectedPackages = new LinkedList<>();
    private static String TAG = "PhoneQuickenActivity";
    private LinearLayout topLayout;

    @Override
    public String getPageTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_quicken_activity);
        initViews();
        startRocketAnimation();
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();
    }

    /**
     * Slides the rocket up from 10000 px below its place over one second, slowing toward the end.
     * The percent layout and the two buttons that initViews hid become visible only when it lands,
     * so neither button can be tapped before then.
     */
    private void startRocketAnimation() {
        //移动动画
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 10000f, 0f);
        translateAnimation.setDuration(1000);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        rocketImage.setAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                percentLayout.setVisibility(View.VISIBLE);
                cleanAllButton.setVisibility(View.VISIBLE);
                detailButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnimation.start();

    }

    /**
     * Must run before startRocketAnimation in onCreate, because it assigns rocketImage and the
     * views that the animation's end shows.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        rocketImage = findViewById(R.id.img_rocket);
        hintImage = findViewById(R.id.img_hint);
        percentLayout = findViewById(R.id.lay_percent);
        percentText = findViewById(R.id.tv_percent);
        totalText = findViewById(R.id.tv_total);
        detailButton = findViewById(R.id.tv_detail);
        detailButton.setOnClickListener(this);

        cleanAllButton = findViewById(R.id.tv_clean_all);
        cleanAllButton.setOnClickListener(this);
        percentLayout.setVisibility(View.GONE);
        cleanAllButton.setVisibility(View.GONE);
        detailButton.setVisibility(View.GONE);

        totalAppsText = findViewById(R.id.tv_total_apps);

        topLayout = findViewById(R.id.lay_top);

        percentText.setText("" + ProcessCleaner.getAvailMemoryPercent(this));
        recyclerView = findViewById(R.id.tv_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // The background task loads the running apps, then posts message 0x01. The adapter is then
        // built on the main thread, because the handler uses the main looper.
        TaskRunner.newThread(TAG, new Runnable() {
            @Override
            public void run() {
                loadRunningApps();
                handler.sendEmptyMessage(0x01);
            }
        }).start();
    }

    /**
     * Adds one row per package of the running processes, this app's own left out.
     */
    private void loadRunningApps() {
        // Runs on the background thread. A package whose info cannot be found gets no row, and
        // rows follow the order ProcessCleaner returns.
        PackageManager pm = getPackageManager();
        for (String packageName : ProcessCleaner.getRunningPackages(this)) {
            try {
                PackageData data = new PackageData();
                data.setPackageInfo(pm.getPackageInfo(packageName, 0));
                items.add(data);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * Bound to the main looper, so the views are touched on the UI thread. It ignores msg.what and
     * treats every message alike, building a new adapter each time.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            totalAppsText.setText(selectedPackages.size() + "");
            adapter = new PhoneQuickenAdapter(PhoneQuickenActivity.this,
                    items,
                    new PhoneQuickenAdapter.OnQuickenSelectListener() {
                        @Override
                        public void onSelected(int index, PackageInfo clickItem, long used) {
                            // Flips the package in the selection, then stores clickItem in the
                            // first matching row and flips that row's index. An index of 1 becomes
                            // 0 and any other value becomes 1, so a row starting at 0 or 1 is back
                            // where it began after two taps.
                            String packageName = clickItem.packageName;
                            if (selectedPackages.contains(packageName))
                                selectedPackages.remove(packageName);
                            else selectedPackages.add(packageName);
                            totalAppsText.setText(selectedPackages.size() + "");
                            for (PackageData packageData : items) {
                                if (packageData.getPackageInfo().packageName.equals(packageName)) {
                                    packageData.setPackageInfo(clickItem);
                                    if (index == 1) {
                                        packageData.setIndex(0);
                                    } else {
                                        packageData.setIndex(1);
                                    }
                                    break;
                                }
                            }
                            // Rebinds every row, so the changed index shows.
                            adapter.notifyDataSetChanged();
                        }
                    }, 0
            );
            recyclerView.setAdapter(adapter);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_clean_all:
                //清理动画规划
                startCleanAnimation();
                break;
            case R.id.tv_detail:
                //显示详情布局
                showDetailView();
                break;
        }
    }

    /**
     * With nothing selected the button does nothing. ActivityManager.killBackgroundProcesses ends
     * only the background processes of each selected package and needs the
     * KILL_BACKGROUND_PROCESSES permission.
     */
    private void startCleanAnimation() {
        if (selectedPackages.size() == 0) {
            return;
        }
        ProcessCleaner.filterOwnPackage(this, selectedPackages);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (String packageName : selectedPackages) {
            am.killBackgroundProcesses(packageName);
        }
        percentLayout.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        cleanAllButton.setVisibility(View.GONE);
        detailButton.setVisibility(View.GONE);
        rocketImage.clearAnimation();
        // The details view hid the rocket; a hidden view's animation never runs to its end.
        rocketImage.setVisibility(View.VISIBLE);
        // Moves the rocket 1000 px up from its place over 500 ms, speeding up as it goes.
        // setFillAfter keeps it at that end point instead of snapping back while the next screen
        // opens.
        TranslateAnimation moveAnimation = new TranslateAnimation(0, 0,
                0, -1000);
        moveAnimation.setFillAfter(true);
        moveAnimation.setInterpolator(new AccelerateInterpolator());
        moveAnimation.setDuration(500);
        rocketImage.setAnimation(moveAnimation);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next screen gets a fixed title and 0L, and this one finishes, so back does
                // not return to it.
                CleanFinishActivity.startActivity(PhoneQuickenActivity.this, "手机加速", 0L);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        moveAnimation.start();
    }

    /**
     * Runs three changes together. The rocket fades from opaque to clear over 500 ms; at the end
     * it is hidden, the total text and top layout are shown, and the clean button text turns
     * white. The detail button and hint vanish at once, and the percent layout slides into place.
     */
    private void showDetailView() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rocketImage.setVisibility(View.GONE);
                totalText.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                cleanAllButton.setTextColor(Color.WHITE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
        rocketImage.setAnimation(animation);
        detailButton.setVisibility(View.GONE);
        hintImage.setVisibility(View.GONE);
        // Starts the percent layout lower by its own top offset and moves it back: with getTop()
        // at 400 px it begins 400 px below and rises into place in 500 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, percentLayout.getTop(), 0);
        translateAnimation.setDuration(500);
        percentLayout.setAnimation(translateAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A 0x01 message still queued from the loading task is dropped here, so the adapter is not
        // built for a destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }
}
