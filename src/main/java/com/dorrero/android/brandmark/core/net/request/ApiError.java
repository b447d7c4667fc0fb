package com.dorrero.android.brandmark.core.net.request;

/** Indicates that there was some error for a service. */
public class ApiError extends RequestError {
	public ApiError() {
	}

	/**
	 * Keeps the server response available through networkResponse.
	 */
	public ApiError(NetworkResponse response) {
		super(response);
	}
}
