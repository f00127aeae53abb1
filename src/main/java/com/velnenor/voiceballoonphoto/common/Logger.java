/*
 * Logs through android.util.Log under Constants.TAG. With the debug flag off, only e() writes
 * anything and the other levels return 0. With it on, every message is prefixed with the caller's
 * file name and line.
 */
package com.velnenor.voiceballoonphoto.common;

import android.util.Log;

/**
 * Log module.
 */
public class Logger {
    /**
     * A compile-time constant: setting it to true turns on w, i, d and v and adds the caller
     * prefix to every level.
     */
    private static final boolean IS_DEBUG_LOG_ENABLED = false;

    public static int e(String message) {
        if (IS_DEBUG_LOG_ENABLED) {
            return Log.e(Constants.TAG, getContext() + message);
        } else {
            // Errors are always logged, without the prefix.
            return Log.e(Constants.TAG, message);
        }
    }

    public static int w(String message) {
        if (IS_DEBUG_LOG_ENABLED) {
            return Log.w(Constants.TAG, getContext() + message);
        } else {
            return 0;
        }
    }

    public static int i(String message) {
        if (IS_DEBUG_LOG_ENABLED) {
            return Log.i(Constants.TAG, getContext() + message);
        } else {
            return 0;
        }
    }

    public static int d(String message) {
        if (IS_DEBUG_LOG_ENABLED) {
            return Log.d(Constants.TAG, getContext() + message);
        } else {
            return 0;
        }
    }

    public static int v(String message) {
        if (IS_DEBUG_LOG_ENABLED) {
            return Log.v(Constants.TAG, getContext() + message);
        } else {
            return 0;
        }
    }

    /**
     * Get file name and line number of the caller of this class.
     */
    private static String getContext() {
        String callerClassName =
                new Throwable().getStackTrace()[2].getFileName();
        String callerClassLineNo =
                new Throwable().getStackTrace()[2].getLineNumber()+"";

        return callerClassName + "(" + callerClassLineNo + ") ";
    }
}
