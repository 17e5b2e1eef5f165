// Stand-in for the Sina weibo OAuth SDK: its OAuth client and status post; tokens are derived locally, no network call is made.
package com.nornevik.wp.weibo.sina;

import java.io.File;
import java.security.MessageDigest;

public class HttpClient {
	private final String consumerKey;
	private final String consumerSecret;

	public HttpClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/**
	 * The request-token step: a token pair derived from the consumer key, secret and a nonce.
	 */
	public RequestToken getOAuthRequestToken() throws WeiboException {
		if (consumerKey == null || consumerKey.length() == 0 || consumerSecret == null) {
			throw new WeiboException("consumer key missing");
		}
		String nonce = String.valueOf(System.nanoTime());
		return new RequestToken(new Response("oauth_token=" + digest(consumerKey + nonce)
				+ "&oauth_token_secret=" + digest(consumerSecret + nonce)), this);
	}

	public String getAuthorizationURL() {
		return "http://api.t.sina.com.cn/oauth/authorize";
	}

	public String getAuthenticationRL() {
		return "http://api.t.sina.com.cn/oauth/authenticate";
	}

	/**
	 * The access token for an authorized request token, with the secret tied to the token so that a post can tell
	 * a token this client issued, and the screen name of the account that allowed it.
	 */
	public AccessToken getOAuthAccessToken(RequestToken token, String verifier) throws WeiboException {
		if (verifier == null || verifier.length() == 0) {
			throw new WeiboException("oauth_verifier missing");
		}
		String accessToken = digest(token.getToken() + verifier);
		return new AccessToken(new Response("oauth_token=" + accessToken + "&oauth_token_secret="
				+ digest(consumerSecret + accessToken) + "&screen_name=weibo" + verifier));
	}

	/**
	 * Posts a status with an image: only with an access token this client issued and an image file that exists.
	 */
	public void uploadStatus(OAuthToken accessToken, String status, File image) throws WeiboException {
		if (accessToken.getToken() == null
				|| !digest(consumerSecret + accessToken.getToken()).equals(accessToken.getTokenSecret())) {
			throw new WeiboException("invalid access token");
		}
		if (status == null || status.length() == 0 || image == null || !image.isFile()) {
			throw new WeiboException("no status or image");
		}
	}

	static String digest(String s) throws WeiboException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new WeiboException(e.toString());
		}
	}
}
