/*
 * Turns a tree of SACO entities into org.json objects and offers helpers that merge or append JSON
 * arrays and objects. encode starts a depth-limited walk: encodeContainer writes the shared entity
 * fields through encodeEntity, then either recurses into the children, sending exhibits to
 * encodeExhibit, or writes only a child count. Images pass through encodeImage and encodeAsset,
 * which resolve each asset's file through its Document. Encoding stops at the first JSONException,
 * and the partly built object is still returned. The merge helpers change their destination
 * argument and return it.
 */
package de.ixlavan.sophia.util;

import android.util.Log;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAImage;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAsset;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String LOG_TAG = JsonUtil.class.getSimpleName();

    private static final String KEY_ACCESS_CODE = "accessCode";
    private static final String KEY_CHILDREN = "children";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_LONG_DESCRIPTION = "longDescriptionText";
    private static final String KEY_PRESENTATIONS = "presentations";
    private static final String KEY_SHORT_DESCRIPTION= "shortDescriptionText";
    private static final String KEY_SORT_HINT = "sortHint";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_WIDTH = "width";

    public static JSONObject encode(SACOContainer container) {
        return toJson(container);
    }

    private static JSONObject toJson(SACOContainer container) {
        JSONObject obj = new JSONObject();

        try {
            // Depth 2 encodes the root's children in full, while a child container reached at
            // depth 1 stores only its number of children, e.g. {children: [{type: ..., children:
            // 3}]}.
            encodeContainer(container, obj, 2);

        } catch (JSONException e) {
            // On failure the error is logged and obj keeps whatever keys were put before the
            // exception.
            Log.e(LOG_TAG, String.format("Failed to encode container '%s'", container.getIdentifier()), e);
        }

        return obj;
    }

    private static void encodeEntity(SACOEntity entity, JSONObject obj) throws JSONException {
        // type is the runtime class's simple name, so subclasses are written under their own
        // names.
        obj.put(KEY_TYPE, entity.getClass().getSimpleName());
        obj.put(KEY_IDENTIFIER, entity.getIdentifier());
        obj.put(KEY_ACCESS_CODE, entity.getAccessCode());
        obj.put(KEY_DISPLAY_NAME, entity.getDisplayName());
        obj.put(KEY_SORT_HINT, entity.getSortHint());
        obj.put(KEY_SHORT_DESCRIPTION, entity.getShortDescriptionText());
        obj.put(KEY_LONG_DESCRIPTION, entity.getLongDescriptionText());
        // Putting null removes the key in org.json, so a missing thumbnail or image leaves no key
        // at all.
        obj.put(KEY_THUMBNAIL, encodeImage(entity.getThumbnail()));
        obj.put(KEY_IMAGE, encodeImage(entity.getImage()));

        // The ten custom pairs become top-level keys written after the fixed ones. A custom name
        // such as "type" therefore replaces the fixed value, and a later pair replaces an earlier
        // one with the same name.
        String custom0Name = entity.getCustom0Name();
        String custom0Value = entity.getCustom0Value();
        addStrings(custom0Name, custom0Value, obj);
        String custom1Name = entity.getCustom1Name();
        String custom1Value = entity.getCustom1Value();
        addStrings(custom1Name, custom1Value, obj);
        String custom2Name = entity.getCustom2Name();
        String custom2Value = entity.getCustom2Value();
        addStrings(custom2Name, custom2Value, obj);
        String custom3Name = entity.getCustom3Name();
        String custom3Value = entity.getCustom3Value();
        addStrings(custom3Name, custom3Value, obj);
        String custom4Name = entity.getCustom4Name();
        String custom4Value = entity.getCustom4Value();
        addStrings(custom4Name, custom4Value, obj);
        String custom5Name = entity.getCustom5Name();
        String custom5Value = entity.getCustom5Value();
        addStrings(custom5Name, custom5Value, obj);
        String custom6Name = entity.getCustom6Name();
        String custom6Value = entity.getCustom6Value();
        addStrings(custom6Name, custom6Value, obj);
        String custom7Name = entity.getCustom7Name();
        String custom7Value = entity.getCustom7Value();
        addStrings(custom7Name, custom7Value, obj);
        String custom8Name = entity.getCustom8Name();
        String custom8Value = entity.getCustom8Value();
        addStrings(custom8Name, custom8Value, obj);
        String custom9Name = entity.getCustom9Name();
        String custom9Value = entity.getCustom9Value();
        addStrings(custom9Name, custom9Value, obj);
    }

    private static void addStrings(String name, String value, JSONObject obj) throws JSONException {
        // A pair is written only when both name and value are non-null.
        if (name != null && value != null) {
            obj.put(name, value);
        }
    }

    private static JSONObject encodeImage(SACOAImage image) throws JSONException {
        JSONObject obj = null;

        // A null image yields null, which the caller's put then drops.
        if (image != null) {
            obj = new JSONObject();
            encodeAsset(image, obj);

            obj.put(KEY_WIDTH, image.getWidth());
            obj.put(KEY_HEIGHT, image.getHeight());

            // Only standard images carry a display name in the output.
            if (image instanceof SACOAStandardImage) {
                obj.put(KEY_DISPLAY_NAME, ((SACOAStandardImage)image).getDisplayName());
            }
        }

        return obj;
    }

    private static void encodeAsset(SACOAsset asset, JSONObject obj) throws JSONException {
        obj.put(KEY_TYPE, asset.getClass().getSimpleName());
        obj.put(KEY_IDENTIFIER, asset.getIdentifier());

        // The asset's document must be a Document, or this cast throws ClassCastException, which
        // is not caught here.
        File assetFile = ((Document) asset.getDocument()).getPath(asset);
        String fileUrlString = null;

        if (assetFile != null) {
            try {
                fileUrlString = assetFile.toURL().toString();
            } catch (MalformedURLException ignore) {
                // the url stays null
            }
        }

        // A null path or a MalformedURLException leaves fileUrlString null, so this put removes
        // the url key.
        obj.put(KEY_URL, fileUrlString);
    }

    /**
     * Exhibits get the shared fields plus their presentations. Each presentation is written with
     * encodeEntity only.
     */
    private static void encodeExhibit(SACOExhibit exhibit, JSONObject obj) throws JSONException {
        encodeEntity(exhibit, obj);

        List<SACOStandardPresentation> presentations = exhibit.getPresentations();

        // A null list omits the key, while an empty list yields an empty array.
        if (presentations != null) {
            JSONArray presentationArray = new JSONArray();

            for (SACOStandardPresentation presentation : presentations) {
                JSONObject presObj = new JSONObject();
                encodeEntity(presentation, presObj);

                presentationArray.put(presObj);
            }

            obj.put(KEY_PRESENTATIONS, presentationArray);
        }
    }

    private static void encodeContainer(SACOContainer container, JSONObject obj, int depth) throws JSONException {
        encodeEntity(container, obj);

        // depth drops by one per container level. At 1 or below the children are not visited and
        // only their count is written, so the children key holds either an array or a number.
        if (depth > 1) {
            JSONArray childrenArray = new JSONArray();

            for (SACOEntity child : container.getChildren()) {
                JSONObject childObj = new JSONObject();

                if (child instanceof SACOContainer) {
                    encodeContainer((SACOContainer)child, childObj, depth - 1);

                } else if (child instanceof SACOExhibit) {
                    encodeExhibit((SACOExhibit)child, childObj);

                } else {
                    // Any other entity type gets only the shared fields.
                    encodeEntity(child, childObj);
                }

                childrenArray.put(childObj);
            }

            obj.put(KEY_CHILDREN, childrenArray);

        } else {
            obj.put(KEY_CHILDREN, container.getChildren().size());
        }
    }

    /**
     * Overwrites destination positions 0 to source.length()-1 and keeps the rest: [a,b,c] merged
     * with [x] becomes [x,b,c], and [a] merged with [x,y] becomes [x,y].
     */
    public static JSONArray mergeArrays(JSONArray destination, JSONArray source) throws JSONException {
        int sourceLength = source.length();

        for (int i = 0; i < sourceLength; i++) {
            destination.put(i, source.get(i));
        }

        return destination;
    }

    /**
     * Appends source after destination's current end: [a,b] plus [x,y] puts x at index 2 and y at
     * index 3.
     */
    public static JSONArray concatArrays(JSONArray destination, JSONArray source) throws JSONException {
        int sourceLength = source.length();
        // Both lengths are read before the loop, so passing the same array twice doubles it
        // instead of growing forever.
        int destinationLength = destination.length();

        for (int i = 0; i < sourceLength; i++) {
            destination.put(destinationLength + i, source.get(i));
        }

        return destination;
    }

    /**
     * Copies source's keys into dest. Without recurse, every source value replaces dest's. With
     * recurse, nested objects merge into dest's object, arrays go through mergeArrays, and other
     * values are replaced. Example: dest {a:{x:1,y:2}}, source {a:{y:3}} gives {a:{x:1,y:3}} with
     * recurse and {a:{y:3}} without.
     */
    public static JSONObject mergeObjects(JSONObject dest, JSONObject source, boolean recurse) throws JSONException {
        // Merging an object into itself would change nothing, so it returns at once.
        if (source == dest) {
            return dest;
        }

        Iterator<String> iter = source.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            Object sourceValue = source.get(key);

            // A missing or null dest entry is simply set, and an explicit null from source always
            // replaces.
            if (!recurse || !dest.has(key) || dest.isNull(key) || JSONObject.NULL.equals(sourceValue)) {
                dest.put(key, sourceValue);

            } else {
                Object destValue = dest.get(key);

                if (destValue instanceof JSONObject && sourceValue instanceof JSONObject) {
                    mergeObjects((JSONObject)destValue, (JSONObject)sourceValue, recurse);

                } else if (destValue instanceof JSONArray && sourceValue instanceof JSONArray) {
                    mergeArrays((JSONArray)destValue, (JSONArray)sourceValue);

                } else {
                    dest.put(key, sourceValue);
                }
            }
        }

        return dest;
    }
}
