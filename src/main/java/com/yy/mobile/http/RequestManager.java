/*
 * Singleton holding the shared RequestProcessor, which is null until init runs, so callers of
 * getRequestProcessor must cope with null.
 */
package com.yy.mobile.http;

import android.content.Context;

import java.io.File;

public class RequestManager {
    private static final RequestManager sInstance = new RequestManager();
    private volatile RequestProcessor mRequestProcessor;

    public static RequestManager instance() {
        return sInstance;
    }

    public void init(Context context, String dir) {
        // Creates the cache subdirectory dir and ignores the mkdirs result; each further call also
        // replaces the processor.
        new File(context.getCacheDir(), dir).mkdirs();
        mRequestProcessor = new RequestProcessor();
    }

    public RequestProcessor getRequestProcessor() {
        return mRequestProcessor;
    }
}
