/*
 * Filters log output through one process-wide minimum priority before handing it to
 * android.util.Log. Each v, d, i, w and e overload forwards its level to println. println drops
 * anything below minLevel and appends the throwable's stack trace to the message. The threshold
 * starts at Log.ERROR, so only error output appears until setLevel lowers it.
 */
package com.garnevo.skewer.util;

import android.support.annotation.IntRange;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

/**
 * The utility class for logging
 */
public final class Liblog {

    /**
     * Compared against each priority in println. For example, with minLevel set to Log.WARN (5), a
     * d call at DEBUG (3) is dropped while w and e calls print.
     */
    @VisibleForTesting
    static int minLevel = Log.ERROR;

    private Liblog() {
        // intentionally empty.
    }

    /**
     * Set min log level
     *
     * @param level min log level (can take Log.VERBOSE - Log.ASSERT).
     */
    public static void setLevel(@IntRange(from = Log.VERBOSE, to = Log.ASSERT) int level) {
        minLevel = level;
    }

    public static void v(String tag, String msg, Throwable tr) {
        println(Log.VERBOSE, tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        println(Log.INFO, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    /**
     * A null throwable leaves the message unchanged. Otherwise the stack trace follows a newline,
     * and both go out in one Log.println call under a single tag and priority.
     */
    static void println(int priority, String tag, String msg, Throwable tr) {
        if (priority < minLevel) {
            return;
        }
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(priority, tag, msg);
    }
}
