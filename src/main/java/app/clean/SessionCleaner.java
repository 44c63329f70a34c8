package app.clean;

import com.melneza.retrofithttp.CookieUtils;

/** Drops what a signed-in session left behind: every kept cookie but yid, which the account handles itself. */
public class SessionCleaner {
    public static void clear() {
        for (String name : CookieUtils.names()) {
            if (!"yid".equals(name)) {
                CookieUtils.removeCookie(name);
            }
        }
    }
}
