/*
 * Shows a spinning circle while AppCacheScanner scans, and closes the page when the scan reports
 * completion. Separately, two seconds after the spinner starts, a main-thread runnable stops it
 * and calls onLoadingDone, which has an empty body. If the scan takes longer than that, the page
 * stays open with the circle stopped until the completion callback arrives.
 */
package xch.clear;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannevel.box.base.AppBoxBaseActivity;
import com.video.xch.R;

import app.clean.AppCacheScanner;
import app.clean.CacheListener;
import app.clean.ImmersionBar;

public class CleanVideoActivity extends AppBoxBaseActivity implements View.OnClickListener {

    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView circleImage;
    private String type;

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

        setContentView(R.layout.clean_video_activity);
        type = getIntent().getStringExtra("type");

        initViews();
    }

    private void initViews() {
        circleImage = findViewById(R.id.circle_outside);
        TextView title = findViewById(R.id.title);
        title.setText(type);

        findViewById(R.id.back).setOnClickListener(this);
        // Called after circleImage is assigned, because startRotateAnimation attaches the
        // animation to it.
        startRotateAnimation();

        // The completion callback calls the listener's base method and then finishes the page,
        // whatever cacheSize and apkSize are.
        AppCacheScanner.getInstance().scan(new CacheListener() {
            @Override
            public void onCompleted(long cacheSize, long apkSize) {
                super.onCompleted(cacheSize, apkSize);
                CleanVideoActivity.this.finish();
            }
        });
    }

    /**
     * 开启旋转动画
     */
    private void startRotateAnimation() {
        // Turns counter-clockwise about the view's centre once every 500 ms, repeating until
        // cancelled.
        RotateAnimation animation = new RotateAnimation(
                360F,
                0F,
                Animation.RELATIVE_TO_SELF,
                0.5F,
                Animation.RELATIVE_TO_SELF,
                0.5F);

        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.start();

        circleImage.setAnimation(animation);

        // This delay stops the spin after two seconds whatever the scan's progress.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRotateAnimation();
                onLoadingDone();
            }
        }, 2 * 1000);
    }

    /**
     * 结束旋转动画
     */
    private void stopRotateAnimation() {
        Animation animation = circleImage.getAnimation();

        if (animation != null) {
            animation.cancel();
        }
    }

    private void onLoadingDone() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    public static void startActivity(Context context, String type) {
        // NEW_TASK lets a caller without an Activity context start this page; the type extra
        // becomes the title.
        Intent intent = new Intent(context, CleanVideoActivity.class);
        intent.putExtra("type", type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
