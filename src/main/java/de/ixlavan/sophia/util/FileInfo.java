/*
 * Describes a local file by its expected size and optional checksum, and checks the file on disk
 * against them. validateFile checks both, quickValidateFile checks only the length.
 */
package de.ixlavan.sophia.util;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;

public class FileInfo {
    private static final String LOG_TAG = FileInfo.class.getSimpleName();
    public final File targetFile;
    public final long fileSize;
    public final String checksum;

    public FileInfo(
            File targetFile, long fileSize, String checksum) {
        this.targetFile = targetFile;
        this.fileSize = fileSize;
        this.checksum = checksum;
    }

    public boolean validateFile() {
        boolean result = false;
        // A null checksum skips the MD5 check. A missing file reports length 0, so it passes only
        // when fileSize is 0.
        if (targetFile.length() == fileSize && (checksum == null || ResourceUtil.isValidMD5Checksum(checksum, targetFile))) {
            result = true;
        }
        return result;
    }

    public boolean quickValidateFile() {
        return targetFile.length() == fileSize;
    }

    /**
     * Returns null when the URL cannot be built; the failure is only logged.
     */
    public String getUrlString() {
        String url = null;

        try {
            url = targetFile.toURL().toString();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Failed to generate file url", e);
        }

        return url;
    }
}
