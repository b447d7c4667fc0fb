/*
 * Owns one worker thread on which each added request runs through the HttpStack; the outcome
 * becomes a parsed result or an error type for the ResponseDelivery. Requests run one after
 * another in the order they were added, because the executor has a single thread. start() must be
 * called before add(), or executor is null and add() throws.
 */
package com.dorrero.android.brandmark.core.net.request;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests one at a time on a worker thread and hands each outcome to the delivery: 2xx is
 * parsed, 401/403 give AuthError, 5xx ServerError, other codes ApiError, and an I/O failure
 * TimeoutError or ConnectionError.
 */
public class RequestQueue {
	private final HttpStack stack;
	private final ResponseDelivery delivery;
	/**
	 * Null until start() runs.
	 */
	private ExecutorService executor;

	public RequestQueue(HttpStack stack, ResponseDelivery delivery) {
		this.stack = stack;
		this.delivery = delivery;
	}

	public void start() {
		// A daemon worker, so that a pending request never keeps the process alive.
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "RequestQueue");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public <T> void add(final Request<T> request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				NetworkResponse response;
				try {
					// Any RuntimeException from the stack is caught here, not only HurlStack's
					// wrapped IOException; without a SocketTimeoutException cause it is reported
					// as ConnectionError, even if the cause is null.
					response = stack.performRequest(request);
				} catch (RuntimeException e) {
					Throwable cause = e.getCause();
					delivery.postError(request, cause instanceof SocketTimeoutException
							? new TimeoutError(cause) : new ConnectionError(cause));
					return;
				}
				int code = response.statusCode;
				// Parsing runs on the worker thread and only delivery moves to the delivery's
				// executor; a 3xx that was not followed, or a 404, falls through to ApiError.
				if (code >= 200 && code < 300)
					delivery.postResponse(request, request.parseNetworkResponse(response));
				else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
					delivery.postError(request, new AuthError());
				else if (code >= 500)
					delivery.postError(request, new ServerError(response));
				else
					delivery.postError(request, new ApiError(response));
			}
		});
	}
}
