package mobi.lannevel.logging;

import android.util.Log;

/**
 * The app's log: each message goes to {@link Log} under its tag. A message given arguments is a
 * {@link String#format} pattern.
 */
public final class Logger {

    private Logger() {
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void trace(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public static void verbose(String tag, String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public static void debug(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void warn(String tag, Throwable throwable, String message, Object... args) {
        Log.w(tag, format(message, args), throwable);
    }

    public static void warning(String tag, String message, Object... args) {
        warn(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }
}
