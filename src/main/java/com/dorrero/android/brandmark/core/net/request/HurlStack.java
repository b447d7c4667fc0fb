/*
 * Performs one request synchronously over HttpURLConnection: it copies the request's headers,
 * sends a form body for POST, then reads the whole answer into memory. The outcome is split so
 * that RequestQueue can sort it: an I/O failure becomes a RuntimeException carrying the
 * IOException, while every HTTP status, 4xx and 5xx included, comes back as a NetworkResponse.
 */
package com.dorrero.android.brandmark.core.net.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HttpStack over HttpURLConnection. An I/O failure is thrown as a RuntimeException whose cause is
 * the IOException; any HTTP status comes back as a response.
 */
public class HurlStack implements HttpStack {
	/**
	 * Used both for connecting and for each read, so a slow server fails after 2.5 seconds with a
	 * SocketTimeoutException, which the queue reports as TimeoutError.
	 */
	private static final int TIMEOUT_MS = 2500;

	@Override
	public NetworkResponse performRequest(Request<?> request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			for (Map.Entry<String, String> header : request.getHeaders().entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			// Only method 1 sends a body; any other method number keeps HttpURLConnection's
			// default, GET.
			if (request.getMethod() == 1) {
				byte[] body = encodeForm(request.getParams());
				connection.setRequestMethod("POST");
				// Set after the request's own headers, so it replaces any Content-Type those
				// supplied.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			// Codes of 400 and above are read from the error stream, because getInputStream throws
			// for them; that stream can be null, and then the body is empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					data.write(buffer, 0, n);
				in.close();
			}
			return new NetworkResponse(code, data.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A null value is sent as an empty field. */
	private static byte[] encodeForm(Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Null params give an empty body.
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				String value = param.getValue();
				// An ampersand goes before every pair except the first: a=1 then b=null gives
				// "a=1&b=", in the map's iteration order.
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
		}
		return form.toString().getBytes("UTF-8");
	}
}
