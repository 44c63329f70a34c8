package app.clean;

/** The start-up work: sign in (the stored account, else a new tourist) and fetch the remote config. */
public class AppInitHelper {
    public static void init() {
        UserAccountManager account = UserAccountManager.getInstance();
        if (account.isLoggedIn()) {
            account.autoLoginIfNeeded();
        } else {
            account.touristsLogin(-1, -1);
        }
        MyCloudManager.getInstance().fetchConfig();
    }
}
