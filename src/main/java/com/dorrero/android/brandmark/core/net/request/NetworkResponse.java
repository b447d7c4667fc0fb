/*
 * Carries a status code and the body bytes that HurlStack has already read in full.
 */
package com.dorrero.android.brandmark.core.net.request;

/** Status code and raw body of an HTTP answer. */
public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;

	public NetworkResponse(int statusCode, byte[] data) {
		this.statusCode = statusCode;
		this.data = data;
	}
}
