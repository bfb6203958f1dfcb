package de.ixlavan.sophia.service.web;

import org.json.JSONObject;

/**
 * Handles the result of a {@link WebRequest} being processed.
 */
public interface ResultHandler {

	/**
	 * Called when the request has been processed and the server successfully returned a result.
	 *
	 * @param originalRequest
	 * 		The original request.
	 * @param resultData
	 * 		The result data parsed to a JSON object. The structure of the JSON object depends on the
	 * 		server. This method is called on the service worker thread. Do not hold references
	 * 		to this object!
	 */
	void onResult( WebRequest originalRequest, JSONObject resultData );

	/**
	 * Called when the request failed and retries were exceeded.
	 *
	 * @param originalRequest
	 * 		The original request.
	 */
	void onFail( WebRequest originalRequest );

}
