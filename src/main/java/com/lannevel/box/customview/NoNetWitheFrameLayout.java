/*
 * FrameLayout that owns a no-network view, inflated in its constructor and kept hidden.
 * set404Visible shows it on top of the other children or hides it. Its retry button calls the
 * RefreshListener if one is set.
 */
package com.lannevel.box.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.video.xch.R;

/** A white frame that can cover its content with the no-network view, whose retry asks for a refresh. */
public class NoNetWitheFrameLayout extends FrameLayout {
    private final View noNetView;
    private RefreshListener refreshListener;

    public NoNetWitheFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated without attaching, then added by addView so it becomes a child of this frame.
        noNetView = LayoutInflater.from(context).inflate(R.layout.layout_no_net, this, false);
        // Hidden until set404Visible(true).
        noNetView.setVisibility(GONE);
        // Added in the constructor, so any children declared in XML are added after it and draw
        // above it.
        addView(noNetView);
        noNetView.findViewById(R.id.no_net_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a retry tap does nothing.
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void set404Visible(boolean shown) {
        noNetView.setVisibility(shown ? VISIBLE : GONE);
        if (shown) {
            // Needed because the XML children would otherwise cover the no-network view.
            noNetView.bringToFront();
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
