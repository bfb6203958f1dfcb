/*
 * Extends the local file description with the remote URL it comes from. The URL string is
 * normalized once through java.net.URL, and the identifier is the MD5 hash of that string,
 * computed on demand. retarget copies URL, size and checksum onto another local file.
 */
package de.ixlavan.sophia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteFileInfo extends FileInfo {
    public final URL url;
    private final String urlString;

    private String identifier;

    public RemoteFileInfo(String urlString, File targetFile, long fileSize, String checksum)
            throws MalformedURLException {
        super(targetFile, fileSize, checksum);
        this.url = new URL(urlString);
        // Stores URL.toString() rather than the raw argument, so getIdentifier hashes the parsed
        // form.
        this.urlString = this.url.toString();
    }

    /**
     * Reuses the parsed URL, so retarget cannot throw MalformedURLException.
     */
    private RemoteFileInfo(File targetFile, RemoteFileInfo source) {
        super(targetFile, source.fileSize, source.checksum);
        this.url = source.url;
        this.urlString = source.urlString;
    }

    public String getIdentifier() {
        // Computed on first call and cached, without synchronization.
        if (this.identifier == null) {
            this.identifier = ResourceUtil.getMD5Hash(this.urlString);
        }

        return this.identifier;
    }

    public RemoteFileInfo retarget(File targetFile) {
        return new RemoteFileInfo(targetFile, this);
    }

    public boolean sameAs(RemoteFileInfo other) {
        // The checksum is compared only when this object has one, so a null checksum here matches
        // any checksum in other.
        return this.url.equals(other.url) && (this.checksum == null || this.checksum.equals(other.checksum))
                && this.fileSize == other.fileSize;
    }

    @Override
    public String getUrlString() {
        return urlString;
    }

    @Override
    public String toString() {
        // identifier prints null until getIdentifier has been called once.
        return new StringBuilder(RemoteFileInfo.class.getSimpleName())
                .append("{ URL: ").append(this.urlString)
                .append(", identifier: ").append(this.identifier)
                .append(", targetFile: ").append(this.targetFile.getAbsolutePath())
                .append(", fileSize: ").append(this.fileSize)
                .append(", checksum: ").append(this.checksum)
                .append(" }").toString();
    }
}
