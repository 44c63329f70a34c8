package app.clean;

import java.util.HashMap;

public class StartupTracker {
    /** Reports how long the app took from attaching to its first screen. */
    public static void recordAttachTime(long ms) {
        HashMap<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(ms));
        AdStatsReporter.report("app_start_time", params);
    }
}
