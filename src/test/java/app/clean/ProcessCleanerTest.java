/*
 * Runs ProcessCleaner against Robolectric's shadow activity manager, whose process list and memory
 * figures each test sets. It checks which packages are killed and how they are labelled, and that
 * the start and finish callbacks come in order. It also checks that the app's own package is
 * removed from a list and that memory figures are read from MemoryInfo.
 */
package app.clean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class ProcessCleanerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowActivityManager activityManager = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

    /**
     * Builds a process named after its first package, with pid 1 and all the given packages in its
     * package list.
     */
    static ActivityManager.RunningAppProcessInfo process(String... packages) {
        return new ActivityManager.RunningAppProcessInfo(packages[0], 1, packages);
    }

    @Test
    public void otherAppsProcessesAreKilledAndReported() {
        Fixtures.install(context, "com.other", "Other", 0);
        // The app's own process must be spared. com.other is installed with a label, and com.gone
        // is not installed but lists com.other as well.
        activityManager.setProcesses(Arrays.asList(process(context.getPackageName()),
                process("com.other"), process("com.gone", "com.other")));

        final List<String> events = new ArrayList<>();
        final TreeMap<String, String> killed = new TreeMap<>();
        ProcessCleaner.killBackgroundProcesses(context, new ProcessCleaner.ProcessKillCallback() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onProcessKilled(String packageName, String label) { killed.put(packageName, label); }
            @Override public void onFinish() { events.add("finish"); }
        });
        assertEquals(Arrays.asList("start", "finish"), events);
        // The installed package reports its label, while the uninstalled one falls back to its
        // package name. A TreeMap keeps the printout in key order whatever the kill order.
        assertEquals("{com.gone=com.gone, com.other=Other}", killed.toString());
        // The shadow records the last package passed to killBackgroundProcesses, which must be one
        // of those reported.
        assertTrue(killed.containsKey(activityManager.getBackgroundPackage()));
    }

    @Test
    public void ownPackageIsFilteredOut() {
        List<String> names = new ArrayList<>(Arrays.asList("com.a", context.getPackageName(), "com.b"));
        ProcessCleaner.filterOwnPackage(context, names);
        assertEquals(Arrays.asList("com.a", "com.b"), names);
    }

    @Test
    public void memoryFigures() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1L << 30;
        info.totalMem = 3L << 30;
        activityManager.setMemoryInfo(info);
        assertEquals(1L << 30, ProcessCleaner.getAvailMemory(context));
        assertEquals(3L << 30, ProcessCleaner.getTotalMemory(context));
        // 1 GB free of 3 GB is expected as exactly 33.33 with zero tolerance, so the result must
        // come back reduced to two decimals.
        assertEquals(33.33f, ProcessCleaner.getAvailMemoryPercent(context), 0f);
    }
}
