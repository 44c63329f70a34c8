/*
 * Keeps a MagicIndicator in step with a ViewPager by passing each of the pager's three page-change
 * callbacks straight to the indicator.
 */
package app.clean;

import android.support.v4.view.ViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class ViewPagerHelper {
    /** Lets the indicator follow the pager. */
    public static void bind(final MagicIndicator indicator, ViewPager pager) {
        // The listener is added and never removed, so binding the same pair twice delivers every
        // event to the indicator twice.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }
        });
    }
}
