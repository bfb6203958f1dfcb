package de.ixlavan.sophia.service.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A queue for {@link WebRequest} items to be processed.
 * <p>
 * An OkHttp based choke point where all communication with the central SAPP server takes place.
 * <p>
 * The queue will trigger requests in the order they have been received while a network
 * connection is available.
 * <p>
 * This class runs the queue processing on the thread of the given looper.
 */
class WebQueueProcessor extends Handler {

	private static final String LOG_TAG = "WebQueueProcessor";
	private static final String CONFIG_CHUNK = "SAPPConfig";
	private static final String SEPARATOR = "/";

	private static final MediaType JSON_MEDIA = MediaType.parse("application/json; charset=utf-8");

	private String serverBaseUrl;

	private volatile boolean isRunning = false;
	private volatile boolean networkConnected = false;
	private final LinkedBlockingQueue<WebRequest> requestQueue = new LinkedBlockingQueue<>();

	/**
	 * Runs on the looper thread and always works on the head of the queue. A request leaves the
	 * queue only once it succeeded or ran out of retries, so order holds: a failing request holds
	 * back everything behind it during its retry waits.
	 */
	private final Runnable queueProcessor = new Runnable() {

		@Override
		public void run() {
			WebRequest request;

			while (WebQueueProcessor.this.isRunning && WebQueueProcessor.this.networkConnected) {
				request = WebQueueProcessor.this.requestQueue.peek(); // request stays in the queue until it is done

				if (request == null) {
					break;
				}

				if (!WebQueueProcessor.this.processWebRequest(request)) {
					if (request.shouldRetry()) {
						try {
							// wait() needs the monitor of the object it is called on, here the
							// runnable itself. It holds the looper thread for up to RETRY_INTERVAL
							// before the same head request is tried again.
							synchronized (this) {
								wait(WebRequest.RETRY_INTERVAL);
							}
						} catch (final InterruptedException e) {
							// continue
						}
					} else {
						// Only this runnable removes entries, and it runs on a single thread, so
						// poll() removes the same request that peek() returned.
						WebQueueProcessor.this.requestQueue.poll(); // request failed

						if (!request.isCanceled()) {
							// if the request was not canceled by the requestor, inform of the fail
							request.dispatchFail();
						}
					}
				} else {
					// remove from queue if the request was a success
					WebQueueProcessor.this.requestQueue.poll();
				}
			}

			// Shares the lock with processQueue(). addRequest() may offer a request after the loop
			// saw an empty queue but before isRunning is cleared. processQueue() then sees
			// isRunning still true and posts nothing, so this recheck reposts. Clearing the flag
			// under the lock makes the next processQueue() post again.
			synchronized (WebQueueProcessor.this) {
				// a request added after the queue was found empty saw the processor still running
				if (WebQueueProcessor.this.isRunning && WebQueueProcessor.this.networkConnected && !WebQueueProcessor.this.requestQueue.isEmpty()) {
					WebQueueProcessor.this.post(this);
					return;
				}

				WebQueueProcessor.this.isRunning = false;
			}

			// Fires only if the queue is empty at exit. A stop or network loss with pending
			// requests does not report completion.
			if (WebQueueProcessor.this.requestQueue.isEmpty() && WebQueueProcessor.this.queueListener != null) {
				WebQueueProcessor.this.queueListener.onRequestQueueComplete();
			}
		}
	};

	private final OkHttpClient httpClient = new OkHttpClient();

	private final WebRequestQueueCompleteListener queueListener;

	/**
	 * Requests run synchronously on this looper's thread, so it should be a background thread.
	 * Android rejects network calls on the main thread.
	 */
	public WebQueueProcessor( final Looper looper,
	                          final WebRequestQueueCompleteListener queueListener ) {
		super(looper);
		this.queueListener = queueListener;
	}

	public void setServerUrl( String url ) {
		this.serverBaseUrl = url;
	}

	/**
	 * Queue a request for processing. If the queue is empty, the request is scheduled for processing immediately.
	 * If the queue is not empty, the request is queued until it can be taken care of.
	 *
	 * @param request
	 * 		The request to queue up for processing.
	 */
	public void addRequest( final WebRequest request ) {
		// The queue is unbounded, so offer() always succeeds. Requests added while offline stay
		// queued until setConnectionAvailable(true).
		this.requestQueue.offer(request);
		this.processQueue();
	}

	/**
	 * Starts processing the queue.
	 */
	private synchronized void processQueue() {
		if (!this.isRunning) {
			this.isRunning = true;
			this.post(this.queueProcessor);
		}
	}

