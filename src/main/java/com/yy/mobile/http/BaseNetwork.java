/*
 * Runs one blocking request: connects with the request's URL and headers, reads the whole body
 * into memory, and turns any non-2xx status into ServerError. An IOException becomes RequestError,
 * while ServerError, being a RequestError rather than an IOException, passes the catch unchanged.
 * The connection is closed in finally whether the read succeeds or throws.
 */
package com.yy.mobile.http;

import com.yy.base.net.NetworkConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseNetwork {
    public ResponseData performRequest(Request<?> request) throws RequestError {
        NetworkConnection.Connected connected = null;
        try {
            connected = NetworkConnection.connect(request.getUrl(), request.getHeaders());
            int statusCode = connected.getResponseCode();
            byte[] data = entityToBytes(request, connected, statusCode);
            // The body is read before the status check so error replies carry the server's text;
            // e.g. a 404 whose body is "not found" throws ServerError("not found", 404, 404).
            if (statusCode < 200 || statusCode > 299) {
                // new String(data) uses the platform default charset, UTF-8 on Android.
                throw new ServerError(new String(data), statusCode, statusCode);
            }
            return new ResponseData(data);
        } catch (IOException e) {
            throw new RequestError(e);
        } finally {
            if (connected != null) {
                connected.cancel();
            }
        }
    }

    public byte[] entityToBytes(Request<?> request, NetworkConnection.Connected connected, int httpCode) throws IOException, ServerError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connected.getInputStream();
        // in is null when an error reply has no body; the result is then an empty array.
        if (in != null) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
        }
        return out.toByteArray();
    }

    public boolean needProgress(int count, long total, Request<?> request, long progress) {
        // Only the listener and a positive total decide; count and progress are ignored, so an
        // unknown length (-1) never gives progress.
        return request.getProgressListener() != null && total > 0;
    }
}
