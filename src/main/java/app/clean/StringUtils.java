/*
 * String checks built on TextUtils that accept null.
 */
package app.clean;

import android.text.TextUtils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** Whether value is the given key. */
    public static boolean matchesKey(String key, String value) {
        // A null key never matches, even when value is null too.
        return key != null && key.equals(value);
    }
}
