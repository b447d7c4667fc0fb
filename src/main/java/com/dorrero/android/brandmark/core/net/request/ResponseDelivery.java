package com.dorrero.android.brandmark.core.net.request;

/**
 * Delivers responses and errors for requests.
 */
public interface ResponseDelivery {
	/**
	 * Delivers a response for the given request.
	 */
	void postResponse(Request<?> request, ResponseListener<?> response);

	/**
	 * Delivers a response for the given request, together with the provided
	 * Runnable.
	 */
	void postResponse(Request<?> request, ResponseListener<?> response,
			Runnable runnable);

	/**
	 * Posts an error for the given request.
	 */
	void postError(Request<?> request, RequestError error);
}
