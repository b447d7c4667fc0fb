/*
 * Base of every request: a subclass parses the body and delivers the parsed value, while errors go
 * to the error listener given at construction.
 */
package com.dorrero.android.brandmark.core.net.request;

import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request: method 0 is GET, 1 is POST, which sends getParams() as a form.
 */
public abstract class Request<T> {
	private final int method;
	private final String url;
	private final ResponseListener.ErrorListener errorListener;

	public Request(int method, String url, ResponseListener.ErrorListener errorListener) {
		this.method = method;
		this.url = url;
		this.errorListener = errorListener;
	}

	public int getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Subclasses override these defaults; HurlStack sends the headers on every request but the
	 * params only for POST, where null gives an empty form.
	 */
	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	protected Map<String, String> getParams() {
		return null;
	}

	/** Parses a 2xx response; called on the queue's worker thread. */
	protected abstract ResponseListener<T> parseNetworkResponse(NetworkResponse response);

	protected abstract void deliverResponse(T response);

	/**
	 * ExecutorDelivery calls this on its executor; with a null errorListener it throws
	 * NullPointerException.
	 */
	public void deliverError(RequestError error) {
		errorListener.onErrorResponse(error);
	}
}
