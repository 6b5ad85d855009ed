/*
 * Per-request options read by IxrerelApiBase.doRequest, which also writes the response ETag back
 * into etag.
 */
package ru.ixrerel.api.utils;

import android.net.Uri;

import java.util.List;

public class RequestParams {
	/**
	 * Sent as If-None-Match when non-null and overwritten after a 200.
	 */
	public String etag;
	public boolean isAuthRequest;
	public List<Uri> files;
	public String fileKeyTemplate;
	
	public RequestParams() {}
	
	public RequestParams(String etag) {
		this.etag = etag;
	}

	public RequestParams(boolean isAuthRequest) {
		this.isAuthRequest = isAuthRequest;
	}

	public RequestParams(List<Uri> files, String fileKeyTemplate) {
		this.files = files;
		this.fileKeyTemplate = fileKeyTemplate;
	}

}
