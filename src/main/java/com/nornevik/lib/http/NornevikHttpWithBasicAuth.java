/*
 * Implements NornevikHttp on a caller-supplied Apache DefaultHttpClient. The create* methods build
 * requests and executeHttpRequest sends them. Every do* method goes through the private execute
 * step, which accepts only status 200 and turns any other status into an exception after draining
 * the body. Request bodies are UTF-8, and text answers default to UTF-8.
 */
package com.nornevik.lib.http;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.Parser;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

/**
 * NornevikHttp over Apache DefaultHttpClient. The client is shared by all threads and honours the JVM proxy settings.
 */
public class NornevikHttpWithBasicAuth implements NornevikHttp {
	private static final String UTF_8 = "UTF-8";

	private final DefaultHttpClient mHttpClient;

	public NornevikHttpWithBasicAuth(DefaultHttpClient httpClient) {
		mHttpClient = httpClient;
	}

	public static DefaultHttpClient createHttpClient() {
		// The first client only supplies default parameters and a scheme registry; the returned
		// client uses a ThreadSafeClientConnManager so several threads can send requests through
		// it at once.
		DefaultHttpClient base = new DefaultHttpClient();
		HttpParams params = base.getParams();
		// Allows 30 s to connect and 60 s of read inactivity before an IOException.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, base
				.getConnectionManager().getSchemeRegistry()), params);
		// Routes follow ProxySelector.getDefault(), so system proxy settings apply to every
		// request.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
				ProxySelector.getDefault()));
		return client;
	}

	@Override
	public HttpGet createHttpGet(String url) {
		return new HttpGet(url);
	}

	@Override
	public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
		return createHttpPost(url, Arrays.asList(nameValuePairs));
	}

	@Override
	public HttpPost createHttpPost(String url, List<NameValuePair> nameValuePairs) {
		// Encodes the pairs through the String overload, so user "a b" and id "1" become
		// "user=a+b&id=1", then replaces text/plain with the form content type. The cast holds
		// because that overload always sets a ByteArrayEntity.
		HttpPost post = createHttpPost(url, URLEncodedUtils.format(nameValuePairs, UTF_8));
		((ByteArrayEntity) post.getEntity()).setContentType(URLEncodedUtils.CONTENT_TYPE + "; charset=" + UTF_8);
		return post;
	}

	@Override
	public HttpPost createHttpPost(String url, String body) {
		HttpPost post = new HttpPost(url);
		ByteArrayEntity entity = new ByteArrayEntity(EncodingUtils.getBytes(body, UTF_8));
		entity.setContentType("text/plain; charset=" + UTF_8);
		post.setEntity(entity);
		return post;
	}

	@Override
	public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {
		return mHttpClient.execute(request);
	}

	@Override
	public String doHttpGet(String url) throws NornevikException, IOException {
		return doHttpRequest(createHttpGet(url));
	}

	@Override
	public String doHttpPost(String url) throws NornevikException, IOException {
		return doHttpRequest(new HttpPost(url));
	}

	@Override
	public String doHttpPost(String url, String body) throws NornevikException, IOException {
		return doHttpRequest(createHttpPost(url, body));
	}

	@Override
	public String doHttpRequest(HttpRequestBase request) throws NornevikException, IOException {
		HttpEntity entity = execute(request);
		// The whole body is read into memory, and UTF-8 is used when the response names no
		// charset.
		return entity == null ? null : EntityUtils.toString(entity, UTF_8);
	}

	@Override
	public <T extends NornevikType> T doHttpRequest(HttpRequestBase request, Parser<T> parser)
			throws NornevikException, IOException {
		HttpEntity entity = execute(request);
		try {
			// Parses straight from the response stream; consumeContent in finally frees the
			// connection even when parsing throws.
			return parser.parse(AbstractParser.createJsonParser(entity.getContent()));
		} finally {
			entity.consumeContent();
		}
	}

	private HttpEntity execute(HttpRequestBase request) throws NornevikException, IOException {
		HttpResponse response = executeHttpRequest(request);
		int status = response.getStatusLine().getStatusCode();
		if (status == 200) {
			return response.getEntity();
		}
		// Draining a rejected body frees the pooled connection for later requests.
		if (response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		// The message is the request URI followed by the status line, such as HTTP/1.1 404 Not
		// Found; only 401 maps to NornevikCredentialsException.
		String message = request.getURI() + ": " + response.getStatusLine();
		if (status == 401) {
			throw new NornevikCredentialsException(message);
		}
		throw new NornevikException(message);
	}
}
