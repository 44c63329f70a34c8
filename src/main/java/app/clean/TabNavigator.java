/*
 * MagicIndicator navigator that lays out one title per adapter entry in an equal-weight row and
 * stacks the adapter's indicator over the whole bar. Pager callbacks come in through the Navigator
 * methods: onPageSelected recolours the titles, and onPageScrolled passes the position and tab
 * count on to the indicator.
 */
package app.clean;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.MagicIndicator;

/** The app's tab bar: a row of equal-width titles from the adapter, and its indicator under the selected one. */
public class TabNavigator extends FrameLayout implements MagicIndicator.Navigator {
    private final LinearLayout titles;
    private TabNavigatorAdapter adapter;
    private TabIndicator indicator;
    /**
     * Last selected page, kept so that a new adapter opens on the same tab.
     */
    private int selected;

    public TabNavigator(Context context) {
        super(context);
        titles = new LinearLayout(context);
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(TabNavigatorAdapter adapter) {
        this.adapter = adapter;
        // Clears the old titles and indicator before building new ones, so views are not doubled
        // when the adapter is replaced.
        titles.removeAllViews();
        if (indicator != null) {
            removeView((View) indicator);
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Width 0 with weight 1 gives each title an equal share of the bar.
            titles.addView((View) adapter.getTitleView(getContext(), i),
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        indicator = adapter.getIndicator(getContext());
        // Added after the title row, so it is drawn on top of the titles.
        addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onPageSelected(selected);
        // Places the indicator at the selected tab at once; the third argument, the pixel offset,
        // is not used.
        onPageScrolled(selected, 0, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) {
            // adapter is set whenever indicator is, since only setAdapter assigns both.
            indicator.onPageScrolled(position, positionOffset, adapter.getCount());
        }
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        int count = titles.getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child must be a TabTitleView, which is the type the adapter returns.
            TabTitleView title = (TabTitleView) titles.getChildAt(i);
            if (i == position) {
                title.onSelected(i, count);
            } else {
                title.onDeselected(i, count);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
