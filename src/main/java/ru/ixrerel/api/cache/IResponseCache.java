/*
 * Store for cached responses, keyed by request URL.
 */
package ru.ixrerel.api.cache;

public interface IResponseCache {

	void put(String key, ResponseCacheValue value); 
	
	ResponseCacheValue get(String url);
	
}
