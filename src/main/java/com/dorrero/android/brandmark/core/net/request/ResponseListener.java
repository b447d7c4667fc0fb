package com.dorrero.android.brandmark.core.net.request;

/**
 * Holds one request outcome: a result with its cache entry, or an error, never both.
 */
public class ResponseListener<T> {
	/** Callback interface for delivering parsed responses. */
	public interface Listener<T> {
		/** Called when a response is received. */
		void onResponse(T response);
	}

	/** Callback interface for delivering error responses. */
	public interface ErrorListener {
		/**
		 * Callback method that an error is received.
		 */
		void onErrorResponse(RequestError error);
	}

	/** Returns a successful response containing the parsed result. */
	public static <T> ResponseListener<T> success(T result,
			Cache.Entry cacheEntry) {
		return new ResponseListener<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error.
	 */
	public static <T> ResponseListener<T> error(RequestError error) {
		return new ResponseListener<T>(error);
	}

	public boolean isSuccess() {
		// Success depends only on a null error, so a success holding a null result still counts.
		return error == null;
	}

	private ResponseListener(T result,
			Cache.Entry cacheEntry) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	private ResponseListener(RequestError error) {
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}

	/** Parsed response, or null in the case of error. */
	public final T result;

	/** Cache metadata for this response, or null in the case of error. */
	public final Cache.Entry cacheEntry;

	/** Detailed error information, or null in the case of success. */
	public final RequestError error;

	/**
	 * This is the only mutable field and defaults to false.
	 */
	public boolean intermediate = false;
}
