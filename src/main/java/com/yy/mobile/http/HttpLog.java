/*
 * Logging helpers under the fixed tag HttpLog; isDebug follows the app's debuggable flag in
 * RuntimeContext.
 */
package com.yy.mobile.http;

import android.util.Log;

import com.yy.base.env.RuntimeContext;

public class HttpLog {
    private static final String TAG = "HttpLog";

    public static boolean isDebug() {
        return RuntimeContext.sIsDebuggable;
    }

    public static void d(String format, Object... args) {
        // With no args the text is logged as is, so a % in it is not parsed; with args it goes
        // through String.format.
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}
