/*
 * Identifies one piece of content by type, ID and version, and turns it into an Android Bundle and
 * back so it can be passed between components. Equality and hashing use only ID and version, so
 * identifiers that differ only in type count as equal.
 */
package de.ixlavan.sophia.content;

import android.os.Bundle;

import java.util.Arrays;

public class ContentIdentifier {

    private static final String TYPE = "type";
    private static final String ID = "ID";
    private static final String VERSION = "version";

    public final String type;
    public final String id;
    public final int version;

    /**
     * Cached hash where zero means not yet computed, so a real hash of zero is recomputed on every
     * call.
     */
    private int hashCode = 0;

    public ContentIdentifier(String type, String id, int version) {
        this.type = type;
        this.id = id;
        this.version = version;
    }

    /**
     * A missing key gives a null type or id and version 0, which are the Bundle defaults.
     */
    public ContentIdentifier(Bundle bundle) {
        this(
                bundle.getString(TYPE),
                bundle.getString(ID),
                bundle.getInt(VERSION));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ContentIdentifier) {
            ContentIdentifier o = (ContentIdentifier) other;
            return version == o.version && id.equals(o.id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = Arrays.hashCode(new Object[]{
                    id,
                    version
            });
        }

        return hashCode;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, type);
        bundle.putString(ID, id);
        bundle.putInt(VERSION, version);
        return bundle;
    }

    @Override
    public String toString() {
        return "ContentIdentifier: { type=" + type + " id=" + id + " version=" + version + " }";
    }
}
