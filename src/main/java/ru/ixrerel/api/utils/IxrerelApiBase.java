package ru.ixrerel.api.utils;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.JsonNode;

import ru.ixrerel.IxrerelApplication;
import ru.ixrerel.api.exception.ApiBadHttpStatus;
import ru.ixrerel.api.exception.ApiException;
import ru.ixrerel.api.exception.ApiNotAuthorizedException;
import ru.ixrerel.api.exception.DataNotChangedException;
import ru.ixrerel.helpers.Callback;
import ru.ixrerel.helpers.OnCacheMissListener;
import ru.ixrerel.model.BaseModel;
import ru.ixrerel.model.ParamsList;

public class IxrerelApiBase {
	public static final String GET_METHOD = "GET";
	public static final String POST_METHOD = "POST";
	
	private final String TAG = IxrerelApplication.composeTag(this);
	private static final int CONNECT_TIMEOUT = 60*1000; // 60 секунд
	private static final int READ_TIMEOUT = 10*60*1000; // 10 минут
	private static final String E_TAG_HEADER = "ETag";
	private static final String IF_NONE_MATCH_HEADER = "If-None-Match";
	
	/**
	 * A short account name (no dot) may be extended in place with ".ixrerel.ru" by doRequest, so
	 * later calls use the extended name.
	 */
	private String host, secretKey, accessId;
	/**
	 * Milliseconds to subtract from SystemClock.elapsedRealtime() to get server time; it stays
	 * zero until storeTimeCorrection is given a date.
	 */
	private long timeCorrection;
	
	public IxrerelApiBase(final String host) {
		this.host = ApiHelper.getFullHost(host);
	}

    public String getHost() {
        return "https://" + host + "/";
    }

	/**
	 * Example: buildUri("users", "5") gives "users/5"; the result is relative, and doRequest adds
	 * the scheme and host in front.
	 */
	protected String buildUri(final String objectName, final String id) { 
		return buildUri(objectName, id, null);
	}

	/**
	 * A null or empty parameter string drops the "?", so ("users", "5", "a=1") gives "users/5?a=1"
	 * but ("users", "5", "") gives "users/5".
	 */
	protected String buildUri(final String objectName, final String id, final String parameters) { 
		if (parameters != null && parameters.length() != 0) {
			return String.format("%s/%s?%s", objectName, id, parameters);
		} else {
			return String.format("%s/%s", objectName, id); 
		}
	}
	
	protected InputStream doGet(String url, RequestParams params) throws ApiException {
		return doRequest(true, url, null, params);
	}
	
	protected InputStream doPost(String url, ParamsList postData, RequestParams params) throws ApiException {
		return doRequest(false, url, postData, params);
	}
	
