/*
 * Base exception for failed requests. Only the response constructor stores a NetworkResponse and
 * the others leave it null, while the network time can be set only from within the package.
 */
package com.dorrero.android.brandmark.core.net.request;

public class RequestError extends Exception{
	/**
	 * Network response for this error, or null.
	 */
	public final NetworkResponse networkResponse;

	private long networkTimeMs;

	public RequestError() {
		networkResponse = null;
	}

	public RequestError(NetworkResponse response) {
		networkResponse = response;
	}

	public RequestError(Throwable cause) {
		super(cause);
		networkResponse = null;
	}

	/* package */void setNetworkTimeMs(long networkTimeMs) {
		this.networkTimeMs = networkTimeMs;
	}
	
}
