/*
 * Routes the package's logging to android.util.Log, with one static method per severity and many
 * aliases that forward to those methods. Each two-argument method logs a tag and a message. Each
 * three-argument method also passes a throwable, which Android appends as a stack trace. The
 * aliases add no behavior of their own, so changing a base method such as warn or error changes
 * every alias built on it.
 */
package com.apptimize;

class Log {
    static int counter;
    static int flowCounter;
    static int mode;
    static int state;
    static int classInstrumented;
    static int flowState;

    /**
     * Verbose and debug map to Android's two lowest priorities, v and d.
     */
    static void verbose(String tag, String msg) { android.util.Log.v(tag, msg); }
    static void verbose(String tag, String msg, Throwable t) { android.util.Log.v(tag, msg, t); }
    static void debug(String tag, String msg) { android.util.Log.d(tag, msg); }
    static void debug(String tag, String msg, Throwable t) { android.util.Log.d(tag, msg, t); }
    static void info(String tag, String msg) { android.util.Log.i(tag, msg); }
    static void info(String tag, String msg, Throwable t) { android.util.Log.i(tag, msg, t); }
    /**
     * notice has no Android level of its own, so it logs at info priority just like info.
     */
    static void notice(String tag, String msg) { android.util.Log.i(tag, msg); }
    static void warn(String tag, String msg) { android.util.Log.w(tag, msg); }
    static void warn(String tag, String msg, Throwable t) { android.util.Log.w(tag, msg, t); }
    static void error(String tag, String msg) { android.util.Log.e(tag, msg); }
    static void error(String tag, String msg, Throwable t) { android.util.Log.e(tag, msg, t); }
    /**
     * severe logs at the same error priority as error; the two differ only in name.
     */
    static void severe(String tag, String msg) { android.util.Log.e(tag, msg); }
    static void severe(String tag, String msg, Throwable t) { android.util.Log.e(tag, msg, t); }
    /**
     * critical uses Log.wtf, which depending on system settings can do more than write a log line,
     * so keep it for conditions that must never occur.
     */
    static void critical(String tag, String msg) { android.util.Log.wtf(tag, msg); }
    /**
     * The aliases from here on only forward to warn, error or info. Note that log, exception,
     * logException and e all log at error priority, although their names do not say so.
     */
    static void developerWarning(String tag, String msg) { warn(tag, msg); }
    static void warning(String tag, String msg) { warn(tag, msg); }
    static void warnWithCause(String tag, String msg, Throwable t) { warn(tag, msg, t); }
    static void errorWithCause(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void errorWithException(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void infoWithException(String tag, String msg, Throwable t) { info(tag, msg, t); }
    static void exception(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void log(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void logException(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void logError(String tag, String msg, Throwable t) { error(tag, msg, t); }
    static void logInfo(String tag, String msg) { info(tag, msg); }
    static void logWarning(String tag, String msg) { warn(tag, msg); }
    static void logMessage(String tag, String msg) { info(tag, msg); }
    static void logFailure(String tag, String msg) { error(tag, msg); }
    static void e(String tag, String msg) { error(tag, msg); }
}
