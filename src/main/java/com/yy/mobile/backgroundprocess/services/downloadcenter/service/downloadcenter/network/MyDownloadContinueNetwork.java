/*
 * Downloads a response body into a temporary file named after the target with .tmp appended. It
 * resumes from that file's current length with an HTTP Range request and renames the file to the
 * target once the body is complete. performRequest wraps performTheRequest with start and end
 * callbacks on the DownloadRequest; performTheRequest sets or clears the Range header before the
 * base network runs the request. entityToBytes reports the response and hands the body to
 * entityToBytesInner, which seeks to the Content-Range offset, writes the stream, posts throttled
 * progress and applies an optional speed limit. The limit can be changed from another thread,
 * which wakes a download thread sleeping under the old limit.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.network;

import com.yy.base.logger.MLog;
import com.yy.base.net.NetworkConnection;
import com.yy.mobile.backgroundprocess.services.downloadcenter.base.DownloadUtil;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.DownloadRequest;
import com.yy.mobile.http.BaseNetwork;
import com.yy.mobile.http.HttpLog;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.Request;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.ResponseData;
import com.yy.mobile.http.ServerError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class MyDownloadContinueNetwork extends BaseNetwork {
    private static final String TAG = "MyDownloadContinueNetwo";

    public static final String CONTENT_RANGE = "Content-Range";
    public static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
    public static final String TMP_SURFIX = ".tmp";
    private DownloadRequest mRequest;
    private long mStartPos;
    protected RandomAccessFile mRandomAccessFile;
    protected String mDownloadFilePath;
    protected String mDownloadFileTempPath;
    /**
     * Bytes allowed per millisecond, since it is multiplied by elapsed currentTimeMillis time;
     * zero or below disables throttling.
     */
    private long mSpeedLimitValuePerMicSecond = -1;
    /**
     * Minimum milliseconds between progress posts, apart from the final one.
     */
    private long mProgressInterval = 1000;
    /**
     * Thread currently sleeping for the speed limit, or null; read and written only while holding
     * this object's lock.
     */
    private Thread mCurSleepThread;

    public MyDownloadContinueNetwork(String downloadFilePath, DownloadRequest request) {
        super();
        mRequest = request;
        mDownloadFilePath = downloadFilePath;
        mDownloadFileTempPath = createTempPath(mDownloadFilePath);
    }

    public void setStartPos(long startPos) {
        this.mStartPos = startPos;
    }

    public void deleteTempFile() {
        File tmp = new File(mDownloadFileTempPath);
        if (tmp.exists() && tmp.isFile()) {
            tmp.delete();
        }
    }

    /**
     * Interrupts a pending throttle sleep only when the limit actually changes, so the new value
     * applies at the next check instead of after the old sleep ends; the field is cleared so the
     * same thread is not interrupted twice.
     */
    public synchronized void setTaskSpeedLimitPerMicsecondValue(long value) {
        long old = mSpeedLimitValuePerMicSecond;
        this.mSpeedLimitValuePerMicSecond = value;
        if (old != value && mCurSleepThread != null) {
            try {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("lllllllllllllll", "mCurSleepThread.interrupt");
                }
                mCurSleepThread.interrupt();
            } catch (Exception e) {
                MLog.error(TAG, e);
            } finally {
                mCurSleepThread = null;
            }
        }
    }

    public void setProgressInterval(long value) {
        // Zero and negative intervals are ignored, keeping the previous value.
        if (value > 0) {
            mProgressInterval = value;
        }
    }

    protected static String createTempPath(String orginalPath) {
        // For example, a/b.apk becomes a/b.apk.tmp.
        return orginalPath.concat(TMP_SURFIX);
    }

    public ResponseData performTheRequest(Request<?> request) throws RequestError {
        try {
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info("MyDownloadContinueNetwork", "performTheRequest %s", request.getUrl());
            }

            // An existing temp file's length becomes the resume point, overriding any value given
            // to setStartPos; bytes=N- is only sent when N is above zero, though onRange receives
            // 0 as well.
            File tmp = new File(mDownloadFileTempPath);
            if (tmp.exists() && tmp.isFile()) {
                mStartPos = tmp.length();
                if (mStartPos > 0) {
                    if (HttpLog.isDebug()) {
                        HttpLog.d("Last progress = " + mStartPos);
                    }
                    request.getHeaders().put("Range", "bytes=" + mStartPos + "-");
                }
                mRequest.onRange(mStartPos);
            } else {
                // No temp file means a fresh download: onRange gets -1, an empty file is created,
                // and any Range left from an earlier attempt is removed.
                mRequest.onRange(-1);
                tmp.createNewFile();
                request.getHeaders().remove("Range");
            }
        } catch (Exception e) {
            // Failures here are only logged; the request still goes out, possibly without a Range
            // header.
            HttpLog.e(e, "Load config file error");
        }
        return super.performRequest(request);
    }

    public void initRandomAccessFile() throws IOException {
        File tmp = new File(mDownloadFileTempPath);
        // Existing content is kept, because rw mode does not truncate and opens at position 0, so
        // seekLocationAndReturn decides where writing starts.
        if (!tmp.exists() || !tmp.isFile()) {
            boolean result = tmp.createNewFile();
            if (!result) {
                MLog.error(TAG, "tempFile.createNewFile() error");
            }
        }
        mRandomAccessFile = new RandomAccessFile(tmp, "rw");
    }

    @Override
    public ResponseData performRequest(Request<?> request) throws RequestError {
        if (mRequest != null) {
            mRequest.onPerform();
        }

        ResponseData result = null;
        try {
            result = performTheRequest(request);
            if (mRequest != null) {
                mRequest.onPerformEnd(null);
            }
            return result;
        } catch (RequestError e) {
            // Only RequestError reaches onPerformEnd as a failure; other exceptions pass up
            // without the end callback.
            if (mRequest != null) {
                mRequest.onPerformEnd(e);
            }
            throw e;
        }
    }

    public byte[] entityToBytesInner(Request<?> request, NetworkConnection.Connected connected) throws IOException, ServerError {
        int statusCode = connected.getResponseCode();

        if (request != null) {
            if (MLog.isLogLevelBlowInfo())
                MLog.info("MyDownloadContinueNetwork", "entityToBytesInner %d %s", statusCode, request.getUrl());
        }

        // Responses outside 2xx go to the base handling without opening or changing the temp file.
        if (statusCode < 200 || statusCode > 299) {
            return super.entityToBytes(request, connected, statusCode);
        }

        if (request == null || request.getRequestProcessor() == null) {
            throw new IOException("request params error");
        }

        InputStream bin;
        if (HttpLog.isDebug()) {
            HttpLog.d("Start continue download url=" + request.getUrl());
        }

        if (HttpLog.isDebug()) {
            HttpLog.d("Download file tmp path " + mDownloadFileTempPath);
        }

        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE / 2];
        int count;
        long total = 0;
        long progress = 0;
        long hasReadCount = 0;
        try {
            bin = connected.getInputStream();
            if (bin == null) {
                throw new ServerError("input stream is null", 111, statusCode);
            }

            initRandomAccessFile();
            // progress starts at the server-confirmed offset, so total is the full file size. With
            // 1000 bytes resumed, Content-Range bytes 1000-4999/5000 and a content length of 4000,
            // writing starts at offset 1000 and total is 5000. Without a Content-Range both stay
            // relative to offset 0, so the temp file is overwritten from its start.
            progress = seekLocationAndReturn(connected);
            long contentLength = connected.getContentLength();
            total = contentLength + progress;

            if (HttpLog.isDebug()) {
                HttpLog.d("Download content length %d", total);
            }
            long time = System.currentTimeMillis();
            long startTime = time;
            long lastSleepTime = -1;
            long curTime = -1;
            long exceedSize = -1;
            Thread curThread = Thread.currentThread();
            while ((count = bin.read(buffer)) != -1) {
                long speedLimitValue = mSpeedLimitValuePerMicSecond;
                // Cancelling returns an empty array and leaves the partial temp file in place, so
                // a later attempt can resume from it.
                if (request.isCanceled()) {
                    if (HttpLog.isDebug()) {
                        HttpLog.d("MyDownloadContinueNetwork Download cancel. %s ", request.getUrl());
                    }
                    connected.cancel();
                    return new byte[0];
                }

                mRandomAccessFile.write(buffer, 0, count);
                progress += count;
                hasReadCount += count;

                if (mRequest != null) {
                    mRequest.onReceivedSizeUpdated(progress);
                }

                curTime = System.currentTimeMillis();
                // The final chunk always posts progress; earlier ones post only if needProgress
                // agrees and the interval has passed since the last post.
                if (progress == total || (needProgress(count, total, request, progress) && (curTime - time) >= mProgressInterval)) {
                    time = curTime;
                    ProgressInfo progressInfo = new ProgressInfo(progress, total);
                    request.postProgress(progressInfo);
                }

                // lastSleepTime starts at -1, so checks begin at once, and after each sleep the
                // next check waits more than 1000 ms. Example: at 100 bytes/ms after 2000 ms,
                // 250000 bytes read exceed the 200000 allowed by 50000, giving a 500 ms sleep.
                // Only bytes and time of this session count, not resumed bytes.
                if (curThread != null && speedLimitValue > 0 && (curTime - lastSleepTime) > 1000) {//每秒钟进行一次清算
                    exceedSize = hasReadCount - (curTime - startTime) * speedLimitValue;
                    if (exceedSize > 0) {//超过设置的下载速度
                        lastSleepTime = curTime;
                        try {
                            if (MLog.isLogLevelBlowInfo()) {
                                MLog.info("lllllllllllllll", "sleep:%d hasReadCount :%d timeGap:%d", exceedSize / speedLimitValue,
                                        hasReadCount, (curTime - startTime));
                            }
                            // Published so setTaskSpeedLimitPerMicsecondValue can interrupt this
                            // sleep, and cleared afterwards together with an interrupt that came
                            // too late for the sleep.
                            synchronized (this) {
                                mCurSleepThread = curThread;
                            }
                            Thread.sleep(exceedSize / speedLimitValue);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (this) {
                                mCurSleepThread = null;
                                Thread.interrupted();
                            }
                        }
                    }
                }
            }

            bin.close();

            // A short body is only detected when the content length is positive; otherwise
            // reaching end of stream counts as complete.
            if (contentLength > 0 && progress < total) {
                throw new ServerError("Download progress less than contentLength " + progress + "/" + total, 60,
                        statusCode);
            }

            if (HttpLog.isDebug()) {
                HttpLog.d("File download completed");
            }
            File tempFile = new File(mDownloadFileTempPath);
            boolean tempFileExisted = tempFile.exists() && tempFile.isFile();
            long tempFileSize = tempFile.length();
            // A failed rename is reported to the request with the temp file's state but does not
            // fail the download; the target path is still returned.
            boolean renameResult = tempFile.renameTo(new File(mDownloadFilePath));
            if (!renameResult && mRequest != null) {
                mRequest.onRenameError(tempFileExisted, tempFileSize);
            }

            if (HttpLog.isDebug()) {
                HttpLog.d("File rename completed ");
            }

            if (HttpLog.isDebug()) {
                HttpLog.d("File download completed url:%s, total size:%d, consume time:%d", request.getUrl(), hasReadCount, (curTime - startTime));
            }
            // The result is the target path encoded in the platform default charset, not the file
            // content.
            return mDownloadFilePath.getBytes();
        } catch (IOException e) {
            HttpLog.e("Download file: " + e.toString());
            File downloadDir = new File(mDownloadFilePath).getParentFile();
            long internalTotalSpace = DownloadUtil.getTotalInternalSpace();
            long internalAvailabeSpace = DownloadUtil.getAvailableInternalSpace();
            long dirUsableSpace = downloadDir != null ? DownloadUtil.getUsableSpace(downloadDir) : 0L;
            String spaceMsg = "iTSpace:" + internalTotalSpace + " iASpace:" + internalAvailabeSpace + " dUSpace:" + dirUsableSpace;
            HttpLog.e("Download IOError: " + spaceMsg);
            // Low space is reported when the usable-space figure is under 5*1024 or, multiplied by
            // 1024, under the bytes still missing; the IOException is rethrown either way.
            if ((dirUsableSpace < 5 * 1024L || (dirUsableSpace * 1024L < total - progress))) {
                if (mRequest != null) {
                    mRequest.onIOExceptionWithNoSpace(spaceMsg);
                }
            }
            throw e;
        } finally {
            // Closes the file on normal return, on cancel and on every thrown error.
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
        }
    }

    @Override
    public byte[] entityToBytes(Request<?> request, NetworkConnection.Connected connected, int httpCode) throws IOException, ServerError {
        // onHttpResponsed is called before the body is read, for every status including non-2xx.
        if (connected != null) {
            int statusCode = connected.getResponseCode();
            if (request != null) {
                if (mRequest != null) {
                    mRequest.onHttpResponsed(statusCode, request, connected);
                }
            }
        }

        return entityToBytesInner(request, connected);
    }

    /**
     * Parses the start offset from a header like bytes 1000-4999/5000: splitting on the space and
     * then the dash yields 1000. An unparsable number gives 0 and a negative one is clamped to 0,
     * and both still seek. A missing header, or one without a space-separated part containing a
     * dash, returns 0 without seeking. mRandomAccessFile must already be open.
     */
    public long seekLocationAndReturn(NetworkConnection.Connected connected) throws IOException {
        long seekLocation = 0;
        if (connected.getResponseHeaderField(CONTENT_RANGE) != null) {
            String rangeValue = connected.getResponseHeaderField(CONTENT_RANGE);
            HttpLog.v("seekLocationAndReturn rangeValue = " + rangeValue);
            String[] rangeValues = rangeValue.split(" ");
            if (rangeValues.length > 1) {
                if (rangeValues[1].contains("-")) {
                    String bytesString = rangeValues[1].split("-")[0];
                    try {
                        seekLocation = Long.parseLong(bytesString);
                    } catch (NumberFormatException e) {
                        HttpLog.e(e, "Range number parse error");
                    }
                    HttpLog.v("SeekLocation = " + seekLocation);

                    if (seekLocation < 0) {
                        seekLocation = 0;
                    }
                    mRandomAccessFile.seek(seekLocation);
                }
            }
        }

        return seekLocation;
    }

}
