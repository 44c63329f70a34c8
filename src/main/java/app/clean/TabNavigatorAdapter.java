package app.clean;

import android.content.Context;

/** Gives a TabNavigator its titles and the indicator under them. */
public abstract class TabNavigatorAdapter {
    public abstract int getCount();

    public abstract TabTitleView getTitleView(Context context, int index);

    public abstract TabIndicator getIndicator(Context context);
}
