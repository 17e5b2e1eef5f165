/*
 * Declares the HTTP layer: request factories, a raw executeHttpRequest that hands back any
 * response, and do* helpers that insist on status 200 and return the body as text or as a parsed
 * NornevikType. HttpDownloader uses the raw call because it must accept 206 partial answers, which
 * the do* helpers would reject.
 */
package com.nornevik.lib.http;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.parsers.Parser;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 服务器的 HTTP 接口. do* 方法要求应答 200: 401 抛 NornevikCredentialsException, 其他抛 NornevikException.
 */
public interface NornevikHttp extends NornevikHttppResponse {
	HttpGet createHttpGet(String url);

	HttpPost createHttpPost(String url, NameValuePair... nameValuePairs);

	HttpPost createHttpPost(String url, List<NameValuePair> nameValuePairs);

	/** body 作为原始请求体发送 */
	HttpPost createHttpPost(String url, String body);

	/** 只执行请求, 不检查状态 */
	HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException;

	String doHttpGet(String url) throws NornevikException, IOException;

	String doHttpPost(String url) throws NornevikException, IOException;

	String doHttpPost(String url, String body) throws NornevikException, IOException;

	/**
	 * In NornevikHttpWithBasicAuth, a 200 answer with no body gives null rather than an empty
	 * string.
	 */
	String doHttpRequest(HttpRequestBase request) throws NornevikException, IOException;

	<T extends NornevikType> T doHttpRequest(HttpRequestBase request, Parser<T> parser) throws NornevikException,
			IOException;
}
