/*
 * Turns a successful answer body into a string on the queue's worker thread, then passes it to the
 * listener when ExecutorDelivery runs deliverResponse on its executor.
 */
package com.dorrero.android.brandmark.core.engine.net.toolbox;

import com.dorrero.android.brandmark.core.net.request.NetworkResponse;
import com.dorrero.android.brandmark.core.net.request.Request;
import com.dorrero.android.brandmark.core.net.request.ResponseListener;

import java.nio.charset.Charset;

/** A request whose answer body is handed to the listener as a UTF-8 string. */
public class JsonRequest extends Request<String> {
	private final ResponseListener.Listener<String> listener;

	public JsonRequest(int method, String url, ResponseListener.Listener<String> listener,
			ResponseListener.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	protected ResponseListener<String> parseNetworkResponse(NetworkResponse response) {
		// The bytes are always decoded as UTF-8, whatever charset the server declares; the null
		// argument is the cache entry, since answers are not cached.
		return ResponseListener.success(new String(response.data, Charset.forName("UTF-8")), null);
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
