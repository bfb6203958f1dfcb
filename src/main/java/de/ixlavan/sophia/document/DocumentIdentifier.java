/*
 * Content identifier whose type is always the document content type. Its Bundle constructor throws
 * IllegalArgumentException for a bundle of any other type, and ContentRegistry rebuilds rows of
 * this type as this class.
 */
package de.ixlavan.sophia.document;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;

public class DocumentIdentifier extends ContentIdentifier {

    public static final String DOCUMENT_CONTENT = "SOPHiA";

    public DocumentIdentifier(String id, int version) {
        super(DOCUMENT_CONTENT, id, version);
    }

    public DocumentIdentifier(Bundle bundle) {
        super(bundle);

        if (!"SOPHiA".equals(this.type)) {
            throw new IllegalArgumentException(String.format("Illegal content type %s. Should be %s", this.type, DOCUMENT_CONTENT));
        }
    }
}
