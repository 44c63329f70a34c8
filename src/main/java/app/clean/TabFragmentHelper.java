package app.clean;

/** The home screen's tabs. */
public class TabFragmentHelper {
    /** Asks HomeActivity to switch to the tab of that key. */
    public static void navigateToHomeTab(String key) {
        EventBus.getDefault().post(new NavigationEvent(2, key));
    }
}
