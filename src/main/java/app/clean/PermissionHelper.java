package app.clean;

import android.text.TextUtils;

import java.util.HashMap;

public class PermissionHelper {
    /** Reports the permissions the user denied, for now or for good. */
    public static void reportDenied(boolean forGood, String[] permissions) {
        HashMap<String, String> params = new HashMap<>();
        params.put("for_good", String.valueOf(forGood));
        params.put("permissions", TextUtils.join(",", permissions));
        AdStatsReporter.report("permission_denied", params);
    }
}
