/*
 * Builds the app's request queue: HurlStack does the HTTP work on the queue's worker thread, and
 * ExecutorDelivery posts every callback to the main looper through a Handler.
 */
package com.dorrero.android.brandmark.core.engine.net.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrero.android.brandmark.core.net.request.ExecutorDelivery;
import com.dorrero.android.brandmark.core.net.request.HurlStack;
import com.dorrero.android.brandmark.core.net.request.RequestQueue;

import java.util.concurrent.Executor;

public class VolleyQueueFactory {
	/** A started queue over HttpURLConnection that delivers on the main thread. */
	public static RequestQueue create(Context context) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Posting through the main Handler makes listeners run on the main thread rather than on
		// the worker.
		RequestQueue queue = new RequestQueue(new HurlStack(), new ExecutorDelivery(new Executor() {
			@Override
			public void execute(Runnable command) {
				mainHandler.post(command);
			}
		}));
		// start() must come before any add(), because add() uses the executor that start()
		// creates.
		queue.start();
		return queue;
	}
}
