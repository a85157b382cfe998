/*
 * Posts runnables to the main thread's Looper, so progress callbacks run on the UI thread.
 */
package com.yy.mobile.http;

import android.os.Handler;
import android.os.Looper;

public class RequestProcessor {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void postToMain(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
