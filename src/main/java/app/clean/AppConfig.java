package app.clean;

/** The app keys of the ad networks the ad SDK joins. */
public class AppConfig {
    public static String getTtAppKey() {
        return "5007100";
    }

    public static String getTrackingKey() {
        return "ymb_xch_75";
    }

    public static String getAdAppId() {
        return "1109753075";
    }

    public static String getExtraParam() {
        return "smb_xch";
    }
}
