package com.dorrero.android.brandmark.core.net.request;

/**
 * No checked exceptions are declared, so failures must be unchecked or carried in the response.
 */
public interface HttpStack {
	/**
	 * Performs the given request.
	 * 
	 * @param request
	 *            the request to perform
	 * @return the network response
	 */
	NetworkResponse performRequest(Request<?> request);
}
