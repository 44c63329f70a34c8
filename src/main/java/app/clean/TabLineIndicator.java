/*
 * View laid over a tab bar that paints one filled rectangle along its bottom edge, centred under
 * the current tab and sliding with the pager offset. TabNavigator feeds it through onPageScrolled,
 * which stores the position and redraws.
 */
package app.clean;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A line under the selected tab: as wide as the tab, or exactly lineWidth in MODE_EXACTLY. */
public class TabLineIndicator extends View implements TabIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    /**
     * Any mode other than MODE_EXACTLY draws the line as wide as a tab.
     */
    public static final int MODE_EXACTLY = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = MODE_MATCH_EDGE;
    private float lineWidth;
    /**
     * Stays 0 until setLineHeight is called, so until then the line has no height.
     */
    private float lineHeight;
    private int position;
    private float positionOffset;
    private int tabCount;

    public TabLineIndicator(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setColors(int color) {
        paint.setColor(color);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int tabCount) {
        this.position = position;
        this.positionOffset = positionOffset;
        this.tabCount = tabCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first scroll report the tab count is zero; returning here avoids dividing by
        // it.
        if (tabCount == 0) {
            return;
        }
        float tabWidth = getWidth() / (float) tabCount;
        float width = mode == MODE_EXACTLY ? lineWidth : tabWidth;
        // Example: 4 tabs on a 400px view, position 1, offset 0.5 give tabWidth 100 and a centre
        // of 200, so a tab-wide line spans 150 to 250.
        float center = (position + positionOffset + 0.5f) * tabWidth;
        canvas.drawRect(center - width / 2, getHeight() - lineHeight, center + width / 2, getHeight(), paint);
    }
}
