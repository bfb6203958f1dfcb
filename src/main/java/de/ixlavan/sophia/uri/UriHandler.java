package de.ixlavan.sophia.uri;

/**
 * Represents a generic URI handler, which is able to handle a specific type of an URI.
 */
public interface UriHandler {

	/**
	 * Checks, if this URI handler is able to handle the given URI.
	 *
	 * @param uri
	 * 		The URI to check as string. <code>http://example.com/foo</code>.
	 * @return <code>true</code> if this handler supports this URI, <code>false</code> otherwise.
	 */
	boolean supportsUri( String uri );

	/**
	 * Handles the given URI if supported.
	 *
	 * @param uri
	 * 		The URI to handle.
	 */
	void handleUri( String uri );
}
