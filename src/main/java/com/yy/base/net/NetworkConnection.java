/*
 * Opens an HTTP connection carrying the given request headers and wraps it in Connected, which
 * callers use to read the status, headers and body and then to close it. No method or timeout is
 * set here, so the HttpURLConnection defaults apply (GET).
 */
package com.yy.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkConnection {
    public static Connected connect(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // headers must not be null; an empty map sends only the default headers.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.connect();
        return new Connected(connection);
    }

    public static class Connected {
        private final HttpURLConnection mConnection;

        Connected(HttpURLConnection connection) {
            mConnection = connection;
        }

        public int getResponseCode() throws IOException {
            return mConnection.getResponseCode();
        }

        public InputStream getInputStream() throws IOException {
            // From status 400 up, the body comes from the error stream, which is null when the
            // server sent no body, so callers must handle a null stream.
            return getResponseCode() >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
        }

        public long getContentLength() {
            // Gives -1 when the length is unknown; the long result covers bodies over 2 GB.
            return mConnection.getContentLengthLong();
        }

        public String getResponseHeaderField(String name) {
            return mConnection.getHeaderField(name);
        }

        public void cancel() {
            // Releases the connection; BaseNetwork calls this in finally once the body is read.
            mConnection.disconnect();
        }
    }
}
