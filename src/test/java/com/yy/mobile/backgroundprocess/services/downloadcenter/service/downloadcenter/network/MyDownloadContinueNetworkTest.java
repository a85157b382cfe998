/*
 * Drives MyDownloadContinueNetwork against a local HttpServer that serves a fixed 64 KiB random
 * body. Downloads go to file.bin by way of file.bin.tmp in the cache dir. The tests cover error
 * replies, cancellation, resuming from an existing temp file (including offsets past 2 GiB),
 * progress delivered on the main thread and a speed limit that is changed mid-transfer. The server
 * records each request's Range header in range, so a test can tell a fresh download from a resumed
 * one.
 */
package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.network;

import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.DownloadRequest;
import com.yy.mobile.http.ProgressInfo;
import com.yy.mobile.http.RequestError;
import com.yy.mobile.http.RequestManager;
import com.yy.mobile.http.ServerError;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyDownloadContinueNetworkTest {
    /**
     * Re-filled in setUp from Random(1), so every test compares against the same known bytes.
     */
    private static final byte[] BODY = new byte[64 * 1024];
    /**
     * 2^31, one past Integer.MAX_VALUE, so the /big path checks resume offsets that overflow an
     * int.
     */
    private static final long BIG = 1L << 31;
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private final File file = new File(dir, "file.bin");
    private final File tmp = new File(dir, "file.bin.tmp");
    private HttpServer server;
    private String url;
    /**
     * Written by the server thread and read by the test thread, hence volatile; holds the last
     * request's Range header, or null when none was sent.
     */
    private volatile String range;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(BODY);
        // Port 0 lets the OS pick a free port, which url reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            range = exchange.getRequestHeaders().getFirst("Range");
            // /big claims a length of BIG plus 64 KiB but only ever sends the last BODY.length
            // bytes, so a request there must start at BIG or later.
            long size = path.equals("/big") ? BIG + BODY.length : BODY.length;
            // Keeps only the digits, e.g. "bytes=1000-" gives 1000; only an open-ended range with
            // one number is understood.
            long start = range == null ? 0 : Long.parseLong(range.replaceAll("\\D", ""));
            // Offset into BODY where the reply starts: /file resumed at 1000 gives 1000, and /big
            // resumed at BIG gives 0.
            int from = (int) (start - (size - BODY.length));
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
            }
            // /missing answers 404 with the full body; /short declares twice BODY's length but
            // sends only BODY, so the client gets a short read; a Range header turns 200 into 206.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : range == null ? 200 : 206,
                    path.equals("/short") ? BODY.length * 2 : size - start);
            exchange.getResponseBody().write(BODY, from, BODY.length - from);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MyDownloadContinueNetwork network(String path, DownloadRequest request) {
        // Each call re-runs init, so a RequestProcessor exists for posting progress.
        RequestManager.instance().init(RuntimeEnvironment.getApplication(), "http");
        return new MyDownloadContinueNetwork(path, request);
    }

    private static boolean errorLogged(String text) {
        // Matches only ERROR-level entries under the DownloadRequest tag, where DownloadRequest
        // logs its failures.
        return ShadowLog.getLogsForTag("DownloadRequest").stream().anyMatch(item -> item.type == Log.ERROR && item.msg.contains(text));
    }

    @Test
    public void badRepliesAndFailuresReachTheCaller() {
        // Runs first by name order, before any init, so the processor is still null and the
        // request must fail with "request params error".
        DownloadRequest beforeInit = new DownloadRequest(url + "/file");
        RequestError error = assertThrows(RequestError.class,
                () -> new MyDownloadContinueNetwork(file.getPath(), beforeInit).performRequest(beforeInit));
        assertTrue(error.getMessage().contains("request params error"));

        DownloadRequest missing = new DownloadRequest(url + "/missing");
        assertEquals(404, assertThrows(ServerError.class, () -> network(file.getPath(), missing).performRequest(missing)).statusCode);
        // The 404 must also reach onPerformEnd, whose error log starts with the exception's class
        // name.
        assertTrue(errorLogged("onPerformEnd com.yy.mobile.http.ServerError"));

        DownloadRequest shortBody = new DownloadRequest(url + "/short");
        error = assertThrows(ServerError.class, () -> network(file.getPath(), shortBody).performRequest(shortBody));
        // A body shorter than the declared length must also surface as a ServerError.
        assertTrue(error.getMessage().contains("less than contentLength"));

        DownloadRequest noDir = new DownloadRequest(url + "/file");
        // The parent directory does not exist, so writing the temp file must fail with an
        // IOException wrapped in RequestError, and a space report must be logged through
        // onIOExceptionWithNoSpace.
        error = assertThrows(RequestError.class,
                () -> network(new File(dir, "missing/file.bin").getPath(), noDir).performRequest(noDir));
        assertTrue(error.getCause() instanceof IOException);
        assertTrue(errorLogged("onIOExceptionWithNoSpace iTSpace:"));
    }

    @Test
    public void cancelKeepsTempFileUntilDeleted() throws Exception {
        // Cancels on the first received-size update, so the transfer stops after a partial read.
        DownloadRequest request = new DownloadRequest(url + "/file") {
            @Override
            public void onReceivedSizeUpdated(long size) {
                cancel();
            }
        };
        MyDownloadContinueNetwork network = network(file.getPath(), request);
        // A canceled download returns empty data, keeps the partial temp file for a later resume
        // and never creates the final file.
        assertEquals(0, network.performRequest(request).data.length);
        assertTrue(tmp.length() > 0 && tmp.length() < BODY.length);
        assertFalse(file.exists());

        // deleteTempFile is how the caller drops that partial data.
        network.deleteTempFile();
        assertFalse(tmp.exists());
    }

    @Test
    public void downloadsAndResumesFromTempFile() throws Exception {
        DownloadRequest request = new DownloadRequest(url + "/file");
        // A complete download returns the target path's bytes as its data and sends no Range
        // header.
        assertArrayEquals(file.getPath().getBytes(), network(file.getPath(), request).performRequest(request).data);
        assertNull(range);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(tmp.exists());

        file.delete();
        // Seeding tmp with the first 1000 bytes must make the next run ask for "bytes=1000-" and
        // append the remaining 64536 bytes.
        Files.write(tmp.toPath(), Arrays.copyOf(BODY, 1000));
        network(file.getPath(), request).performRequest(request);
        assertEquals("bytes=1000-", range);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(tmp.exists());

        file.delete();
        // A temp file set to BIG bytes without writing data forces a resume offset above
        // Integer.MAX_VALUE; the server sends only the tail, which must land at offset BIG.
        try (RandomAccessFile big = new RandomAccessFile(tmp, "rw")) {
            big.setLength(BIG);
        }
        DownloadRequest bigRequest = new DownloadRequest(url + "/big");
        network(file.getPath(), bigRequest).performRequest(bigRequest);
        assertEquals("bytes=" + BIG + "-", range);
        try (RandomAccessFile big = new RandomAccessFile(file, "r")) {
            byte[] tail = new byte[BODY.length];
            big.seek(BIG);
            big.readFully(tail);
            assertArrayEquals(BODY, tail);
            assertEquals(BIG + BODY.length, big.length());
        }
        // Deleted at once so the 2 GiB file does not outlive the test.
        file.delete();
    }

    @Test
    public void reportsProgressOnMainThread() throws Exception {
        List<ProgressInfo> reports = new ArrayList<>();
        DownloadRequest request = new DownloadRequest(url + "/file");
        request.setProgressListener(info -> {
            // Fails the test if a progress callback runs anywhere but the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            reports.add(info);
        });
        MyDownloadContinueNetwork network = network(file.getPath(), request);
        // A 60-second interval outlasts the whole download, so only the final full-size report is
        // expected.
        network.setProgressInterval(60_000);
        network.performRequest(request);
        // Progress is posted to the main looper; idling it runs the queued callbacks before
        // reports is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, reports.size());
        assertEquals(BODY.length, reports.get(0).getProgress());
        assertEquals(BODY.length, reports.get(0).getTotal());
    }

    @Test
    public void throttledDownloadWakesOnNewLimit() throws Exception {
        DownloadRequest request = new DownloadRequest(url + "/file");
        MyDownloadContinueNetwork network = network(file.getPath(), request);
        // A limit of 1 must keep the transfer unfinished after one second.
        network.setTaskSpeedLimitPerMicsecondValue(1);
        Thread download = new Thread(() -> {
            try {
                network.performRequest(request);
            } catch (RequestError e) {
                // Rethrown unchecked because a Runnable cannot throw RequestError; this ends the
                // thread rather than failing the test directly.
                throw new RuntimeException(e);
            }
        });
        download.start();
        download.join(1000);
        assertTrue(download.isAlive());

        // Setting -1 must wake the waiting transfer and let it finish within two seconds.
        network.setTaskSpeedLimitPerMicsecondValue(-1);
        download.join(2000);
        assertFalse(download.isAlive());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }
}
