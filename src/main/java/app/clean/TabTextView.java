/*
 * Centred TextView used as a tab title that switches between two colours as TabNavigator selects
 * and deselects it.
 */
package app.clean;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** A tab title in the normal colour, or the selected colour while its tab is selected. */
public class TabTextView extends TextView implements TabTitleView {
    private int normalColor;
    private int selectedColor;

    public TabTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Applied at once, so the title shows the normal colour before any selection.
        setTextColor(normalColor);
    }

    public void setSelectedColor(int selectedColor) {
        // Only stored and applied at the next onSelected. Until it is set it is 0, which is
        // transparent.
        this.selectedColor = selectedColor;
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(normalColor);
    }
}
