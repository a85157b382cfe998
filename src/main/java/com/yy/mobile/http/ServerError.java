/*
 * RequestError for a non-2xx reply; it keeps statusCode, and errorCode is not stored.
 */
package com.yy.mobile.http;

public class ServerError extends RequestError {
    public final int statusCode;

    public ServerError(String message, int errorCode, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
