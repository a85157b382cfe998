/*
 * Holds a URL, mutable request headers, a cancel flag and an optional progress listener. Network
 * code reads the URL and headers, polls isCanceled, and calls postProgress, which forwards a
 * ProgressInfo to the listener through the shared RequestProcessor's main-thread handler.
 */
package com.yy.mobile.http;

import java.util.HashMap;
import java.util.Map;

public class Request<T> {
    private final String mUrl;
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * volatile so a cancel() made on one thread is seen by the thread running the transfer.
     */
    private volatile boolean mCanceled;
    private ProgressListener mProgressListener;

    public Request(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so headers are added by putting into it before the request runs.
        return mHeaders;
    }

    /**
     * Looked up on each call, so it is null until RequestManager.init runs and follows any later
     * init.
     */
    public RequestProcessor getRequestProcessor() {
        return RequestManager.instance().getRequestProcessor();
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void cancel() {
        mCanceled = true;
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    public void postProgress(final ProgressInfo info) {
        // Read once into a local so the posted Runnable calls the listener set at post time, even
        // if it is replaced before the main thread runs it.
        final ProgressListener listener = mProgressListener;
        RequestProcessor processor = getRequestProcessor();
        // Progress is dropped when no listener is set or when RequestManager.init has not run,
        // because the processor is then null.
        if (listener != null && processor != null) {
            processor.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(info);
                }
            });
        }
    }

    public interface ProgressListener {
        void onProgress(ProgressInfo info);
    }
}
