/*
 * Loads the app's JSON configuration and turns it into settings, content entries and tab
 * descriptions. A bundled asset is picked by device language and copied into the app's files
 * directory as a working copy. That copy is replaced whenever the bundled asset carries a higher
 * revision, and an override file on external storage can be merged in. Updates are staged with
 * savePendingUpdate and only become active after applyUpdate overwrites the working copy, so read
 * must be called again to see them. write turns an AppConfig back into JSON and stores it in that
 * same working copy.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.util.JsonUtil;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is a parsed snapshot built only by read; fields are not re-read from disk
 * afterwards.
 */
public class AppConfig {
    /**
     * Folder directly under the external storage root that is searched for the override config
     * file.
     */
    public static final String CONTENT_DIR_NAME = "SOPHiA";
    private static final String CONFIG_FILE_NAME_BASE_NAME = "SOPHiA-Config.json";
    /**
     * The placeholder takes a language code, so a German device looks for "de_SOPHiA-Config.json";
     * getActiveLangCode reads that prefix back up to the first underscore.
     */
    private static final String APP_CONFIG_FILE_NAME = "%s_SOPHiA-Config.json";
    /**
     * Prefixed to the bundled config name to form the staged update file, e.g.
     * "update_de_SOPHiA-Config.json" in the files directory.
     */
    private static final String UPDATE_CACHE_PREFIX = "update_";
    private static final String CONFIG_VERSION = "SAPPConfigVersion";

    private static final String SETTINGS_SECTION = "SAPPConfigGlobal";
    private static final String SETTING_SCAN_FOR_LOCAL_DOCS = "SAPPGlobalScanDocuments";
    private static final String SETTING_IMPRINT_CONTENT_ID = "SAPPGlobalImprintHTMLContentID";
    private static final String SETTING_IMPRINT_FILE_NAME = "SAPPGlobalImprintHTMLFileName";
    private static final String SETTING_CONFIG_REVISION = "SAPPGlobalConfigRevision";
    private static final String SETTING_ADMIN_CODE = "SAPPGlobalAdminCode";
    /**
     * Used by read when the settings section has no admin code entry.
     */
    public static final String DEFAULT_ADMIN_CODE = "0512";

    private static final String CONTENT_SECTION = "SAPPConfigContent";
    private static final String CONTENT_TYPE = "SAPPContentType";
    private static final String CONTENT_ID = "SAPPContentID";
    private static final String CONTENT_NAME = "SAPPContentDisplayName";
    private static final String CONTENT_VERSION = "SAPPContentRemoteVersion";
    private static final String CONTENT_URL = "SAPPContentRemoteURL";
    private static final String CONTENT_SIZE = "SAPPContentRemoteSize";
    private static final String CONTENT_HASH = "SAPPContentRemoteHash";
    private static final String CONTENT_ALLOW_WWAN_DOWNLOAD = "SAPPContentWWANDownload";
    private static final String CONTENT_LOCAL_PATH = "SAPPContentLocalFileName";
    private static final String CONTENT_IS_HIDDEN = "SAPPContentHidden";
    private static final String CONTENT_IS_PROTECTED = "SAPPContentProtected";

    private static final String TABS_SECTION = "SAPPConfigTabs";
    private static final String TAB_TYPE = "SAPPTabType";
    private static final String TAB_NAME = "SAPPTabTitle";
    private static final String TAB_TITLE = "SAPPTabNavigationTitle";
    private static final String TAB_ICON_FILE_NAME = "SAPPTabIconFileName";
    private static final String TAB_ICON_URL = "SAPPTabIconRemoteURL";
    private static final String TAB_DOCUMENT_CONTENT_ID = "SAPPTabContentID";
    private static final String TAB_USE_KEYPAD_MODE = "SAPPTabKeypadOverride";
    private static final String TAB_USE_KEYPAD_SWITCH = "SAPPTabKeypadSwitch";
    private static final String TAB_HTML_CONTENT_ID = "SAPPTabHTMLContentID";
    private static final String TAB_HTML_FILE_NAME = "SAPPTabHTMLFileName";
    private static final String TAB_HTML_LINK_BEHAVIOUR = "SAPPTabEnableLinks";

    /**
     * Taken from the required top-level SAPPConfigVersion key; it is separate from the settings
     * revision that drives updates.
     */
    public final int version;
    private final List<TabConfig> tabs;
    /**
     * Holds every content entry read, including older versions of the same id, not just the ones
     * tabs use.
     */
    private final List<TabContent> contents;
    /**
     * Settings built from the settings section after any external override has been merged in.
     */
    public final StoreSettings settings;

