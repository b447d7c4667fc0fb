/*
 * Hands each request's outcome to its listener on an executor: a success goes to deliverResponse
 * and a failure to deliverError, and an optional runnable then runs in the same task.
 */
package com.dorrero.android.brandmark.core.net.request;

import java.util.concurrent.Executor;

/** Runs each request's callback on the given executor (in the app, the main thread). */
public class ExecutorDelivery implements ResponseDelivery {
	private final Executor executor;

	public ExecutorDelivery(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void postResponse(Request<?> request, ResponseListener<?> response) {
		postResponse(request, response, null);
	}

	@Override
	public void postResponse(final Request<?> request, final ResponseListener<?> response,
			final Runnable runnable) {
		executor.execute(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// The unchecked cast lets a wildcard request take a wildcard result; it holds
				// because the queue pairs each request with the result of its own parse.
				if (response.isSuccess())
					((Request<Object>) request).deliverResponse(response.result);
				else
					request.deliverError(response.error);
				// The runnable runs only after the listener returns, and on the same executor.
				if (runnable != null)
					runnable.run();
			}
		});
	}

	@Override
	public void postError(Request<?> request, RequestError error) {
		postResponse(request, ResponseListener.error(error), null);
	}
}
