// Stand-in for the QQ weibo OAuth SDK: its synchronous API; the request token is derived locally, no network call is made.
package com.nornevik.wp.weibo.qq;

import java.security.MessageDigest;

public class QWeiboSyncApi {

	/**
	 * Returns the raw reply "oauth_token=..&oauth_token_secret=.." for the consumer key and secret.
	 */
	public String getRequestToken(String consumerKey, String consumerSecret) throws Exception {
		if (consumerKey == null || consumerKey.length() == 0 || consumerSecret == null) {
			throw new IllegalArgumentException("consumer key missing");
		}
		String nonce = String.valueOf(System.nanoTime());
		return "oauth_token=" + digest(consumerKey + nonce) + "&oauth_token_secret="
				+ digest(consumerSecret + nonce);
	}

	private static String digest(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
