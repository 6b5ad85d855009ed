/*
 * Pairs a response etag with its body stream. The stream is stored as given, so it can be consumed
 * only once.
 */
package ru.ixrerel.api.cache;

import java.io.InputStream;

public class ResponseCacheValue {
	
	private String etag;
	
	private InputStream stream;
	
	public ResponseCacheValue(String etag, InputStream stream) {
		this.etag = etag;
		this.stream = stream;
	}

	public String getEtag() {
		return etag;
	}

	public InputStream getStream() {
		return stream;
	}
}
