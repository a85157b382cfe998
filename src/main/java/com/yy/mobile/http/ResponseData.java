/*
 * Wraps a response body; the array is kept as given, not copied.
 */
package com.yy.mobile.http;

public class ResponseData {
    public final byte[] data;

    public ResponseData(byte[] data) {
        this.data = data;
    }
}
