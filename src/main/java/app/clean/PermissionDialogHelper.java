package app.clean;

import android.app.Activity;
import android.app.Dialog;

import java.util.WeakHashMap;

/** Keeps the permission dialog of each activity, so that it can be closed. */
public class PermissionDialogHelper {
    private static final WeakHashMap<Activity, Dialog> dialogs = new WeakHashMap<>();

    static void keep(Activity activity, Dialog dialog) {
        dialogs.put(activity, dialog);
    }

    public static void dismissDialog(Activity activity) {
        Dialog dialog = dialogs.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
