package app.clean;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.support.v4.app.Fragment;
import android.view.Window;

/**
 * Status-bar style of a window: ImmersionBar.with(activity).statusBarDarkFont(true).init().
 */
public class ImmersionBar {
    private final Window window;
    private boolean darkFont;
    private float darkenAlpha;

    private ImmersionBar(Window window) {
        this.window = window;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity.getWindow());
    }

    public static ImmersionBar with(Fragment fragment) {
        return with(fragment.getActivity());
    }

    /**
     * Dark status-bar text and icons, for a light bar.
     */
    public ImmersionBar statusBarDarkFont(boolean dark) {
        this.darkFont = dark;
        return this;
    }

    /**
     * Dark text and icons; where the system can't draw them dark, the bar is darkened by alpha instead.
     */
    public ImmersionBar statusBarDarkFont(boolean dark, float alpha) {
        this.darkenAlpha = alpha;
        return statusBarDarkFont(dark);
    }

    public void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (darkFont && darkenAlpha > 0) {
                window.setStatusBarColor(Color.argb((int) (darkenAlpha * 255), 0, 0, 0));
            }
            return;
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