	/**
	 * Stops the queue
	 */
	void stopProcessing() {
		// Only clears the flag. The loop exits after the current request, including any retry
		// wait, and queued requests stay.
		this.isRunning = false;
	}

	/**
	 * Prepares the request URL, serves the request by the server, and processes the server
	 * response.
	 *
	 * @param request
	 * 		The request to process.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private boolean processWebRequest( final WebRequest request ) {
		// Canceled requests and requests whose handler is gone return false. shouldRetry() is also
		// false for them, so the loop drops them.
		boolean result = false;

		if (request.isCanceled() || !request.hasHandler()) {
			return false;
		}

		final StringBuilder builder = new StringBuilder(this.serverBaseUrl);
		builder.append(SEPARATOR);

		builder.append(request.action);
		builder.append(SEPARATOR);

		if (request.params != null && request.params.length > 0) {
			for (String param : request.params) {
				// strip debug suffixes from the parameters
				String p;

				// At most one suffix is stripped, and ".debug" is checked first. Parameters are
				// appended as given, so each must already be a valid path segment.
				if (param.endsWith(".debug")) {
					p = param.substring(0, param.length() - ".debug".length());
				} else if (param.endsWith("-debug")) {
					p = param.substring(0, param.length() - "-debug".length());
				} else {
					p = param;
				}

				builder.append(p);
				builder.append(SEPARATOR);
			}
		}

		try {
			final Request.Builder requestBuilder = new Request.Builder().url(builder.toString());

			// Only POST carries a body. The POST constructor is the one that sets jsonBody.
			if (request.type == WebRequest.Type.POST) {
				requestBuilder.addHeader("Content-Type", "application/json")
						.post(RequestBody.create(JSON_MEDIA, request.jsonBody.toString()));
			}

			final Response response = this.httpClient.newCall(requestBuilder.build()).execute();

			// Only 200 counts. Any other status, including other 2xx codes, ends retries through
			// fail(). Parse errors and IOExceptions use failOnce() and are retried.
			if (response.code() == HttpURLConnection.HTTP_OK) {
				// The handler is weakly held and may be collected during the call. Without it,
				// result stays false and the request is dropped.
				if (request.hasHandler()) {
					// parse the server response
					final JSONTokener tokener = new JSONTokener(response.body().string());
					final Object json;

					try {
						json = tokener.nextValue();

						if (json instanceof JSONObject) {
							final JSONObject serverResult = (JSONObject) json;
							// An "error" member ends retries. A missing or non-object CONFIG_CHUNK
							// throws JSONException and counts as one failure.
							if (serverResult.has("error")) {
								Log.e(LOG_TAG, "Sever responded with an error: " + serverResult.getString("error"));

								request.fail();
							} else {
								// get the contents from the service response
								final JSONObject data = serverResult.getJSONObject(CONFIG_CHUNK);

								// The result is delivered on the looper thread while the request
								// is still at the head of the queue.
								request.dispatchResult(data);

								result = true;
							}
						} else {
							Log.e(LOG_TAG, "Cannot handle sever response: " + json);

							request.failOnce();
						}
					} catch (final JSONException e) {
						Log.e(LOG_TAG, "Failed to parse server response", e);

						request.failOnce();
					}
				}
			} else { // NOT 200
				request.fail();
				Log.w(LOG_TAG, "Web request failed with code " + response.code());
			}

			response.close();
		} catch (final IOException e) {
			// something went wrong, count the failure
			Log.w(LOG_TAG, "Web server request failed.", e);

			request.failOnce();
		}

		return result;
	}

	/**
	 * This method is called when the web request queue should be stopped or started.
	 *
	 * @param connected
	 * 		If <code>true</code>, this method will trigger again processing the request queue, since a
	 * 		connection is now available, otherwise processing will be disabled due to the missing
	 * 		connection.
	 */
	public void setConnectionAvailable( final boolean connected ) {
		// Processing restarts only if requests are waiting. On disconnect, the cleared flags end
		// the loop after the current request.
		this.networkConnected = connected;

		if (this.networkConnected && this.requestQueue.size() != 0) {
			this.processQueue();
		} else {
			this.stopProcessing();
		}
	}

	@Deprecated
	public void onDestroy() {
	}

	/**
	 * Called on the looper thread once processing stops with an empty queue.
	 */
	interface WebRequestQueueCompleteListener {

		void onRequestQueueComplete();
	}
}
