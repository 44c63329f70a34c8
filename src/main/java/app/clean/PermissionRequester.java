/*
 * Builder that checks a set of permissions and routes the outcome to the activity's annotated
 * methods by reflection. A caller sets requestCode and permissions, then calls request. If
 * anything is missing, the system dialog opens, and the activity must pass its result to onResult,
 * which picks the outcome and hands it to invoke.
 */
package app.clean;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Asks for permissions and calls the activity's method marked for the outcome and request code:
 * PermissionGrantedCode when all are granted, PermissionDeniedCode when one is denied, and
 * PermissionNeverAskAgainCode when one is denied for good.
 */
public class PermissionRequester {
    private final Activity activity;
    /**
     * Stays 0 until requestCode is called; invoke compares it with each annotation's value.
     */
    private int requestCode;
    private String[] permissions;

    private PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequester with(Activity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequester permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * permissions must be set before this call. When every permission is already granted, the
     * granted handler runs at once and no dialog opens.
     */
    public void request() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the whole array, not only the missing permission, under the same
                // request code.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        invoke(activity, PermissionGrantedCode.class, requestCode);
    }

    public static void onResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Class<? extends Annotation> outcome = PermissionGrantedCode.class;
        // Never-ask-again wins over a plain denial: the loop stops at the first permission the
        // system will no longer ask for, while a plain denial keeps scanning. For example,
        // granted, then denied with rationale, then denied without rationale, ends as
        // PermissionNeverAskAgainCode. An empty result array leaves the outcome as granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    outcome = PermissionNeverAskAgainCode.class;
                    break;
                }
                outcome = PermissionDeniedCode.class;
            }
        }
        invoke(activity, outcome, requestCode);
    }

    private static void invoke(Activity activity, Class<? extends Annotation> outcome, int requestCode) {
        for (Method method : activity.getClass().getMethods()) {
            Annotation mark = method.getAnnotation(outcome);
            try {
                // Reads value() by reflection because outcome may be any of the three annotation
                // types. getMethods only sees public methods, inherited ones included. A failure
                // is logged and the loop goes on to the next method.
                if (mark != null && (int) outcome.getMethod("value").invoke(mark) == requestCode) {
                    method.invoke(activity);
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }
}
