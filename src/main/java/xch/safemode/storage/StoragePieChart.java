package xch.safemode.storage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie of three slices, system, plugin and idle, each sized by its weight, with an optional label
 * on each slice. StorageActivity animates the weights with ObjectAnimator, so the setter names must
 * stay as they are.
 */
public class StoragePieChart extends View {

    private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFFC8E6C9};

    float systemWeight;
    float pluginWeight;
    float idleWeight;
    String systemText;
    String pluginText;
    String idleText;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public StoragePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSystemWeight(float weight) {
        systemWeight = weight;
        invalidate();
    }

    public void setPluginWeight(float weight) {
        pluginWeight = weight;
        invalidate();
    }

    public void setIdleWeight(float weight) {
        idleWeight = weight;
        invalidate();
    }

    /** A null text shows no label on that slice. */
    public void setSystemText(String text) {
        systemText = text;
        invalidate();
    }

    public void setPluginText(String text) {
        pluginText = text;
        invalidate();
    }

    public void setIdleText(String text) {
        idleText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] weights = {systemWeight, pluginWeight, idleWeight};
        String[] texts = {systemText, pluginText, idleText};
        float total = systemWeight + pluginWeight + idleWeight;
        if (total <= 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Slices first, then the labels, so no slice covers a label. Each label sits at the middle
        // of its slice, 60% of the way out.
        float[] starts = new float[3];
        float start = -90;
        for (int i = 0; i < 3; i++) {
            starts[i] = start;
            paint.setColor(COLORS[i]);
            canvas.drawArc(oval, start, 360 * weights[i] / total, true, paint);
            start += 360 * weights[i] / total;
        }
        paint.setColor(Color.BLACK);
        for (int i = 0; i < 3; i++) {
            if (texts[i] == null) continue;
            double mid = Math.toRadians(starts[i] + 180 * weights[i] / total);
            canvas.drawText(texts[i], cx + (float) Math.cos(mid) * radius * 0.6f,
                    cy + (float) Math.sin(mid) * radius * 0.6f, paint);
        }
    }
}
