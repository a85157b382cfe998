/*
 * Fills RuntimeContext from an Android Context; the two setters are independent, so the caller
 * decides when each runs.
 */
package com.yy.mobile.backgroundprocess;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.yy.base.env.RuntimeContext;

public class ContextManager {
    public static void initialize(Context context) {
        RuntimeContext.sAppid = context.getPackageName();
        // FLAG_DEBUGGABLE mirrors android:debuggable in the manifest; the result gates
        // MLog.isLogLevelBlowInfo and HttpLog.isDebug.
        RuntimeContext.sIsDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setApplicationContext(Context context) {
        RuntimeContext.sApplicationContext = context.getApplicationContext();
    }
}
