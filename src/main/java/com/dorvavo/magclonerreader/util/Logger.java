package com.dorvavo.magclonerreader.util;

import android.util.Log;

/**
 * Static wrappers over android.util.Log where each level can be switched off in one place.
 */
public class Logger {

    /**
     * Only ENABLE_VERBOSE is read, by verbose(); the other flags are never used, since debug,
     * warn, error and trace have empty bodies and info passes false.
     */
    private static final boolean ENABLE_VERBOSE = false;
    private static final boolean ENABLE_DEBUG = true;
    private static final boolean ENABLE_INFO = true;
    private static final boolean ENABLE_WARN = true;
    private static final boolean ENABLE_ERROR = true;
    private static final boolean ENABLE_TRACE = true;
    private static final boolean ENABLE_WTF = true;

    /**
     * Verbose message; verbose logging is disabled, so nothing is written
     *
     * @param tag  The tag to use
     * @param info The message
     */
    public static void verbose(final String tag, final String info) {
        // With ENABLE_VERBOSE false, every call here is a no-op, including the share text and
        // image path logged by ShareHelper.
        verboseIf(tag, info, ENABLE_VERBOSE);
    }

    /**
     * Writes a Verbose message to the Log if allowed
     *
     * @param tag          The tag to use
     * @param info         The message
     * @param printIfTrue, the boolean allows the log to display or not
     */
    public static void verboseIf(final String tag, final String info, boolean printIfTrue) {
        // A null message is dropped rather than passed on to Log; the tag is not checked.
        if (info != null && printIfTrue) {
            Log.v(tag, info);
        }
    }

    /** Debug logging is disabled; does nothing */
    public static void debug(final String tag, final String info) {
    }

    /**
     * Info message; passed on with printing turned off, so nothing is written
     *
     * @param tag  The tag to use
     * @param info The message
     */
    public static void info(final String tag, final String info) {
        // The hard-coded false means info never writes anything; call infoIf with true to get
        // output.
        infoIf(tag, info, false);
    }

    /**
     * Writes a Info message to the Log if allowed
     *
     * @param tag          The tag to use
     * @param info         The message
     * @param printIfTrue, the boolean allows the log to display or not
     */
    public static void infoIf(final String tag, final String info, boolean printIfTrue) {
        if (info != null && printIfTrue) {
            Log.i(tag, info);
        }
    }

    /** Warning logging is disabled; does nothing */
    public static void warn(final String tag, final String info) {
    }

    /** Error logging is disabled; does nothing */
    public static void error(final String tag, final String info) {
    }

    /** Trace logging is disabled; does nothing */
    public static void trace(final String tag, final String info) {
    }

}
