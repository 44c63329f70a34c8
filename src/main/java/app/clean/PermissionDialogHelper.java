package app.clean;

import android.app.Activity;

/**
 * HomeActivity's permission handlers close the permission dialog through here. The only one the app
 * shows, the never-ask dialog, stays until the user closes it, so there is nothing to close.
 */
public class PermissionDialogHelper {
    public static void dismissDialog(Activity activity) {
    }
}