    public static class StoreSettings {
        public final boolean scanForLocalDocuments;
        public final TabContent imprintContent;
        public final String imprintFileName;
        public final int configRevision;
        public final String adminCode;

        public StoreSettings(final boolean scanForLocalDocuments,
                             final TabContent imprintContent,
                             final String imprintFileName,
                             final int configRevision,
                             final String adminCode) {
            this.scanForLocalDocuments = scanForLocalDocuments;
            this.imprintContent = imprintContent;
            this.imprintFileName = imprintFileName;
            this.configRevision = configRevision;
            this.adminCode = adminCode;
        }
    }

    public static class TabContent {
        public final ContentType type;
        public final String name;
        public final String id;
        public final int version;
        public final long size;
        public final String url;
        public final String hash;
        public final boolean allowWWANDownload;
        public final String localPath;
        /**
         * Unlike the other fields these two are mutable, and createBundle and write store whatever
         * they hold at that moment.
         */
        public boolean isHidden;
        public boolean isProtected;

        /**
         * Note that localPath comes before allowWWANDownload here, while the field order differs;
         * callers must pass arguments in this order.
         */
        private TabContent(final ContentType type,
                           final String name,
                           final String id,
                           final int version,
                           final long size,
                           final String url,
                           final String hash,
                           final String localPath,
                           final boolean allowWWANDownload,
                           final boolean isHidden,
                           final boolean isProtected) {
            this.type = type;
            this.name = name;
            this.id = id;
            this.version = version;
            this.size = size;
            this.url = url;
            this.hash = hash;
            this.allowWWANDownload = allowWWANDownload;
            this.localPath = localPath;
            this.isHidden = isHidden;
            this.isProtected = isProtected;
        }

        /**
         * Both enum constants are handled: HTML content gets a plain identifier tagged with the
         * JSON type name "HTML", document content gets a DocumentIdentifier carrying id and
         * version.
         */
        public ContentIdentifier getContentIdentifier() {
            switch (type) {
                case HTML: return new ContentIdentifier(ContentType.HTML.name, id, version);
                case DOCUMENT: return new DocumentIdentifier(id, version);
            }
            return null;
        }

        public boolean hasRemoteSource() {
            return url.toLowerCase().startsWith("http");
        }

        /**
         * Keys for the Bundle form only; they are independent of the SAPP JSON keys used in the
         * config file.
         */
        private static final String TYPE = "type";
        private static final String NAME = "name";
        private static final String ID = "id";
        private static final String VERSION = "version";
        private static final String URL = "url";
        private static final String SIZE = "size";
        private static final String HASH = "hash";
        private static final String ALLOW_WWAN = "allowWWAN";
        private static final String LOCAL_PATH = "localPath";
        private static final String IS_HIDDEN = "isHidden";
        private static final String IS_PROTECTED = "isProtected";

        /**
         * Stores the enum constant name (HTML or DOCUMENT), not the JSON type name "sophia", which
         * is why fromBundle decodes it with valueOf instead of fromName.
         */
        public Bundle createBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString(TYPE, type.name());
            bundle.putString(NAME, name);
            bundle.putString(ID, id);
            bundle.putInt(VERSION, version);
            bundle.putString(URL, url);
            bundle.putLong(SIZE, size);
            bundle.putString(HASH, hash);
            bundle.putBoolean(ALLOW_WWAN, allowWWANDownload);
            bundle.putString(LOCAL_PATH, localPath);
            bundle.putBoolean(IS_HIDDEN, isHidden);
            bundle.putBoolean(IS_PROTECTED, isProtected);
            return bundle;
        }

