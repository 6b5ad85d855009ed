/*
 * Persists API responses together with their etag through the ignition AbstractCache, keeping a
 * separate cache name for each account and login pair. Each file holds a 4-byte etag length, then
 * the etag bytes, then the raw response body.
 */
package ru.ixrerel.api.cache;

import android.content.Context;

import com.github.ignition.support.cache.AbstractCache;
import com.github.ignition.support.cache.CacheHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DiskResponseCache implements IResponseCache {

	private final ResponseCacheImpl cache;

	public DiskResponseCache(Context context, String account, String login) {
		this.cache = new ResponseCacheImpl(context, account + "_" + login);

	}

	@Override
	public void put(String key, ResponseCacheValue value) {
		this.cache.put(key, value);
	}

	@Override
	public ResponseCacheValue get(String url) {
		return this.cache.get(url);
	}

	private class ResponseCacheImpl extends AbstractCache<String, ResponseCacheValue> {

		private static final int INITIAL_CAPACITY = 20;
		
		private static final int MAX_CONCURRENT_THREADS = 2;
		
		/**
		 * 60 * 24 * 365 = 525600 minutes, which is one year.
		 */
		private static final int EXPIRATION_IN_MINUTES = 60 * 24 * 365;
		
		private static final String BASE_NAME = "api_response_cache";
				
		public ResponseCacheImpl(Context context, String userIdentifier) {
			super(BASE_NAME + "_" + userIdentifier, INITIAL_CAPACITY, EXPIRATION_IN_MINUTES, MAX_CONCURRENT_THREADS);
			enableDiskCache(context, 0);			
		}
		
		@Override
		public String getFileNameForKey(String key) {
			// The key, a URL, is mapped to a file name by the library helper.
			return CacheHelper.getFileNameFromUrl(key);
		}

		@Override
		protected ResponseCacheValue readValueFromDisk(File f) throws IOException {
			byte[] buf = new byte[10000];
			FileInputStream fis = new FileInputStream(f);
			DataInputStream dis = new DataInputStream(fis);

			try {
				// After the length and etag are read, the rest of fis is the body. It is returned
				// unread inside the value, so the caller owns it and must close it.
				int len = dis.readInt();
				fis.read(buf, 0, len);
				String etag = new String(buf, 0, len);

				return new ResponseCacheValue(etag, fis);
			} catch (IOException e) {
				// The stream is handed on only with the value; a failed read closes it.
				fis.close();
				throw e;
			}
		}

		@Override
		protected void writeValueToDisk(File f, ResponseCacheValue value) throws IOException {
			byte[] buf = new byte[10000]; 

			FileOutputStream fos = new FileOutputStream(f);			
			// Consumes the value's stream fully and closes it, so it cannot be read again
			// afterwards.
			InputStream is = value.getStream();
			try {
				// A null etag is stored with length 0, so reading it back yields "" rather than
				// null.
				byte[] data = value.getEtag() == null ? new byte[0] : value.getEtag().getBytes();
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeInt(data.length);
				fos.write(data);

				int n;
				while ((n = is.read(buf)) != -1) {
					fos.write(buf, 0, n);
				}
			} finally {
				fos.close();
				is.close();
			}
		}
	}
}
