/*
 * Thin wrappers over android.util.Log under a caller-given tag; info always runs its format
 * through String.format, even when no args are given.
 */
package com.yy.base.logger;

import android.util.Log;

import com.yy.base.env.RuntimeContext;

public class MLog {
    /**
     * True only after ContextManager.initialize found the app debuggable; false before it runs.
     */
    public static boolean isLogLevelBlowInfo() {
        return RuntimeContext.sIsDebuggable;
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }
}
