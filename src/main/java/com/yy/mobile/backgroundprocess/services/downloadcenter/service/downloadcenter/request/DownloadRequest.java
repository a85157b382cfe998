/*
 * Download request whose callbacks only log what happens during a transfer: start, end, resume
 * offset, HTTP reply, received size, rename failure and out-of-space errors. Failures go to
 * MLog.error and the rest to MLog.info, all under the tag DownloadRequest, which the download
 * tests search. A subclass acts on an event by overriding its hook, as the cancel test does with
 * onReceivedSizeUpdated.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

import com.yy.base.logger.MLog;
import com.yy.base.net.NetworkConnection;
import com.yy.mobile.http.Request;
import com.yy.mobile.http.RequestError;

public class DownloadRequest extends Request<String> {
    private static final String TAG = "DownloadRequest";

    public DownloadRequest(String url) {
        super(url);
    }

    public void onPerform() {
        MLog.info(TAG, "onPerform %s", getUrl());
    }

    public void onPerformEnd(RequestError error) {
        // A non-null error marks a failed transfer; its toString, class name first, is what gets
        // logged.
        if (error != null) {
            MLog.error(TAG, "onPerformEnd " + error);
        } else {
            MLog.info(TAG, "onPerformEnd %s", getUrl());
        }
    }

    public void onRange(long startPos) {
        MLog.info(TAG, "onRange %d", startPos);
    }

    public void onHttpResponsed(int statusCode, Request<?> request, NetworkConnection.Connected connected) {
        MLog.info(TAG, "onHttpResponsed %d %s", statusCode, request.getUrl());
    }

    public void onReceivedSizeUpdated(long size) {
        MLog.info(TAG, "onReceivedSizeUpdated %d", size);
    }

    public void onRenameError(boolean tempFileExisted, long tempFileSize) {
        // Both values are logged so a failed rename can be told apart by whether the temp file was
        // there and how large it was.
        MLog.error(TAG, "onRenameError tempFileExisted:" + tempFileExisted + " tempFileSize:" + tempFileSize);
    }

    public void onIOExceptionWithNoSpace(String spaceMsg) {
        MLog.error(TAG, "onIOExceptionWithNoSpace " + spaceMsg);
    }
}
