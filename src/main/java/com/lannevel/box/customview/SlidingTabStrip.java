package com.lannevel.box.customview;

/** The tab strip of the discover page; its tabs are described by TabItem. */
public class SlidingTabStrip {
    public interface TabItem {
        String getTab_id();

        boolean showDot();

        String getName();
    }
}
