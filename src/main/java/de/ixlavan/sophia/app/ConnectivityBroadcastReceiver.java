/*
 * Turns connectivity broadcasts into one connected or disconnected callback for subclasses, and
 * offers static checks of the active network that other code can call without registering a
 * receiver.
 */
package de.ixlavan.sophia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

	public abstract void onConnectionStateChanged(boolean isConnected);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reports connected only when an active network says it is connected and the broadcast
		// does not carry the no-connectivity flag; a missing flag counts as false.
		onConnectionStateChanged(hasConnection(context) && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
	}

	public static boolean hasConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean hasWifiConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
