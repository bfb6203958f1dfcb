package de.ixlavan.sophia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.ixlavan.sophia.sophiandroid.kah.tast.standard";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "standardStore";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
