package de.ixlavan.sophia.service.web;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class, which represents a particular web request.
 * <p>
 * This class holds the request action name and the parameters, which represent the request chunks
 * when dealing with a HTTP request.
 */
public class WebRequest {

	protected enum Type {
		GET, POST
	}

	/**
	 * 10000 ms, a pause of 10 s between attempts.
	 */
	protected static final int RETRY_INTERVAL = 10000; // ms
	/**
	 * With failOnce() a request gets 3 attempts. After the first and second failures it retries;
	 * after the third, failCount is 3 and it stops, 20 s of waiting in total.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Volatile so a cancel() from another thread is seen by the worker thread.
	 */
	private volatile boolean canceled = false;

	protected final Type type;
	protected final String action;
	protected final String[] params;
	protected final JSONArray jsonBody;
	/**
	 * Weakly held, so a pending request does not keep its handler alive. Once the handler is
	 * collected, the request stops.
	 */
	private final WeakReference<ResultHandler> resultHandlerRef;

	private int failCount = 0;

	private WebRequest( final Type type, final String action, String[] params, final JSONArray jsonBody, ResultHandler resultHandler ) {
		this.type = type;
		this.action = action;
		this.params = params;
		this.jsonBody = jsonBody;
		this.resultHandlerRef = new WeakReference<>(resultHandler);
	}

	/**
	 * Constructor for the HTTP POST request.
	 *
	 * @param action
	 * 		The web service action. For REST APIs, this defines the base path of the URI.
	 * @param jsonBody
	 * 		The JSONArray to be sent as part of the post request.
	 * @param resultHandler
	 * 		The result handler which will get informed of results and failed requests.
	 */
	/*pkg*/ WebRequest(
			final String action,
			final JSONArray jsonBody,
			final ResultHandler resultHandler ) {
		this(Type.POST, action, null, jsonBody, resultHandler);
	}

	/**
	 * Constructor for the HTTP GET request.
	 *
	 * @param action
	 * 		The web service action. For REST APIs, this defines the base path of the URI.
	 * @param params
	 * 		The parameters for the action. These will be appended to the base path of the URL with
	 * 		slash separators.
	 * @param resultHandler
	 * 		The result handler which will get informed of results and failed requests.
	 */
	/*pkg*/ WebRequest(
			final String action,
			final String[] params,
			ResultHandler resultHandler ) {
		this(Type.GET, action, params, null, resultHandler);
	}

	/**
	 * Explicitly cancels this request.
	 */
	public void cancel() {
		this.canceled = true;
	}

	/**
	 * @return <code>true</code> if the request has been canceled, <code>false</code> otherwise.
	 */
	public boolean isCanceled() {
		return this.canceled;
	}

	/**
	 * Informs the request that the delivery of a server response has failed.
	 */
	protected void failOnce() {
		++this.failCount;
	}

	/**
	 * Explicitly tells the request, that it has failed and retries should no longer be available.
	 */
	protected void fail() {
		// Setting the count to the limit makes shouldRetry() false whatever the earlier count was.
		this.failCount = MAX_RETRIES;
	}

	/**
	 * Called internally by the {@link WebQueueProcessor} when request processing failed.
	 *
	 * @return <code>true</code> if a retry should be attempted, <code>false</code> otherwise.
	 */
	protected boolean shouldRetry() {
		// Any of the three conditions ends retries.
		return this.failCount < MAX_RETRIES && !this.isCanceled() && this.hasHandler();
	}

	/**
	 * Informs the result handler, that this request has failed.
	 */
	protected void dispatchFail() {
		// Read once into a local so the handler cannot be collected between the null check and the
		// call.
		final ResultHandler handler = this.resultHandlerRef.get();
		if (handler != null) {
			handler.onFail(this);
		}
	}

	/**
	 * Dispatches the result of this request to the result handler.
	 *
	 * @param data
	 * 		The data received from the server. Should be forwarded to the proper callback handler.
	 */
	protected void dispatchResult( final JSONObject data ) {
		final ResultHandler handler = this.resultHandlerRef.get();
		if (handler != null) {
			handler.onResult(this, data);
		}
	}

	protected boolean hasHandler() {
		return this.resultHandlerRef.get() != null;
	}

}
