package com.dorrero.android.brandmark.core.net.request;

/** Indicates that a timeout has occurred while connecting to server. */
public class TimeoutError extends ConnectionError {
    /**
     * This is a ConnectionError subtype, so connection handlers also catch timeouts.
     */
    public TimeoutError() {}

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
