package com.dorrero.android.brandmark.core.net.request;

/** Any error relating to connecting to the server. */
public class ConnectionError extends RequestError {
    public ConnectionError() {}

    /**
     * Keeps the underlying exception as the cause; networkResponse stays null.
     */
    public ConnectionError(Throwable cause) {
        super(cause);
    }
}
