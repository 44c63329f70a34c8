package app.clean;

import java.util.Map;

/** Statistics events. The statistics service can't be had here: each event is recorded in the log. */
public class AdStatsReporter {
    private static final String TAG = "AdStatsReporter";

    public static void report(String event, Map<String, String> params) {
        Logger.d(TAG, event + " " + params);
    }
}
