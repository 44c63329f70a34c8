/*
 * Static helpers that write to the Android log at debug, info or error level; the extra method
 * names all pass through to d, i or e. Messages go through String.valueOf, so a null message is
 * logged as the text "null" instead of failing.
 */
package app.clean;

import android.util.Log;

/** The app's log: every form the files call writes through d or e. */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String msg) {
        // Messages without a tag are logged under the fixed tag "Logger".
        d("Logger", msg);
    }

    public static void log(Throwable e) {
        logError(e);
    }

    public static void logDebug(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logError(Throwable e) {
        // Passes the throwable as well, so its stack trace is logged along with its text.
        Log.e("Logger", String.valueOf(e), e);
    }
}
