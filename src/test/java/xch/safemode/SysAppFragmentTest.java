/*
 * A Robolectric test checks the app list fragment against packages installed in the shadow package
 * manager. It covers which apps are listed and in what order, the row text, the uninstall
 * confirmation, and a reload after the fragment is detached and attached again.
 */
package xch.safemode;

import static app.clean.Fixtures.host;
import static app.clean.Fixtures.packageInfo;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.video.xch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SysAppFragmentTest {

    /** Lists user apps with a launcher entry by label; uninstall asks, then hands the package to the system. */
    @Test
    public void listsUserAppsAndUninstalls() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Of the five packages, only the two plain user apps with a launcher entry should be
        // listed. The system app, the updated system app and the app without a launcher activity
        // are expected to be left out.
        install(pm, "com.beta", "Beta", 0, true);
        // Beta is installed before Alpha, so Alpha appearing first shows that the list sorts by
        // label rather than keeping install order.
        install(pm, "com.alpha", "Alpha", 0, true);
        install(pm, "com.sys", "System", ApplicationInfo.FLAG_SYSTEM, true);
        install(pm, "com.updated", "Updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        install(pm, "com.service", "Service", 0, false);

        SysAppFragment fragment = new SysAppFragment();
        FragmentActivity activity = host(fragment).get();
        ListView list = fragment.getListView();
        // The list fills asynchronously, so the test polls until the adapter has rows.
        waitFor(() -> list.getAdapter().getCount() != 0);

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Alpha", text(row, R.id.textView1));
        // The version text is versionName followed by versionCode in parentheses, from the values
        // set in install.
        assertEquals("2.1(21)", text(row, R.id.textView2));
        assertEquals("com.alpha", text(row, R.id.textView));
        assertEquals("Beta", text(adapter.getView(1, null, list), R.id.textView1));

        row.findViewById(R.id.button3).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the negative button is the one that proceeds, starting ACTION_DELETE with
        // a "package:" URI for the row's app.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.alpha", delete.getDataString());

        // The view made again, as on return from the back stack: the list loads anew, each app once.
        install(pm, "com.gamma", "Gamma", 0, true);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Waiting for a count other than 2 detects the reload; exactly 3 then means Gamma was
        // added and Alpha and Beta were not listed twice.
        waitFor(() -> fragment.getListView().getAdapter().getCount() != 2);
        assertEquals(3, fragment.getListView().getAdapter().getCount());
    }

    /**
     * Every package gets version 2.1 (21). With launcher set, it also gets a Main activity with a
     * MAIN/LAUNCHER filter, which is what the fragment's launcher check sees.
     */
    private static void install(ShadowPackageManager pm, String pkg, String label, int flags, boolean launcher) {
        PackageInfo info = packageInfo(pkg, label, flags);
        info.versionName = "2.1";
        info.versionCode = 21;
        pm.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }
}
