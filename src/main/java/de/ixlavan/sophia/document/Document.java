/*
 * Presents a document database as model objects. open() builds a DatabaseOpenHelper on the
 * document's content path and checks it with SophiaModelValidator, and every query then reads
 * through that helper, so queries must follow a successful open(). An optional active language
 * limits entity queries to that language and supplies UI strings, which fall back to app
 * resources. Root containers stay cached until close or a language change, and languages until
 * close. Asset file paths are built under the content path according to the asset kind.
 */
package de.ixlavan.sophia.document;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.ixlavan.sophia.document.database.DatabaseOpenHelper;
import de.ixlavan.sophia.model.DocumentBase;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.ModelProxy;
import de.ixlavan.sophia.model.SACOAAttachBundle;
import de.ixlavan.sophia.model.SACOAAudioTrack;
import de.ixlavan.sophia.model.SACOAImage;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAThumbnailImage;
import de.ixlavan.sophia.model.SACOAVideoTrack;
import de.ixlavan.sophia.model.SACOAsset;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SophiaModelValidator;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Document extends DocumentBase {

    private final static String LOG_TAG = "Document";

    public static final String ATTACH_DIR = "Attach";
    public static final String AUDIO_DIR = "Audio";
    public static final String THUMB_DIR = "Thumbnail";
    public static final String IMAGE_DIR = "Image";
    public static final String VIDEO_DIR = "Video";

    private static BitmapFactory.Options BITMAP_DECODE_OPTIONS = new BitmapFactory.Options();

    static {
        BITMAP_DECODE_OPTIONS.inDither = false;
        BITMAP_DECODE_OPTIONS.inPurgeable = true;
        BITMAP_DECODE_OPTIONS.inInputShareable = true;
    }

    private final DocumentInfo info;
    private final Context context;

    private boolean isOpen = false;
    /**
     * Null before open(), after close and after a failed validation; query methods dereference it,
     * so callers should check isOpen() first.
     */
    private volatile DatabaseOpenHelper dbHelper = null;

    private List<SACOLanguage> languages;
    private List<SACOContainer> rootContainers;

    private SACOLanguage activeLanguage;
    private String activeLanguageCode;
    /**
     * Set only while the language filter is enabled; when it is non-null, entity queries get a
     * sacolanguage_language_id condition.
     */
    private Integer activeLanguageId;

    /**
     * Key-to-string table of the active language; null when no language is active.
     */
    private Map<String, String> languageTable;

    public Document(Context context, DocumentInfo info) {
        this.info = info;
        this.context = context;
    }

    public DocumentInfo getInfo() {
        return this.info;
    }

    /**
     * Loads all languages on first use, and again whenever the cached list is empty, then returns
     * a copy so callers cannot change the cache.
     */
    public List<SACOLanguage> getLanguages() {
        if (null == this.languages || this.languages.isEmpty()) {
            this.languages = find(SACOLanguage.class, null);
        }

        return new LinkedList<>(this.languages);
    }

    /**
     * Root containers are entities with a null parent container. They are queried through find, so
     * the active language filter applies, and they are returned as a copy.
     */
    public List<SACOContainer> getRootContainers() {
        if (null == this.rootContainers || this.rootContainers.isEmpty()) {
            this.rootContainers = find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
        }

        return new LinkedList<>(this.rootContainers);
    }

    public String getActiveLanguageCode() {
        return activeLanguageCode;
    }

    public SACOLanguage getActiveLanguage() {
        return activeLanguage;
    }

    public Map<String, String> getUIStrings() {
        return (null != languageTable ? new HashMap<>(languageTable) : new HashMap<>());
    }

    /**
     * activeLanguage must be set before setEnableLanguageFilter runs, because that method reads it
     * to take the language code and id.
     */
    public void activateLanguage(SACOLanguage lang) {
        this.activeLanguage = lang;
        setEnableLanguageFilter(true);
        languageTable = ModelUtil.getUIStrings(lang);
    }

    public void clearActiveLanguage() {
        this.activeLanguage = null;
        this.setEnableLanguageFilter(false);
        this.languageTable = null;
    }

    /**
     * Enabling with no active language has the same effect as disabling: both code and id become
     * null.
     */
    public void setEnableLanguageFilter(boolean enabled) {
        this.rootContainers = null; // they were found under the previous filter
        if (enabled && this.activeLanguage != null) {
            this.activeLanguageCode = this.activeLanguage.getLangCode();
            this.activeLanguageId = this.activeLanguage.getId();
        } else {
            this.activeLanguageCode = null;
            this.activeLanguageId = null;
        }
    }

    /**
     * Returns true without a query when the code is already active. Otherwise it scans the
     * languages for an exact code match and activates the first one found. A false result leaves
     * the current language unchanged.
     */
    public boolean activateLanguageByCode(String langCode) {
        if (this.activeLanguageCode != null && this.activeLanguageCode.equals(langCode)) {
            return true;
        }

        for (SACOLanguage language : getLanguages()) {
            if (language.getLangCode() != null && language.getLangCode().equals(langCode)) {
                this.activateLanguage(language);
                return true;
            }
        }

        return false;
    }

    public boolean hasString(String key) {
        return languageTable != null && languageTable.containsKey(key);
    }

    /**
     * Uses the active language table first and falls back to app string resources when no language
     * is active or the key is missing.
     */
    public String getString(String key) {
        String str = (null != this.languageTable ? this.languageTable.get(key) : null);
        if (null == str) {
            str = ResourceUtil.getString(key, context);
        }

        return str;
    }

    @Override
    public boolean isOpen() {
        return this.isOpen;
    }

    @Override
    public void open() {
        // A second open() keeps the existing helper.
        if (this.isOpen)
            return;

        this.dbHelper = new DatabaseOpenHelper(context, info.contentPath.getAbsolutePath());
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Validation alone decides isOpen; on failure the helper is closed again, so an invalid
        // document holds no database.
        this.isOpen = new SophiaModelValidator().isValid(db);

        if (!this.isOpen) {
            Log.e(LOG_TAG, "Failed to validate document: " + info.toString());
            releaseResources();
        }
    }

    @Override
    public void close() {
        // The base class cleanup runs first, then the helper is closed and the cached lists and
        // the active language are reset.
        super.close();
        releaseResources();
        this.isOpen = false;
    }

    private void releaseResources() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
            this.dbHelper = null;
        }

        // The cached lists came from the closed database and are reloaded after the next open.
        this.rootContainers = null;
        this.languages = null;

        clearActiveLanguage();
    }

    /**
     * With a null container, returns every access code in the database, limited to the active
     * language when one is set. Otherwise it collects the codes of entities below the container,
     * without duplicates and in no fixed order.
     */
    public List<String> getAccessCodes(SACOContainer container) {
        if (null == container) {
            Filter filter = null;
            if (null != this.activeLanguageId) {
                filter = new Filter("sacolanguage_language_id", this.activeLanguageId);
            }

            return SACOEntity.collectValues("accesscode", dbHelper.getReadableDatabase(), filter);
        } else {
            HashSet<String> allCodes = new HashSet<>();
            getChildrenCodes(container, new HashSet<>(), allCodes);

            return new LinkedList<>(allCodes);
        }
    }

    /**
     * Walks depth-first; the visited set ensures a container reached by two paths, or through a
     * cycle, is walked only once.
     */
    private void getChildrenCodes(SACOContainer container, HashSet<SACOContainer> visited, HashSet<String> codes) {
        visited.add(container);
        for (SACOEntity entity : container.getChildren()) {
            String ac = entity.getAccessCode();
            if (ac != null)
                codes.add(ac);

            if (entity instanceof SACOContainer && !visited.contains(entity)) {
                getChildrenCodes((SACOContainer) entity, visited, codes);
            }
        }
    }

    public SACOEntity getEntity(String accessCode) {
        return getEntityWithParent(accessCode, null);
    }

    /**
     * Filters on the access code, plus the parent container and the active language when these are
     * given, and returns the first match or null. Example: code A1 with parent 7 and language 2
     * matches only rows that have all three values.
     */
    public SACOEntity getEntityWithParent(String accessCode, Integer parentID) {
        Filter filter = new Filter("accesscode", accessCode);

        if (null != parentID) {
            filter.add("sacocontainer_parentcontainer_id", parentID);
        }

        if (null != this.activeLanguageId) {
            filter.add("sacolanguage_language_id", this.activeLanguageId);
        }

        List<? extends SACOEntity> entities = SACOEntity.getAll(this, dbHelper.getReadableDatabase(), filter);
        if (null != entities && entities.size() > 0) {
            return entities.get(0);
        } else {
            return null;
        }
    }

    /**
     * Unlike getEntityWithParent, this never adds the active language, so it can return an entity
     * in any language.
     */
    public SACOEntity findByIdentifier(String identifier) {
        List<? extends SACOEntity> entities = SACOEntity.getAll(this, dbHelper.getReadableDatabase(), new Filter("identifier", identifier));
        return (entities == null || entities.isEmpty() ? null : entities.get(0));
    }

    /**
     * Calls the model class's getAll through reflection. For SACOEntity subclasses with an active
     * language, the language condition comes first and the caller's filter is appended to it. Any
     * failure is printed and gives an empty list, never null.
     */
    public <T extends ModelProxy> List<T> find(Class<T> modelClass, Filter filter) {
        List<T> resultList = new LinkedList<>();
        try {
            // Each model class provides a static getAll(DocumentBase, SQLiteDatabase, Filter)
            Method getAllMethod = modelClass.getDeclaredMethod("getAll", new Class<?>[]{
                    DocumentBase.class,
                    SQLiteDatabase.class,
                    Filter.class
            });

            if (SACOEntity.class.isAssignableFrom(modelClass) && null != activeLanguageId) {
                filter = new Filter("sacolanguage_language_id", this.activeLanguageId).add(filter);
            }

            // Passing a null receiver works only because getAll is static; otherwise invoke throws
            // and the catch returns the empty list.
            List<T> result = (List<T>) getAllMethod.invoke(null, this, dbHelper.getReadableDatabase(), filter);
            if (null != result) {
                for (T proxy : result) {
                    resultList.add(proxy);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Returns the first element of find's list, or null when the list is empty; find never returns
     * null.
     */
    public <T extends ModelProxy> T findFirst(Class<T> modelClass, Filter filter) {
        List<T> all = find(modelClass, filter);
        return (all.size() > 0 ? all.get(0) : null);
    }

    public <T extends ModelProxy> T findFirst(Class<T> modelClass, Object... parameters) {
        return findFirst(modelClass, Filter.create(parameters));
    }

    /**
     * Prefers the document URL and falls back to the original URL; returns null when neither is
     * set.
     */
    private String getAssetFileName(SACOAsset asset) {
        String uri = asset.getDocumentURL();
        if (uri == null)
            uri = asset.getOriginalURL();

        if (uri != null) {
            int index = uri.lastIndexOf("/");
            uri = uri.substring(index < 0 ? 2 : index, uri.length() - 2);

            return URLDecoder.decode(uri);
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the runtime asset type to the private overloads, each of which builds the file
     * under the content path in the directory for that kind. For example, a video track resolves
     * to contentPath/Video/ followed by its file name. Other asset types give null.
     */
    public File getPath(SACOAsset asset) {
        if (asset instanceof SACOAVideoTrack) {
            return getPath((SACOAVideoTrack) asset);
        } else if (asset instanceof SACOAAudioTrack) {
            return getPath((SACOAAudioTrack) asset);
        } else if (asset instanceof SACOAImage) {
            return getPath((SACOAImage) asset);
        } else if (asset instanceof SACOAAttachBundle) {
            return getPath((SACOAAttachBundle) asset);
        }

        return null;
    }

    private File getPath(SACOAVideoTrack videoTrack) {
        return new File(info.contentPath, VIDEO_DIR + File.separator + getAssetFileName(videoTrack));
    }

    private File getPath(SACOAAudioTrack audioTrack) {
        return new File(info.contentPath, AUDIO_DIR + File.separator + getAssetFileName(audioTrack));
    }

    private File getPath(SACOAImage image) {
        String dir;
        // Only thumbnail and standard images have a directory; any other image subtype is logged
        // and gives null.
        if (image instanceof SACOAThumbnailImage) {
            dir = THUMB_DIR;
        } else if (image instanceof SACOAStandardImage) {
            dir = IMAGE_DIR;
        } else {
            Log.e(LOG_TAG, "Unsupported image type: " + image.getClass().getSimpleName());
            return null;
        }

        return new File(info.contentPath, dir + File.separator + getAssetFileName(image));
    }

    private File getPath(SACOAAttachBundle attachBundle) {
        String uri = attachBundle.getDocumentURL();
        if (uri == null)
            uri = attachBundle.getOriginalURL();

        return new File(info.contentPath, ATTACH_DIR + File.separator + getAssetFileName(attachBundle));
    }

}
