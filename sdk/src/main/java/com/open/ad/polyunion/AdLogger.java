/*
 * Sends all SDK log lines to android.util.Log under one tag, building each message from varargs,
 * so callers can pass text, values and an exception in any order.
 */
package com.open.ad.polyunion;

import android.util.Log;

/**
 * The SDK's log. Each call joins its arguments with spaces; a Throwable among them is logged with
 * its stack trace.
 */
public class AdLogger {
    public static final String TAG = "cloooud_log";

    public static void debug(Object... args) {
        log(Log.DEBUG, args);
    }

    public static void info(Object... args) {
        log(Log.INFO, args);
    }

    public static void warn(Object... args) {
        log(Log.WARN, args);
    }

    public static void error(Object... args) {
        log(Log.ERROR, args);
    }

    private static void log(int priority, Object... args) {
        StringBuilder sb = new StringBuilder();
        Throwable throwable = null;
        // A null varargs array logs as the single word "null" instead of throwing.
        for (Object arg : args == null ? new Object[]{null} : args) {
            // Only the first Throwable adds a stack trace; every argument, Throwables included, is
            // still appended through its toString.
            if (arg instanceof Throwable && throwable == null) {
                throwable = (Throwable) arg;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(arg);
        }
        if (throwable != null) {
            sb.append('\n').append(Log.getStackTraceString(throwable));
        }
        Log.println(priority, TAG, sb.toString());
    }
}
