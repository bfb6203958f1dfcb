package de.ixlavan.sophia.uri;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * The Sophia URI handler checks whether a particular Sophia URI can be resolved to an app backing
 * this unique entity.
 * <p>
 * The Sophia URI syntax is as follows: `sophia-{identifier}://`, where `identifier` describes the
 * resolving app name in a dotted notation and replacing all dot characters with the `-` (minus)
 * character.
 * <br><br>
 * The Sophia URI handler does not support the following schemes:<br>
 * - `sophia` while this scheme is valid, by itself it does not resolve to a particular app
 */
public class SophiaAppUriHandler implements UriHandler {

	private static final String URI_SCHEMA_PREFIX = "sophia-";
	private static final String URI_SCHEMA_END = "://";

	private final Pattern uriSchemaPattern;
	private final AppLauncher appLauncher;

	public SophiaAppUriHandler( Context context ) {
		// Match any more or less valid 'simple' name for a sophia protocol followed by '://'
		// to narrow down intent to get the actual app details.
		this.uriSchemaPattern = Pattern.compile("^sophia-[a-zA-Z](?:[a-zA-Z-]|(?<=[a-zA-Z])[0-9])*://.*$");
		this.appLauncher = new SophiaAppLauncher(context);

	}

	@Override
	public boolean supportsUri( String uri ) {
		// check, if the URI conforms to the structure `^sophia-[a-zA-Z](?:[a-zA-Z-]|(?<=[a-zA-Z])[0-9])*://.*$`
		// otherwise the URI does not follow the right schema format and the app must reject the resolution
		final Matcher m = this.uriSchemaPattern.matcher(uri);

		// matches() requires the whole string to match, and the "sophia-" prefix is
		// case-sensitive.
		return m.matches();
	}

	@Override
	public void handleUri( String uri ) {
		// extract the target package name from the URI
		final String packageName = this.extractPackageNameFromSchema(uri);

		// handleUri() does not call supportsUri(). The result is null only when the prefix or
		// "://" is missing.
		if (packageName == null) {
			// failed to resolve
			Timber.w("Failed to resolve package name for URI %s", uri);
			return;
		}

		// create an intent with the given URI
		final Intent appLauncherIntent = this.appLauncher.createAppLauncherIntent(Uri.parse(uri));

		// check if an app handling the intent is installed
		if (this.appLauncher.isAppInstalled(appLauncherIntent)) {
			// app is installed, launch the app with URI information
			this.appLauncher.startApp(appLauncherIntent);
		} else {
			// app is not installed, send user to the store
			this.appLauncher.openAppInStore(packageName);
		}
	}

	private String extractPackageNameFromSchema( String uri ) {
		final String appInformation = this.extractAppInformationFromSchema(uri);

		if (appInformation == null) {
			Timber.w("Failed to extract the app information from %s", uri);
			return null;
		}

		return this.convertExtractedAppInfoToPackageName(appInformation);
	}

	private String extractAppInformationFromSchema( String uri ) {
		// find the `sophia-` chunk
		final int startIndex = uri.indexOf(URI_SCHEMA_PREFIX);

		if (startIndex < 0) {
			// not there?
			return null;
		}

		// continue parsing by 7 characters
		final int uriChunkStart = startIndex + URI_SCHEMA_PREFIX.length();
		// find the end of the dotted app information by finding the '://' part
		final int uriChunkEnd = uri.indexOf(URI_SCHEMA_END);

		if (uriChunkEnd < 0) {
			// not there?
			return null;
		}

		return uri.substring(uriChunkStart, uriChunkEnd);
	}

	private String convertExtractedAppInfoToPackageName( String appInformation ) {
		// Every hyphen becomes a dot, so "com-example-app" becomes "com.example.app".
		return appInformation.replaceAll("-", ".");
	}

	/**
	 * Launches apps for URIs or sends the user to the store.
	 */
	public interface AppLauncher {

		boolean isAppInstalled( Intent appLauncherIntent );

		/**
		 * Creates an intent, which views the given URI.
		 *
		 * @param uri
		 * 		The URI to view.
		 * @return The launcher intent.
		 */
		Intent createAppLauncherIntent( Uri uri );

		/**
		 * Launches the app, which is associated with the given launch intent.
		 *
		 * @param appLauncherIntent
		 * 		The intent
		 */
		void startApp( Intent appLauncherIntent );

		void openAppInStore( String packageName );
	}

	private static class SophiaAppLauncher implements AppLauncher {

		private final Context context;

		SophiaAppLauncher( Context context ) {
			this.context = context;
		}

		@Override
		public boolean isAppInstalled( final Intent appLauncherIntent ) {
			// Any activity that resolves the VIEW intent counts as installed, not only one from
			// the named package.
			final List<ResolveInfo> activities = this.context.getPackageManager().queryIntentActivities(appLauncherIntent, 0);

			return activities.size() > 0;
		}

		@Override
		public Intent createAppLauncherIntent( Uri uri ) {
			// note, we are dealing with the VIEW intent for now.
			return new Intent(Intent.ACTION_VIEW, uri);
		}

		@Override
		public void startApp( final Intent appLauncherIntent ) {
			this.context.startActivity(appLauncherIntent);
		}

		@Override
		public void openAppInStore( final String packageName ) {
			// The store page is opened as a plain https VIEW, handled by whichever app claims it.
			this.context.startActivity(new Intent(Intent.ACTION_VIEW, this.getPlayStoreUri(packageName)));
		}

		private Uri getPlayStoreUri( String appPackageName ) {
			return Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
		}
	}
}
