/*
 * Checked exception carrying a missing asset's absolute path, or a placeholder when null.
 */
package de.ixlavan.sophia.presentation;

import java.io.File;

public class AssetNotAvailableException extends Exception {

    public AssetNotAvailableException(File asset) {
        super(asset == null ? "Path not defined" : asset.getAbsolutePath());
    }

}
