package com.dorrero.android.brandmark.core.net.request;

/** Indicates that there was a server error. */
public class ServerError extends ApiError {
	public ServerError() {
	}

	/**
	 * This is an ApiError subtype, so ApiError handlers also receive it.
	 */
	public ServerError(NetworkResponse response) {
		super(response);
	}
}