        /**
         * Reverse of createBundle; a missing or unknown type string makes valueOf throw, and
         * missing numeric or boolean keys come back as 0 or false.
         */
        public static TabContent fromBundle(final Bundle bundle) {
            return new TabContent(ContentType.valueOf(bundle.getString(TYPE)),
                    bundle.getString(NAME),
                    bundle.getString(ID),
                    bundle.getInt(VERSION),
                    bundle.getLong(SIZE),
                    bundle.getString(URL),
                    bundle.getString(HASH),
                    bundle.getString(LOCAL_PATH),
                    bundle.getBoolean(ALLOW_WWAN),
                    bundle.getBoolean(IS_HIDDEN),
                    bundle.getBoolean(IS_PROTECTED));
        }
    }

    /**
     * Fields shared by both tab kinds; htmlContent is the highest version of the referenced HTML
     * content and may be null for document tabs without one.
     */
    public static abstract class TabConfig {
        public final String tabName;
        public final String tabTitle;
        public final String iconFileName;
        public final String iconURL;
        public final TabContent htmlContent;
        public final String htmlFileName;

        public TabConfig(final String tabName,
                         final String tabTitle,
                         final String iconFileName,
                         final String iconURL,
                         final TabContent htmlContent,
                         final String htmlFileName) {
            this.tabName = tabName;
            this.tabTitle = tabTitle;
            this.iconFileName = iconFileName;
            this.iconURL = iconURL;
            this.htmlContent = htmlContent;
            this.htmlFileName = htmlFileName;
        }
    }

    /**
     * A tab showing document content; read only builds one when the referenced document content
     * exists, so documentContent is non-null for parsed configs.
     */
    public static class DocumentTabConfig extends TabConfig {
        public final TabContent documentContent;
        public final AccessMode accessMode;
        public final boolean useKeypadSwitch;

        public DocumentTabConfig(final String tabName,
                                 final String tabTitle,
                                 final String iconFileName,
                                 final String iconURL,
                                 final TabContent documentContent,
                                 final AccessMode accessMode,
                                 final boolean useKeypadSwitch,
                                 final TabContent htmlContent,
                                 final String htmlFileName) {
            super(tabName, tabTitle, iconFileName, iconURL, htmlContent, htmlFileName);
            this.documentContent = documentContent;
            this.accessMode = accessMode;
            this.useKeypadSwitch = useKeypadSwitch;
        }
    }

    /**
     * A tab showing HTML content; htmlLinkBehaviour is null when the config leaves the link
     * setting out.
     */
    public static class HTMLTabConfig extends TabConfig {
        public final HTMLLinkBehaviour htmlLinkBehaviour;

        public HTMLTabConfig(final String tabName,
                             final String tabTitle,
                             final String iconFileName,
                             final String iconURL,
                             final TabContent htmlContent,
                             final String htmlFileName,
                             final HTMLLinkBehaviour htmlLinkBehaviour) {
            super(tabName, tabTitle, iconFileName, iconURL, htmlContent, htmlFileName);
            this.htmlLinkBehaviour = htmlLinkBehaviour;
        }
    }

    /**
     * The string in each constant is the value used for SAPPContentType in the JSON file.
     */
    public enum ContentType {
        HTML("HTML"),
        DOCUMENT("sophia");

        private final String name;

        ContentType(final String name) {
            this.name = name;
        }

        /**
         * Only an exact match of "HTML" gives HTML; anything else, including "html", "sophia" or a
         * misspelt value, falls through to DOCUMENT.
         */
        final static ContentType fromName(final String name) {
            if (HTML.name.equals(name)) {
                return HTML;
            } else {
                return DOCUMENT;
            }
        }
    }

    /**
     * Parsed from SAPPTabType after upper-casing, so "content" and "Content" both give CONTENT.
     */
    public enum TabType {
        CONTENT,
        HTML
    }

    /**
     * read only ever produces KEYPAD or DEFAULT, based on the keypad override flag.
     */
    public enum AccessMode {
        DEFAULT,
        LIST,
        KEYPAD
    }

    public enum HTMLLinkBehaviour {
        OFF,
        INTERNAL,
        EXTERNAL
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this config and in
     * a later write.
     */
    public List<TabConfig> getTabConfigs() {
        return this.tabs;
    }

    /**
     * Returns the internal list, holding all versions of each content id in the order the id
     * groups were iterated in read.
     */
    public List<TabContent> getTabContents() {
        return this.contents;
    }

    private AppConfig(final int version,
                      final StoreSettings settings,
                      final List<TabContent> contentList,
                      final List<TabConfig> tabList) {
        this.version = version;
        this.contents = contentList;
        this.tabs = tabList;
        this.settings = settings;
    }

    /**
     * Returns the folder only when it already exists as a directory; it is never created here, so
     * null means no override source is present.
     */
    public static File getExternalDocumentsDir(final Context context) {
        final File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage != null) {
            final File externalDirectory = new File(externalStorage, CONTENT_DIR_NAME);
            if (externalDirectory.exists() && externalDirectory.isDirectory()) {
                return externalDirectory;
            }
        }

        return null;
    }

    /**
     * The name follows the bundled config chosen for the current language, so a language change
     * points to a different staged file.
     */
    public static File getPendingUpdateFile(final Context context) {
        return new File(context.getFilesDir(), UPDATE_CACHE_PREFIX + getBundledConfigFileName(context));
    }

    /**
     * The exact-case name is tried first, then the all-lowercase "sophia-config.json" form; a file
     * that exists but is unreadable counts as absent.
     */
    public static File getExternalConfigFile(final Context context) {
        final File externalDirectory = getExternalDocumentsDir(context);
        if (externalDirectory != null) {
            final File externalFile = new File(externalDirectory, CONFIG_FILE_NAME_BASE_NAME);
            if (externalFile.exists() && externalFile.isFile() && externalFile.canRead()) {
                return externalFile;
            } else {
                final File fallbackFile = new File(externalDirectory, CONFIG_FILE_NAME_BASE_NAME.toLowerCase());
                if (fallbackFile.exists() && fallbackFile.isFile() && fallbackFile.canRead()) {
                    return fallbackFile;
                }
            }
        }

        return null;
    }

    // Prefers the config for the device language, then English, then any bundled config.
    private static String getBundledConfigFileName(final Context context) {
        // The lookup runs on each call, so every helper that needs the name lists the assets
        // again.
        final AssetManager assetManager = context.getAssets();
        try {
            // Lists only the top level of the assets folder; configs in subfolders are not found.
            final String [] assets = assetManager.list("");
            // With an English default this gives the same name as the second pass, which then
            // simply repeats the search.
            final String localConfigName = String.format(APP_CONFIG_FILE_NAME, Locale.getDefault().getLanguage());

            for (String asset : assets) {
                if (asset.equals(localConfigName)) {
                    return asset;
                }
            }

            final String defaultConfigName = String.format(APP_CONFIG_FILE_NAME, Locale.ENGLISH.getLanguage());
            for (String asset : assets) {
                if (asset.equals(defaultConfigName)) {
                    return asset;
                }
            }

            // Last resort: the first asset in listing order whose name contains the base name,
            // e.g. "fr_SOPHiA-Config.json" on a device set to a language with no own config.
            for (String asset : assets) {
                if (asset.contains(CONFIG_FILE_NAME_BASE_NAME)) {
                    return asset;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when no asset matches or the listing fails; callers then cannot open a bundled
        // config.
        return null;
    }

    /**
     * Derives the language from the chosen asset name, e.g. "de_SOPHiA-Config.json" gives "de"; a
     * name without an underscore or no name at all gives "en".
     */
    public static String getActiveLangCode(final Context context) {
        final String fileName = getBundledConfigFileName(context);
        if (fileName == null || fileName.indexOf("_") < 0) {
            return Locale.ENGLISH.getLanguage();
        }

        return fileName.substring(0, fileName.indexOf("_"));
    }

    /**
     * Reads the scan flag from the settings section, treating an absent flag as false; a missing
     * settings section makes getJSONObject throw.
     */
    private static boolean allowExternalConfig(final JSONObject configJson) throws JSONException {
        final JSONObject settingJson = configJson.getJSONObject(SETTINGS_SECTION);
        if (settingJson != null) {
            return settingJson.optBoolean(SETTING_SCAN_FOR_LOCAL_DOCS, false);
        }
        return false;
    }

    /**
     * Turns an open failure into FileNotFoundException naming the file, after logging the current
     * locale.
     */
    private static InputStream getBundledConfigStream(final Context context) throws FileNotFoundException {
        final AssetManager assetManager = context.getAssets();
        final String fileName = getBundledConfigFileName(context);
        InputStream configStream = null;
        try {
            configStream = assetManager.open(fileName);
        } catch (IOException e) {
            Log.e(AppConfig.class.getSimpleName(), "Failed to open the config file for locale: " + Locale.getDefault().toString());
            throw new FileNotFoundException("Failed to open config: " + fileName);
        }

        return configStream;
    }

    /**
     * The working copy has the same name as the bundled asset, so each language keeps its own
     * copy.
     */
    private static File getAppConfigFile(final Context context) {
        return new File(context.getFilesDir(), getBundledConfigFileName(context));
    }

    // The stored copy is used unless the bundled config has a higher revision.
    private static JSONObject getAppConfig(final Context context) throws JSONException, IOException {
        final File localConfig = getAppConfigFile(context);
        JSONObject configJson;
        // First run for this language: the bundled text is both parsed and written out as the
        // working copy.
        if (!localConfig.exists()) {
            final String bundledConfig = ResourceUtil.readStream(getBundledConfigStream(context));
            configJson = new JSONObject(bundledConfig);
            ResourceUtil.writeTextFile(localConfig, bundledConfig);
        } else {
            // Both copies are parsed on every call so their revisions can be compared.
            final JSONObject bundledConfigJson = new JSONObject(ResourceUtil.readStream(getBundledConfigStream(context)));
            final JSONObject localConfigJson = new JSONObject(ResourceUtil.readTextFile(localConfig));
            final int bundledRevision = getConfigRevision(bundledConfigJson);
            final int localRevision = getConfigRevision(localConfigJson);
            // Example: local revision 3, bundled 5, so the working copy is deleted and the bundled
            // JSON used; the next call finds no file and copies the bundled text again. Equal
            // revisions keep the local copy, so an applied update survives until a bundled config
            // with a higher revision arrives.
            if (localRevision < bundledRevision) {
                localConfig.delete();
                configJson = bundledConfigJson;
            } else {
                configJson = localConfigJson;
            }
        }
        return configJson;
    }

    /**
     * An absent revision counts as 0; a missing settings section makes getJSONObject throw
     * instead.
     */
    private static int getConfigRevision(final JSONObject configJson) throws JSONException {
        final JSONObject settings = configJson.getJSONObject(SETTINGS_SECTION);
        if (settings != null) {
            return settings.optInt(SETTING_CONFIG_REVISION, 0);
        } else {
            return 0;
        }
    }

    /**
     * Merges override into base in place: settings and content sections are merged key by key (the
     * boolean passed differs, true for settings, false for content), a section missing from the
     * base is taken whole, and the override's tab array replaces the base tabs entirely when
     * present.
     */
    private static void mergeConfigs(final JSONObject into, final JSONObject from) throws JSONException {
        final JSONObject intoSettings = into.optJSONObject(SETTINGS_SECTION);
        final JSONObject fromSettings = from.optJSONObject(SETTINGS_SECTION);
        if (intoSettings != null && fromSettings != null) {
            JsonUtil.mergeObjects(intoSettings, fromSettings, true);
        } else if (fromSettings != null) {
            into.put(SETTINGS_SECTION, fromSettings);
        }

        final JSONObject intoContent = into.optJSONObject(CONTENT_SECTION);
        final JSONObject fromContent = from.optJSONObject(CONTENT_SECTION);
        if (intoContent != null && fromContent != null) {
            JsonUtil.mergeObjects(intoContent, fromContent, false);
        } else if (fromContent != null) {
            into.put(CONTENT_SECTION, fromContent);
        }

        final JSONArray fromTabs = from.optJSONArray(TABS_SECTION);
        if (fromTabs != null) {
            into.put(TABS_SECTION, fromTabs);
        }
    }

    /**
     * Compares against the staged file if one exists, otherwise against the active config (which
     * may create or reset the working copy as a side effect). Example: active revision 4, nothing
     * staged, new revision 5, so it is written and true returned; a second revision-5 update then
     * finds 5 staged and returns false.
     */
    public static boolean savePendingUpdate(final Context context, final JSONObject newConfigJson) throws IOException, JSONException {
        boolean needsUpdate = false;
        final int newRevision = getConfigRevision(newConfigJson);
        final File pendingUpdateFile = getPendingUpdateFile(context);
        int pendingRevision = 0;
        if (!pendingUpdateFile.exists()) {
            pendingRevision = getConfigRevision(getAppConfig(context));
        } else {
            pendingRevision = getConfigRevision(new JSONObject(ResourceUtil.readTextFile(pendingUpdateFile)));
        }

        if (pendingRevision < newRevision) {
            ResourceUtil.writeTextFile(pendingUpdateFile, newConfigJson.toString());
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Once a staged file exists it is always deleted, even when it is not newer than the active
     * config, so a stale update is discarded. Example: staged 6, active 5, so the working copy is
     * overwritten and true returned; the caller must call read again to see the new values.
     */
    public static boolean applyUpdate(final Context context) throws IOException, JSONException {
        boolean foundNewerRevision = false;
        final File pendingUpdateFile = getPendingUpdateFile(context);
        if (pendingUpdateFile.exists() && pendingUpdateFile.isFile()) {
            final JSONObject newerConfig = new JSONObject(ResourceUtil.readTextFile(pendingUpdateFile));
            final int localRevision = getConfigRevision(getAppConfig(context));
            final int updateRevision = getConfigRevision(newerConfig);
            if (localRevision < updateRevision) {
                final File localFile = getAppConfigFile(context);
                ResourceUtil.writeTextFile(localFile, newerConfig.toString());
            }
            pendingUpdateFile.delete();
            foundNewerRevision = localRevision < updateRevision;
        }
        return foundNewerRevision;
    }

    /**
     * Missing, unreadable or malformed override files are only logged and leave the config
     * unchanged; errors raised while merging still propagate.
     */
    private static void mergeExternalConfigurationInto(final JSONObject bundledConfig, final Context context) throws JSONException {
        JSONObject externalConfigJson = null;
        try {
            final File externalFile = getExternalConfigFile(context);
            if (externalFile != null) {
                final String externalJsonString = ResourceUtil.readTextFile(externalFile);
                externalConfigJson = new JSONObject(externalJsonString);
            }
        } catch (Exception e) {
            Log.e(AppConfig.class.getSimpleName(), "Failed to read configuration override", e);
        }
        if (externalConfigJson != null) {
            mergeConfigs(bundledConfig, externalConfigJson);
        }
    }

    /**
     * Loads the active JSON, merges the external override when forced or when the scan flag is
     * set, then parses settings, contents and tabs from the merged JSON.
     */
    public static AppConfig read(final Context context, final boolean forceMergeExternal) throws IOException, JSONException {
        final JSONObject assetJson = getAppConfig(context);

        final JSONObject inStoreSettingsJson = assetJson.getJSONObject(SETTINGS_SECTION);
        // getBoolean requires the scan flag to exist, so a config without it fails here with
        // JSONException.
        if (forceMergeExternal || inStoreSettingsJson.getBoolean(SETTING_SCAN_FOR_LOCAL_DOCS)) {
            mergeExternalConfigurationInto(assetJson, context);
        }

        final int configVersion = assetJson.getInt(CONFIG_VERSION);

        // Settings are read again after the merge so override values take effect, including a
        // changed scan flag.
        final JSONObject storeSettingsJson = assetJson.getJSONObject(SETTINGS_SECTION);
        final boolean scanForLocalDocuments = storeSettingsJson.getBoolean(SETTING_SCAN_FOR_LOCAL_DOCS);
        // optString gives "" when absent, which normally matches no content id, leaving
        // imprintContent null.
        final String imprint_content_id = storeSettingsJson.optString(SETTING_IMPRINT_CONTENT_ID);
        final String imprint_file_name = storeSettingsJson.optString(SETTING_IMPRINT_FILE_NAME);
        final int configRevision = storeSettingsJson.optInt(SETTING_CONFIG_REVISION, 0);
        final String adminCode = storeSettingsJson.optString(SETTING_ADMIN_CODE, DEFAULT_ADMIN_CODE);

        // All versions of a content, keyed by content id.
        final HashMap<String, List<TabContent>> contents = new HashMap<>();

        // The object keys here are only labels; grouping uses the SAPPContentID inside each entry.
        // Example: keys "doc" and "doc_2" both with id "doc" and versions 1 and 2 form one list of
        // two, and tabs get version 2.
        final JSONObject contentsJson = assetJson.getJSONObject(CONTENT_SECTION);
        for (final Iterator<String> iter = contentsJson.keys(); iter.hasNext(); ) {
            final String key = iter.next();
            final JSONObject jsonObject = contentsJson.getJSONObject(key);
            // Every field but hidden and protected is required; one missing key throws and aborts
            // the whole read, while hidden and protected default to false.
            final ContentType contentType = ContentType.fromName(jsonObject.getString(CONTENT_TYPE));
            final String contentId = jsonObject.getString(CONTENT_ID);
            final String name = jsonObject.getString(CONTENT_NAME);
            final int version = jsonObject.getInt(CONTENT_VERSION);
            final String url = jsonObject.getString(CONTENT_URL);
            final long size = jsonObject.getLong(CONTENT_SIZE);
            final String hash = jsonObject.getString(CONTENT_HASH);
            final boolean allowWWAN = jsonObject.getBoolean(CONTENT_ALLOW_WWAN_DOWNLOAD);
            final String localFileName = jsonObject.getString(CONTENT_LOCAL_PATH);
            final boolean isHidden = jsonObject.optBoolean(CONTENT_IS_HIDDEN);
            final boolean isProtected = jsonObject.optBoolean(CONTENT_IS_PROTECTED);

            List<TabContent> untypedContents = contents.get(contentId);
            if (untypedContents == null) {
                untypedContents = new LinkedList<>();
                contents.put(contentId, untypedContents);
            }

            untypedContents.add(new TabContent(contentType, name, contentId, version, size, url, hash, localFileName, allowWWAN, isHidden, isProtected));
        }

        // The imprint reference resolves to the highest version of that id, or null when the id is
        // absent or unknown.
        final TabContent imprintContent = findHighestVersion(contents.get(imprint_content_id));
        final StoreSettings settings = new StoreSettings(scanForLocalDocuments, imprintContent, imprint_file_name, configRevision, adminCode);

        final LinkedList<TabConfig> tabs = new LinkedList<>();
        final JSONArray tabsJson = assetJson.getJSONArray(TABS_SECTION);
        for (int i = 0, count = tabsJson.length(); i < count; i++) {
            // optJSONObject yields null for null or non-object elements, and JSONObject.NULL
            // equals null, so such entries are skipped instead of failing.
            final JSONObject jsonObject = tabsJson.optJSONObject(i);
            if (JSONObject.NULL.equals(jsonObject)) {
                continue;
            }
            // An unknown tab type makes valueOf throw IllegalArgumentException, which aborts the
            // read.
            final TabType tabType = TabType.valueOf(jsonObject.getString(TAB_TYPE).toUpperCase());
            final String tabName = jsonObject.getString(TAB_NAME);
            final String tabTitle = jsonObject.getString(TAB_TITLE);
            // An absent icon file name is kept as null, while an absent HTML file name becomes "".
            final String iconFileName = jsonObject.optString(TAB_ICON_FILE_NAME, null);
            final String iconURL = jsonObject.getString(TAB_ICON_URL);
            final String htmlFileName = jsonObject.optString(TAB_HTML_FILE_NAME);

            TabConfig tabConfig = null;

            switch (tabType) {
                case HTML:
                    final String htmlContentId = jsonObject.getString(TAB_HTML_CONTENT_ID);
                    final String linkBehaviourName = jsonObject.optString(TAB_HTML_LINK_BEHAVIOUR, null);
                    // Example: "internal" gives INTERNAL; a missing value gives null; an
                    // unrecognised value throws.
                    final HTMLLinkBehaviour linkBehaviour = linkBehaviourName != null ? HTMLLinkBehaviour.valueOf(linkBehaviourName.toUpperCase(Locale.ENGLISH)) : null;
                    final List<TabContent> htmlContentList = contents.get(htmlContentId);
                    // An HTML tab whose content id has no entries is dropped without error.
                    if (htmlContentList != null) {
                        final TabContent highestVersion = findHighestVersion(htmlContentList);
                        tabConfig = new HTMLTabConfig(tabName, tabTitle, iconFileName, iconURL, highestVersion, htmlFileName, linkBehaviour);
                    }
                    break;
                case CONTENT:
                    final String contentId = jsonObject.getString(TAB_DOCUMENT_CONTENT_ID);
                    // Optional here; an absent id becomes "", which finds no list, so
                    // htmlScriptContent ends up null.
                    final String htmlScriptContentId = jsonObject.optString(TAB_HTML_CONTENT_ID);
                    final boolean useKeypadMode = jsonObject.optBoolean(TAB_USE_KEYPAD_MODE);
                    final boolean useKeypadSwitch = jsonObject.optBoolean(TAB_USE_KEYPAD_SWITCH);
                    // Only the keypad override flag is consulted, so LIST is never chosen.
                    final AccessMode accessMode = useKeypadMode ? AccessMode.KEYPAD : AccessMode.DEFAULT;

                    final TabContent documentContent = findHighestVersion(contents.get(contentId));
                    final TabContent htmlScriptContent = findHighestVersion(contents.get(htmlScriptContentId));

                    // A document tab whose content cannot be resolved is dropped, keeping
                    // documentContent non-null in every tab built.
                    if (documentContent != null) {
                        tabConfig = new DocumentTabConfig(tabName, tabTitle, iconFileName, iconURL, documentContent, accessMode, useKeypadSwitch, htmlScriptContent, htmlFileName);
                    }
                    break;
            }

            if (tabConfig != null) {
                tabs.add(tabConfig);
            }
        }

        // Flattens all versions of all ids; HashMap iteration order is unspecified, so the
        // resulting order carries no meaning.
        final List<TabContent> after = new LinkedList<>();
        for (String key : contents.keySet()) {
            final List<TabContent> contentList = contents.get(key);
            after.addAll(contentList);
        }

        return new AppConfig(configVersion, settings, after, tabs);
    }

    /**
     * Serialises the whole object back into the working copy, which then becomes the active config
     * on later reads unless a bundled config has a higher revision.
     */
    public static void write(final Context context, final AppConfig appConfig) throws JSONException, IOException {
        final JSONObject configJson = new JSONObject();
        configJson.put(CONFIG_VERSION, appConfig.version);

        final JSONObject storeSettingsJson = new JSONObject();
        storeSettingsJson.put(SETTING_SCAN_FOR_LOCAL_DOCS, appConfig.settings.scanForLocalDocuments);
        // The imprint id is written only when an imprint was resolved; the file name is written
        // either way.
        if (appConfig.settings.imprintContent != null) {
            storeSettingsJson.put(SETTING_IMPRINT_CONTENT_ID, appConfig.settings.imprintContent.id);
        }
        storeSettingsJson.put(SETTING_IMPRINT_FILE_NAME, appConfig.settings.imprintFileName);
        storeSettingsJson.put(SETTING_CONFIG_REVISION, appConfig.settings.configRevision);
        storeSettingsJson.put(SETTING_ADMIN_CODE, appConfig.settings.adminCode);
        configJson.put(SETTINGS_SECTION, storeSettingsJson);

        final JSONObject contentsJson = new JSONObject();
        for (TabContent content: appConfig.getTabContents()) {
            final JSONObject contentJson = new JSONObject();
            // The JSON type name ("HTML" or "sophia") is written so that fromName reads it back to
            // the same constant.
            contentJson.put(CONTENT_TYPE, content.type.name);
            contentJson.put(CONTENT_ID, content.id);
            contentJson.put(CONTENT_VERSION, content.version);
            contentJson.put(CONTENT_NAME, content.name);
            contentJson.put(CONTENT_URL, content.url);
            contentJson.put(CONTENT_SIZE, content.size);
            contentJson.put(CONTENT_HASH, content.hash);
            contentJson.put(CONTENT_ALLOW_WWAN_DOWNLOAD, content.allowWWANDownload);
            contentJson.put(CONTENT_LOCAL_PATH, content.localPath);
            contentJson.put(CONTENT_IS_HIDDEN, content.isHidden);
            contentJson.put(CONTENT_IS_PROTECTED, content.isProtected);
            // JSON keys must be unique, so the first entry of an id uses the id and later ones add
            // the version, e.g. "doc" and "doc_2"; read groups by the inner id, so these keys do
            // not matter on read-back.
            contentsJson.put(contentsJson.has(content.id) ? content.id + "_" + content.version : content.id, contentJson);
        }
        configJson.put(CONTENT_SECTION, contentsJson);

        final JSONArray tabsJson = new JSONArray();
        for (TabConfig tabConfig: appConfig.getTabConfigs()) {
            final JSONObject jsonTabConfig = new JSONObject();
            jsonTabConfig.put(TAB_NAME, tabConfig.tabName);
            jsonTabConfig.put(TAB_TITLE, tabConfig.tabTitle);
            // org.json drops a key when put with null, so an absent icon name stays absent and
            // reads back as null.
            jsonTabConfig.put(TAB_ICON_FILE_NAME, tabConfig.iconFileName);
            jsonTabConfig.put(TAB_ICON_URL, tabConfig.iconURL);
            jsonTabConfig.put(TAB_HTML_FILE_NAME, tabConfig.htmlFileName);
            if (tabConfig.htmlContent != null) {
                jsonTabConfig.put(TAB_HTML_CONTENT_ID, tabConfig.htmlContent.id);
            }
            if (tabConfig instanceof HTMLTabConfig) {
                // Written upper-case; read upper-cases the type anyway before matching.
                jsonTabConfig.put(TAB_TYPE, TabType.HTML.toString());
                final HTMLTabConfig htmlTabConfig = (HTMLTabConfig)tabConfig;
                if (htmlTabConfig.htmlLinkBehaviour != null) {
                    jsonTabConfig.put(TAB_HTML_LINK_BEHAVIOUR, htmlTabConfig.htmlLinkBehaviour.toString());
                }
            } else if (tabConfig instanceof DocumentTabConfig) {
                jsonTabConfig.put(TAB_TYPE, TabType.CONTENT.toString());
                final DocumentTabConfig documentTabConfig = (DocumentTabConfig)tabConfig;
                jsonTabConfig.put(TAB_DOCUMENT_CONTENT_ID, documentTabConfig.documentContent.id);
                // Only KEYPAD is stored, as true; DEFAULT and LIST both become false and read back
                // as DEFAULT.
                jsonTabConfig.put(TAB_USE_KEYPAD_MODE, documentTabConfig.accessMode == AccessMode.KEYPAD);
                jsonTabConfig.put(TAB_USE_KEYPAD_SWITCH, documentTabConfig.useKeypadSwitch);
            }
            tabsJson.put(jsonTabConfig);
        }
        configJson.put(TABS_SECTION, tabsJson);

        // Same location as the working copy used by getAppConfig, pretty-printed with two-space
        // indentation.
        final File configFile = new File(context.getFilesDir(), getBundledConfigFileName(context));
        ResourceUtil.writeTextFile(configFile, configJson.toString(2));
    }

    /**
     * Returns null for a null or empty list. Ties keep the earlier entry because the comparison is
     * strict, e.g. versions 2, 5, 5 give the first 5.
     */
    private static TabContent findHighestVersion(final List<TabContent> contentList) {
        if (contentList == null) {
            return null;
        }
        TabContent highest = null;

        for (TabContent tabContent: contentList) {
            if (highest == null || tabContent.version > highest.version) {
                highest = tabContent;
            }
        }

        return highest;
    }
}
