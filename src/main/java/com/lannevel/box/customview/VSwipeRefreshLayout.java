/*
 * SwipeRefreshLayout with only the XML-inflation constructor, so it can be used from layouts.
 */
package com.lannevel.box.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class VSwipeRefreshLayout extends SwipeRefreshLayout {
    public VSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
