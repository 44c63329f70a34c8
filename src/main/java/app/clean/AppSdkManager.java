package app.clean;

import android.app.Activity;

/** Starts the SDKs the home screen needs: the ad SDK. */
public class AppSdkManager {
    private static final AppSdkManager INSTANCE = new AppSdkManager();

    public static AppSdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        AdManager.getInstance().initAdSdk();
    }
}
