/*
 * Static access to the Context that BaseApplication holds; getContext is only an alias.
 */
package app.clean;

import android.content.Context;

import com.lannevel.box.BaseApplication;

public class AppContext {
    public static Context get() {
        return BaseApplication.getContext();
    }

    public static Context getContext() {
        return get();
    }
}
