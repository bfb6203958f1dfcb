/*
 * Pairs a content identifier with the file location of that content. Two infos are equal only when
 * both the identifier (compared by ID and version) and the path match, and the hash is computed
 * once and then cached.
 */
package de.ixlavan.sophia.content;

import java.io.File;
import java.util.Arrays;

public class ContentInfo {

    public ContentIdentifier identifier;
    public File contentPath;

    private int hashCode = 0;

    public ContentInfo(ContentIdentifier identifier, File contentPath) {
        this.identifier = identifier;
        this.contentPath = contentPath;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = Arrays.hashCode(new Object[]{
                    contentPath,
                    identifier
            });
        }

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ContentInfo &&
                identifier.equals(((ContentInfo) o).identifier) &&
                contentPath.equals(((ContentInfo) o).contentPath));
    }
}
