package de.ixlavan.sophia.service.web;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;

import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.service.LocalServiceBinder;

/**
 * Represents the Android service class responsible for making and receiving requests to the server.
 */
public class WebService extends Service {

	private static final String API_GET_APP_CONFIG = "getAppConfig";
	private static final String SERVER_BASE_URL = "http://api.server.example:7674";

	private HandlerThread thread;
	private WebQueueProcessor queueProcessor;
	private ConnectivityBroadcastReceiver connectivityReceiver;

	@Override
	public void onCreate() {
		super.onCreate();

		// Queue processing and blocking HTTP calls run on this dedicated thread.
		this.thread = new HandlerThread("Web service worker");
		this.thread.start();

		this.queueProcessor = new WebQueueProcessor(this.thread.getLooper(), new WebQueueProcessor.WebRequestQueueCompleteListener() {
			@Override
			public void onRequestQueueComplete() {
				// The service stops itself whenever the queue drains. Under Android Service rules,
				// a bound service is not destroyed while clients remain bound.
				WebService.this.stopSelf();
			}
		});
		// The system property, if set, overrides the built-in base URL. configure() can replace it
		// later.
		this.queueProcessor.setServerUrl(System.getProperty("sapp.server.url", SERVER_BASE_URL));

		this.connectivityReceiver = new ConnectivityBroadcastReceiver() {

			@Override
			public void onConnectionStateChanged( boolean isConnected ) {
				WebService.this.setNetworkConnected(isConnected);
			}
		};
		final IntentFilter connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver() in onDestroy().
		registerReceiver(this.connectivityReceiver, connectivityFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(this.connectivityReceiver);
		this.connectivityReceiver = null;

		// Stops the loop before the thread quits. quit() discards messages still pending on the
		// looper.
		this.queueProcessor.stopProcessing();
		this.queueProcessor.onDestroy();
		this.queueProcessor = null;
		this.thread.quit();
		this.thread = null;
	}

	/**
	 * Returns a local binder, which gives clients in the same process direct access to this service.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		return new LocalServiceBinder<>(this);
	}

	/**
	 * Service is ready to take care of web requests using the specified <code>serverUrl</code> as base
	 *
	 * @param serverUrl
	 * 		The base URL of the server.
	 */
	protected void configure( String serverUrl ) {
		this.queueProcessor.setServerUrl(serverUrl);
	}

	/**
	 * @see ConnectivityBroadcastReceiver
	 */
	private void setNetworkConnected( boolean isConnected ) {
		this.queueProcessor.setConnectionAvailable(isConnected);
	}

	/**
	 * Queues a request for the app configuration. The given values are appended to the request
	 * URL as path parameters.
	 *
	 * @param resultCallback
	 * 		The result callback
	 * @return The queued request.
	 */
	public WebRequest requestAppConfig( final ResultHandler resultCallback,
	                                    final String packageName,
	                                    final String versionName,
	                                    final String langCode ) {
		// The order package, version, language becomes the order of the URL path segments.
		final WebRequest request = new WebRequest(API_GET_APP_CONFIG,
				new String[]{ packageName, versionName, langCode },
				resultCallback);
		this.queueProcessor.addRequest(request);

		return request;
	}
}
