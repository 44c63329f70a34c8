package app.clean;

import android.content.res.Resources;

import com.video.xch.R;

import java.util.ArrayList;
import java.util.List;

/** The home screen's tabs, in order, from the app's settings. */
public class TabConfig {
    public static class TabItem {
        public String key;
        public String title;
        /** The page address of a web tab; empty for the others. */
        public String url;
    }

    public static List<TabItem> getTabs() {
        Resources res = AppContext.get().getResources();
        String[] keys = res.getStringArray(R.array.home_tab_keys);
        String[] titles = res.getStringArray(R.array.home_tab_titles);
        String[] urls = res.getStringArray(R.array.home_tab_urls);
        List<TabItem> tabs = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            TabItem item = new TabItem();
            item.key = keys[i];
            item.title = titles[i];
            item.url = urls[i];
            tabs.add(item);
        }
        return tabs;
    }
}
