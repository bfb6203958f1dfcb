/*
 * Persists app settings and session state as key-value pairs in three private SharedPreferences
 * files, through static accessors that each take a Context. User settings (museum mode, default
 * document, statistics export folder, automatic update checks) live in one file. Session state
 * (active document and language, last update check, migration flag) lives in a second, and
 * tag-keyed attachment module snapshots in a third. Setting the active document empties the third
 * file. Most writes use commit, which writes to disk before returning.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.model.SACOLanguage;

import java.io.File;

public final class AppState {
	/**
	 * PREF_ keys are stored in the APP_PREFERENCES file and STATE_ keys in the APP_STATE file, as
	 * the methods below use them; renaming any of these strings leaves existing stored values
	 * unreachable.
	 */
	private static final String APP_PREFERENCES = "SOPHiAndroid.prefs", STATE_ACTIVE_TOUR_NAME = "SOPHiAndroid.activeTourName",
			PREF_MUSEUM_MODE = "SOPHiAndroid.useMuseumMode",
			PREF_DEFAULT_DOCUMENT_NAME = "SOPHiAndroid.defaultDocumentName",
			PREF_DEFAULT_DOCUMENT_VERSION = "SOPHiAndroid.defaultDocumentVersion",
			STATE_ACTIVE_DOCUMENT_NAME = "SOPHiAndroid.activeDocumentName",
			STATE_ACTIVE_DOCUMENT_VERSION = "SOPHiAndroid.activeDocumentVersion",
			STATE_UNMANAGED_DOCUMENTS_MIGRATED = "SOPHiAndroid.unmanagedDocumentsMigrated",
			STATE_ACTIVE_LANGUAGE_CODE = "SOPHiAndroid.activeLanguageCode", APP_STATE = "SOPHiAndroid.state",
			ATTACH_STATE_CACHE = "SOPHiAndroid.attachModuleCache", PREF_STATISTICS_EXPORT_DIR = "SOPHiAndroid.statisticsExportDir",
			PREF_AUTO_CHECK_FOR_UPDATES = "SOPHiAndroid.automaticallyCheckForUpdates",
			STATE_LAST_UPDATE_CHECK = "SOPHiAndroid.lastUpdateCheck";

	/**
	 * Not instantiable; all access goes through the static methods.
	 */
	private AppState() {
	}

	public static boolean inMuseumMode(Context context) {
		SharedPreferences s = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		return s.getBoolean(PREF_MUSEUM_MODE, false);
	}

	public static void setMuseumMode(Context context, boolean museumMode) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		e.putBoolean(PREF_MUSEUM_MODE, museumMode).commit();
	}

	public static void clearDefaultDocument(Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		// Only the name key is removed and the stored version stays, but hasDefaultDocument and
		// getDefaultDocumentIdentifier both depend on the name, so the default reads as absent.
		// apply updates memory at once and writes to disk in the background.
		e.remove(PREF_DEFAULT_DOCUMENT_NAME).apply();
	}

	public static void setDefaultDocument(DocumentInfo info, Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		e.putString(PREF_DEFAULT_DOCUMENT_NAME, info.getDocumentName());
		// The version comes from the info's identifier, so a later read rebuilds the same name and
		// version pair.
		e.putInt(PREF_DEFAULT_DOCUMENT_VERSION, info.identifier.version);
		e.commit();
	}

	public static boolean hasDefaultDocument(Context context) {
		return context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).contains(PREF_DEFAULT_DOCUMENT_NAME);
	}

	public static DocumentIdentifier getDefaultDocumentIdentifier(Context context) {
		SharedPreferences p = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		String name = p.getString(PREF_DEFAULT_DOCUMENT_NAME, null);
		if (name == null)
			return null;
		int version = p.getInt(PREF_DEFAULT_DOCUMENT_VERSION, 0);
		// A missing version falls back to 0 and yields null, so a stored version of 0 also reads
		// as no default; a name saved with version 3 yields an identifier for that name and 3.
		if (version == 0)
			return null;
		return new DocumentIdentifier(name, version);
	}

	public static void setActiveDocument(DocumentInfo info, Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE).edit();
		e.putString(STATE_ACTIVE_DOCUMENT_NAME, info.getDocumentName());
		e.putInt(STATE_ACTIVE_DOCUMENT_VERSION, info.identifier.version).commit();
		// Every cached attachment module state is dropped whenever the active document is set,
		// even when the same document is set again.
		clearAttachModuleCache(context);
	}

	public static DocumentIdentifier getActiveDocumentIdentifier(Context context) {
		SharedPreferences p = context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		String name = p.getString(STATE_ACTIVE_DOCUMENT_NAME, null);
		if (name == null)
			return null;
		int version = p.getInt(STATE_ACTIVE_DOCUMENT_VERSION, 0);
		// Same null rules as the default document: no name, or a version of 0, gives null.
		if (version == 0)
			return null;
		return new DocumentIdentifier(name, version);
	}

	public static void setActiveLanguage(SACOLanguage language, Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE).edit();
		e.putString(STATE_ACTIVE_LANGUAGE_CODE, language.getLangCode());
		e.commit();
	}

	public static String getActiveLanguageCode(Context context) {
		return context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE).getString(STATE_ACTIVE_LANGUAGE_CODE, null);
	}

	/**
	 * Clears only the active language and tour name; the active document and the attachment cache
	 * are kept.
	 */
	public static void resetCurrentState(Context context) {
		SharedPreferences.Editor e = context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE).edit();
		e.remove(STATE_ACTIVE_LANGUAGE_CODE);
		e.remove(STATE_ACTIVE_TOUR_NAME);
		e.commit();
	}

	public static void cacheAttachModuleState(Context context, String tag, String content) {
		// A second call with the same tag overwrites the earlier content; entries last until the
		// cache is cleared, including by setActiveDocument.
		context.getSharedPreferences(ATTACH_STATE_CACHE, Context.MODE_PRIVATE).edit().putString(tag, content).commit();
	}

	public static String getCachedAttachModuleState(Context context, String tag) {
		// Returns null for a tag that was never stored or was cleared.
		return context.getSharedPreferences(ATTACH_STATE_CACHE, Context.MODE_PRIVATE).getString(tag, null);
	}

	public static void clearAttachModuleCache(Context context) {
		context.getSharedPreferences(ATTACH_STATE_CACHE, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void setStatisticsExportLocation(Context context, File location) {
		context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PREF_STATISTICS_EXPORT_DIR, location.getAbsolutePath()).commit();
	}

	public static File getStatisticsExportLocation(Context context) {
		String location = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getString(PREF_STATISTICS_EXPORT_DIR, null);
		// Without a saved folder this falls back to the app's external files directory, and that
		// call returns null when shared storage is unavailable.
		return location != null ? new File(location) : context.getExternalFilesDir(null);
	}

	public static boolean getAutoCheckForUpdates(Context c) {
		// Automatic update checks are off until set to true.
		return c.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREF_AUTO_CHECK_FOR_UPDATES, false);
	}

	public static void setAutoCheckForUpdates(Context c, boolean autoCheck) {
		c.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PREF_AUTO_CHECK_FOR_UPDATES, autoCheck)
				.commit();
	}

	public static long getLastUpdateTimestamp(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		// Returns 0 when no check time has ever been stored.
		return prefs.getLong(STATE_LAST_UPDATE_CHECK, 0);
	}

	public static void setLastUpdateTimestamp(Context c, long timestamp) {
		SharedPreferences prefs = c.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		prefs.edit().putLong(STATE_LAST_UPDATE_CHECK, timestamp).commit();
	}

	public static boolean getMigrateUnmanagedDocuments(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		// Returns true until setMigrateUnmanagedDocuments stores false.
		return prefs.getBoolean(STATE_UNMANAGED_DOCUMENTS_MIGRATED, true);
	}

	public static void setMigrateUnmanagedDocuments(Context c, boolean migrated) {
		SharedPreferences prefs = c.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(STATE_UNMANAGED_DOCUMENTS_MIGRATED, migrated).commit();
	}

}