	/**
	 * params is both read and written: its etag goes out as If-None-Match and is replaced by the
	 * response ETag on 200, which is how doGetList hands the new tag back. Returns null without
	 * any network call when host is null or empty.
	 */
	private InputStream doRequest(boolean useGet, String url, ParamsList postData, RequestParams params) throws ApiException {
		try {
            if (host == null || host.length() <= 0) {
                return null;
            }
			String method = useGet ? GET_METHOD : POST_METHOD;
			String apiUri = "https://" + host + "/" + url;
			// Authorization requests keep their URL out of the log.
			if (params.isAuthRequest) Log.d(TAG, "Start request: [authorization]");
			else Log.d(TAG, "Start request: " + apiUri);
		    URL u = new URL(apiUri);
		    HttpsURLConnection con = (HttpsURLConnection) u.openConnection();
		    con.setConnectTimeout(CONNECT_TIMEOUT);
		    con.setReadTimeout(READ_TIMEOUT);
		    con.setRequestMethod(method);
            // Authorization requests go unsigned. Others get headers signed over the path and
            // method and, for POST, over the MD5 hex of postData alone; file contents are not part
            // of that string.
            if (!params.isAuthRequest) {
                String postDataMd5 = useGet ? null : ApiHelper.hexDigestMD5(ApiHelper.buildParametersString(postData));
                addAuthHeaders(url, postDataMd5, method, con);
            }
		    con.setRequestProperty("Accept", "application/json");
		    if (params.etag != null) {
		    	con.setRequestProperty(IF_NONE_MATCH_HEADER, params.etag);
		    }
		    // The body must be written before getResponseCode, because reading the status sends
		    // the request.
		    if (!useGet) {
		        con.setDoOutput(true);
		        writePostData(con, postData, params.files, params.fileKeyTemplate);
		    }
            Log.d(TAG, "Start request: connect...");
            int responseCode = con.getResponseCode();
            Map<String, List<String>> headers = con.getHeaderFields();
            for (String key : headers.keySet()) {
                Log.d("HEADER", "KEY=" + key + " VALUE=" + con.getHeaderField(key));
            }
            Log.d(TAG, "Start request: response code = " + responseCode);
		    // 304 means the sent ETag still matches, so callers get DataNotChangedException
		    // instead of a stream.
		    if (responseCode == 304) {
		    	Log.d(TAG, "Cache hit.");
		        throw new DataNotChangedException();
		    } else if (responseCode == 200) {
		    	// This may be null when the server sends no ETag, which clears the caller's stored
		    	// tag.
		    	params.etag = con.getHeaderField(E_TAG_HEADER);
		        return con.getInputStream(); 
		    } else {
                // For a short account name, any other status is retried once with ".ixrerel.ru"
                // appended after waiting up to 5 s. The appended host has a dot, so a second
                // failure throws instead of recursing again; a full host name throws at once.
                if (!host.contains(".")) {
                    try {
                        synchronized (this) {
                            Log.d(TAG, "wait");
                            this.wait(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    Log.d(TAG, "Restart request: *.ixrerel.ru");
                    // This changes the shared host, so every later request on this instance also
                    // uses the extended name.
                    host += ".ixrerel.ru";
                    return doRequest(useGet, url, postData, params);
                } else {
                    synchronized (this) {
                        throw new ApiBadHttpStatus(responseCode, con.getResponseMessage());
                    }
                }
		    }
        } catch (IOException e) {
            // I/O failures on a short name retry at once with the suffix, without the 5 s wait;
            // when host already has a dot the failure is wrapped in ApiException.
            if (!host.contains(".")) {
                // На случай неудачного дополнения .ixrerel.ru.
                Log.d(TAG, "Restart request: *.ixrerel.ru");
                host += ".ixrerel.ru";
                return doRequest(useGet, url, postData, params);
            } else {
                throw new ApiException(e);
            }
		}
	}

    /**
     * Uses the current host, which may already carry the appended suffix, and the corrected date
     * from getActualDate, so the signature matches the host actually contacted.
     */
    public void addAuthHeaders(String url, String postDataMd5, String method, URLConnection con) {
        ParamsList headers = ApiHelper.getAuthDataHeaders(host, url, method, postDataMd5, accessId, secretKey, getActualDate());
        for (Pair<String, String> header : headers) {
            con.setRequestProperty(header.first, header.second);
        }
    }
	
	/**
	 * Writes postData as key=value pairs joined by "&", with both sides passed through
	 * ApiHelper.encode, then one pair per file whose key is fileKeyTemplate formatted with the
	 * file index (a template "f%d" gives f0, f1). postData must be non-null because its size is
	 * read even when no pairs are sent. The writer is closed in finally, which also closes the
	 * connection's output stream.
	 */
	private void writePostData(HttpURLConnection con, ParamsList postData, List<Uri> files, String fileKeyTemplate) throws IOException {
	    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
	    try {
	        for (int i = 0; i < postData.size(); i++) {
	        	if (i > 0) wr.write("&");
	        	String key = postData.get(i).first, value = postData.get(i).second;
	    		wr.write(ApiHelper.encode(key));
	    		wr.write("=");
	    		wr.write(ApiHelper.encode(value));
	        }
	        if (files != null) {
	    	    for (int i = 0; i < files.size(); i++) {
	    	    	// A separator is needed before the first file only when a postData pair was
	    	    	// already written.
	    	    	if (i > 0 || postData.size() > 0) wr.write("&");
	    	    	String key = String.format(fileKeyTemplate, i);
	    			wr.write(ApiHelper.encode(key));
	    			wr.write("=");  
	    			writeFileContent(wr, files.get(i));
	    	    }
	        }
	        wr.flush();
	    } finally {
	        wr.close();
	    }
	}

	private void writeFileContent(Writer wr, Uri fileUri) throws IOException {
		// 300 is a multiple of 3, so each full chunk encodes to Base64 without padding and the
		// pieces join into the Base64 of the whole file; only the last chunk may end in "=". A
		// file that does not exist writes an empty value.
		int BUFFER_SIZE = 300;
		byte[] buffer = new byte[BUFFER_SIZE];
		File f = new File(fileUri.getPath());
		int readed = 0;
		if (f.exists()) {
			String base64 = null;
			FileInputStream input = new FileInputStream(f);
			try {
				while ((readed = input.read(buffer, 0, buffer.length)) != -1) {
					base64 = Base64.encodeToString(buffer, 0, readed, Base64.NO_WRAP);
					wr.write(ApiHelper.encode(base64));
	    		} 
			} finally {
				input.close();
			}
		} 
	}
	
	/***
	 * Текущая дата с поправкой на разницу во времени с сервером.
	 ***/
	protected Date getActualDate() {
		// Example: storeTimeCorrection ran at elapsedRealtime 10,000 with server time T, giving a
		// correction of 10,000 - T; at elapsedRealtime 15,000 this returns 15,000 - (10,000 - T) =
		// T + 5,000.
		return new Date(SystemClock.elapsedRealtime() - timeCorrection);
	}

	/**
	 * Throws unless secretKey and accessId are both non-null and non-empty.
	 */
	protected void checkAuthorized() throws ApiNotAuthorizedException {
		if (secretKey == null || secretKey.length() == 0 || accessId == null || accessId.length() == 0) {
			throw new ApiNotAuthorizedException();
		}
	}
	
	protected void storeTimeCorrection(Date serverDate) {
		// Pairs the since-boot clock with the server time; with a null date the correction is
		// zero, and getActualDate then returns the raw since-boot value.
		timeCorrection = serverDate == null ? 0 : SystemClock.elapsedRealtime() - serverDate.getTime();
	}
	
	///////////////////////////////
	// Вспомогательные функции для представления результата запроса в виде JSON, используют doGet* и doPost
	//////////////////////////////
	
	protected <T extends BaseModel> T doGetObject(String uri, String arrayName, Class<T> _class) throws ApiException {
		// Takes the member named arrayName from the top-level JSON and parses it as one model; a
		// ParseException is wrapped in ApiException.
		JsonNode json = doGetJson(uri);
		try {
			return JsonHelper.parseObject(json.get(arrayName), _class);
		} catch (ParseException e) {
			throw new ApiException(e);
		} 
	}

	protected <T extends BaseModel> String doGetList(String uri, String arrayName, 
			Class<T> _class, String lastETag, Callback<T> cb) throws ApiException {
		return doGetList(uri, arrayName, _class, lastETag, null, cb);
	}

	protected <T extends BaseModel> String doGetList(String uri, String arrayName,
			Class<T> _class, String lastETag, OnCacheMissListener onCacheMiss, Callback<T> cb) throws ApiException {
		// params carries lastETag out and brings the response ETag back.
		RequestParams params = new RequestParams(lastETag);
		InputStream response = doGet(uri, params);
		// Reached only after a 200, because a 304 throws from doGet first; the listener runs
		// before any item is parsed.
		if (onCacheMiss != null) onCacheMiss.run();
		JsonHelper.parseObjects(response, arrayName, _class, cb);
		// The new ETag is for the caller to pass as lastETag on the next call.
		return params.etag;
	}
	
	protected <T extends BaseModel> List<T> doGetList(String uri, String arrayName, 
			Class<T> _class, String lastETag) throws ApiException {
		// Collects every item parsed through the callback overload; the ETag that overload returns
		// is dropped here.
		final List<T> ties = new ArrayList<T>();
		doGetList(uri, arrayName, _class, lastETag, new Callback<T>() {
			@Override public void run(T item) throws ApiException {
				ties.add(item);
			}
		});
		return ties;
	}

	protected List<Integer> doGetIdsList(String uri, String arrayName) throws ApiException {
		// No ETag is sent, so there is no If-None-Match header.
		InputStream jsonStream = doGet(uri, new RequestParams());
		return JsonHelper.parseIds(jsonStream, arrayName);
	}

	protected long doGetCount(String uri, String arrayName) throws ApiException {
		InputStream jsonStream = doGet(uri, new RequestParams());
		DataInput in = new DataInputStream(new BufferedInputStream(jsonStream));	
		String line;
		long count = 0;
		try {
			line = in.readLine();
			if (line != null) {
				// Takes the text between "Total": and the next "}", so a first line of
				// {"Total":42} yields 42; text that is not a number leaves count at 0.
				final String pattern = "\"Total\":";
				int from = line.indexOf(pattern) + pattern.length();
				line = line.substring(from, line.length());
				int to = line.indexOf("}");
				line = line.substring(0, to);
				try {
					count = Long.parseLong(line);
				} catch (NumberFormatException e) {
				}
			}
		} catch (IOException e) {
			throw new ApiException(e);
		} finally {
            // Closed in finally so the stream is released even when reading fails; an error on
            // close is only printed.
            try {
                jsonStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		return count;
	}
	
	protected JsonNode doGetJson(String uri) throws ApiException {
		return doGetJson(uri, false);
	}
	
	/**
	 * When isAuthRequest is true the request is sent unsigned and its URL stays out of the log.
	 */
	protected JsonNode doGetJson(String uri, boolean isAuthRequest) throws ApiException {
		InputStream jsonStream = doGet(uri, new RequestParams(isAuthRequest));
		return JsonHelper.parseToJsonNode(jsonStream);
	}
	
	protected JsonNode doPostJson(String uri, ParamsList postData) throws ApiException {
		return doPostJson(uri, postData, null, null);
	}
	
	/**
	 * files and fileKeyTemplate may both be null, as the two-argument overload passes them; when
	 * files is non-null the template needs one integer format specifier.
	 */
	protected JsonNode doPostJson(String uri, ParamsList postData, List<Uri> files, String fileKeyTemplate) throws ApiException {
		InputStream jsonStream = doPost(uri, postData, new RequestParams(files, fileKeyTemplate));
		return JsonHelper.parseToJsonNode(jsonStream);
    }
    
    public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

    public void setAccessId(String accessId) {
		this.accessId = accessId;
	}
    
    protected int getId(JsonNode json, String element) throws ApiException {
    	try {
			// Reads the id of the id/name model under element; a ParseException is wrapped in
			// ApiException.
			return BaseModel.getBaseIdNameModel(json, element).getId();
		} catch (ParseException e) {
			throw new ApiException(e);
		}
    }
}
