/*
 * Static process-wide values that ContextManager fills in and that MLog, HttpLog and
 * BackgroundProcessPref read.
 */
package com.yy.base.env;

import android.content.Context;

public class RuntimeContext {
    public static Context sApplicationContext;
    public static String sAppid;
    public static boolean sIsDebuggable;
}
