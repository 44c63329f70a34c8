package app.clean;

/** Draws the mark under the selected tab of equal-width tabs, following the pager's scroll. */
public interface TabIndicator {
    void onPageScrolled(int position, float positionOffset, int tabCount);
}
