package app.clean;

import android.os.Bundle;

import com.lannevel.box.home.h5.WebTabFragment;
import com.lannevel.box.home.personal.PersonalTabFragment;
import com.lannevel.box.home.redtask.RedTaskTabFragment;
import com.lannevel.box.home.video.videolist.VideoContainerFragment;

import java.util.List;

/** The home screen's tabs: the page class of each, and the switch to one. */
public class TabFragmentHelper {
    private static final String[] DEFAULT_KEYS = {"key_video_page", "key_h5_page", "key_task_page", "key_my_page"};

    /** The page of the i-th of the four default tabs. */
    public static String getTabClassName(int i, Bundle bundle) {
        return getClassName(DEFAULT_KEYS[i]);
    }

    /** The page of the i-th tab; a web tab's address goes into the bundle as "url". */
    public static String getTabClassNameByKey(List<TabConfig.TabItem> tabs, int i, Bundle bundle) {
        bundle.putString("url", tabs.get(i).url);
        return getClassName(tabs.get(i).key);
    }

    private static String getClassName(String key) {
        switch (key) {
            case "key_video_page":
                return VideoContainerFragment.class.getName();
            case "key_h5_page":
                return WebTabFragment.class.getName();
            case "key_my_page":
                return PersonalTabFragment.class.getName();
            default:
                return RedTaskTabFragment.class.getName();
        }
    }

    /** Asks HomeActivity to switch to the tab of that key. */
    public static void navigateToHomeTab(String key) {
        EventBus.getDefault().post(new NavigationEvent(2, key));
    }
}
