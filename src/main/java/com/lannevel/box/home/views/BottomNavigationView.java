/*
 * Tab bar built in its constructor from TabConfig.getTabs. Each tab becomes a weighted cell
 * holding a centred title and a hidden highlight dot. The items, titles and dots lists are filled
 * in that same order, so one index refers to the same tab in all three and in the child order. A
 * red-pack label goes last. A tab tap selects the tab first and then calls the listener.
 */
package com.lannevel.box.home.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;

import app.clean.DensityUtil;
import app.clean.TabConfig;

/** The home screen's tab bar: a title per tab, a dot to highlight a tab, and the red packet. */
public class BottomNavigationView extends LinearLayout {
    /**
     * One tab: its TabConfig key, its position in the bar and its title.
     */
    public static class ItemInfo {
        public final String key;
        public final int index;
        public final String title;

        public ItemInfo(String key, int index, String title) {
            this.key = key;
            this.index = index;
            this.title = title;
        }
    }

    public interface OnItemClickListener {
        void onClick(int index, ItemInfo item);
    }

    /**
     * Public flag set by showRedPack and hideRedPack so it matches the label's visibility.
     */
    public boolean redPackShowing;
    private final List<ItemInfo> items = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    private final List<View> dots = new ArrayList<>();
    private final TextView redPack;
    private OnItemClickListener listener;
    /**
     * Starts at 0, set by the constructor's final call.
     */
    private int selectedIndex;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        List<TabConfig.TabItem> tabs = TabConfig.getTabs();
        // 8dp in pixels, used both as the dot's size and to derive its margins.
        int dot = DensityUtil.dpToPx(context, 8);
        for (int i = 0; i < tabs.size(); i++) {
            // The index is the loop position, which getTabIndex relies on to return positions in
            // titles and dots.
            final ItemInfo item = new ItemInfo(tabs.get(i).key, i, tabs.get(i).title);
            items.add(item);
            FrameLayout cell = new FrameLayout(context);
            TextView title = new TextView(context);
            title.setText(item.title);
            title.setGravity(Gravity.CENTER);
            cell.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            View highlight = new View(context);
            highlight.setBackgroundResource(R.drawable.tab_highlight_dot);
            highlight.setVisibility(GONE);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dot, dot, Gravity.TOP | Gravity.END);
            // Placed at the cell's top end, 8dp below the top and 16dp in from the end edge.
            dotParams.setMargins(0, dot, dot * 2, 0);
            cell.addView(highlight, dotParams);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is updated before the listener runs, so code in the listener,
                    // such as isVideoTabSelected, already sees the new tab.
                    setSelectedIndex(item.index);
                    if (listener != null) {
                        listener.onClick(item.index, item);
                    }
                }
            });
            // Width 0 with weight 1, so the tabs share equally whatever width the red-pack label
            // leaves.
            addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
            dots.add(highlight);
        }
        // Added after every tab and wrapped to its text width, so it sits at the end of the bar.
        redPack = new TextView(context);
        redPack.setText(R.string.home_red_pack);
        redPack.setTextColor(Color.WHITE);
        redPack.setGravity(Gravity.CENTER);
        redPack.setBackgroundResource(R.drawable.tab_red_pack_bg);
        redPack.setVisibility(GONE);
        addView(redPack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The first tab starts selected; with no tabs the call changes no view.
        setSelectedIndex(0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** The index of the tab with this key, or -1. */
    public int getTabIndex(String key) {
        // Linear search in tab order; the first key that matches wins.
        for (ItemInfo item : items) {
            if (item.key.equals(key)) {
                return item.index;
            }
        }
        return -1;
    }

    /**
     * The index is not checked; one outside the tabs just leaves every title unselected.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setSelected(i == index);
            // Each title gets both its selected state and one of two colours, so the previous
            // tab's colour is reset too.
            titles.get(i).setTextColor(getResources().getColor(i == index ? R.color.tab_text_select_color : R.color.tab_text_nor_color));
        }
    }

    public boolean isVideoTabSelected() {
        // False when there is no "key_video_page" tab, unless the selection was set to -1.
        return selectedIndex == getTabIndex("key_video_page");
    }

    public void setTabHighlight(String key, boolean on) {
        int index = getTabIndex(key);
        // Unknown keys are ignored, since getTabIndex returns -1 for them.
        if (index >= 0) {
            dots.get(index).setVisibility(on ? VISIBLE : GONE);
        }
    }

    public void showRedPack() {
        // The flag is set together with the visibility, so the two always agree.
        redPackShowing = true;
        redPack.setVisibility(VISIBLE);
    }

    public void hideRedPack() {
        // Same pairing as showRedPack: the flag is cleared and the label hidden.
        redPackShowing = false;
        redPack.setVisibility(GONE);
    }
}
