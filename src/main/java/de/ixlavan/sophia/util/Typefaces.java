/*
 * Loads font files from the app's assets and caches one Typeface per Font, so each asset is read
 * once per process; synchronized access stops concurrent callers from creating duplicates.
 */
package de.ixlavan.sophia.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

public final class Typefaces {

    public enum Font {
        FONT_AWESOME("fonts/fontawesome-webfont.ttf");

        private final String assetPath;

        Font(String assetPath) {
            this.assetPath = assetPath;
        }
    }

    private static final Map<Font, Typeface> CACHE = new EnumMap<>(Font.class);

    private Typefaces() { }

    public static synchronized Typeface get(Context context, Font font) {
        Typeface typeface = CACHE.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font.assetPath);
            CACHE.put(font, typeface);
        }
        return typeface;
    }
}
