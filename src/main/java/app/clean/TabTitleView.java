package app.clean;

/** A tab's title: told when its tab is selected or left. */
public interface TabTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
