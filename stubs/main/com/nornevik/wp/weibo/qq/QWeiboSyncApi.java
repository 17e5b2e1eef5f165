// Stand-in for the QQ weibo OAuth SDK: its synchronous API; tokens are derived locally and posts checked, no network call is made.
package com.nornevik.wp.weibo.qq;

import java.io.File;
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

	/**
	 * Trades an authorized request token for "oauth_token=..&oauth_token_secret=..&name=..", the secret tied to the
	 * token so that a post can tell a token this API issued, the name that of the account that allowed the app.
	 */
	public String getAccessToken(String consumerKey, String consumerSecret, String requestToken,
			String requestTokenSecret, String verifier) throws Exception {
		if (requestToken == null || requestTokenSecret == null || verifier == null || verifier.length() == 0) {
			throw new IllegalArgumentException("request token or verifier missing");
		}
		String token = digest(requestToken + verifier);
		return "oauth_token=" + token + "&oauth_token_secret=" + digest(consumerSecret + token) + "&name=qq" + verifier;
	}

	/**
	 * Posts a message with a picture; the JSON reply's ret is 0 only for an access token this API issued and a
	 * picture file that exists.
	 */
	public String publishMsg(String consumerKey, String consumerSecret, String token, String tokenSecret,
			String content, String picPath) throws Exception {
		if (token == null || !digest(consumerSecret + token).equals(tokenSecret)) {
			return "{\"ret\":3,\"msg\":\"invalid access token\"}";
		}
		if (content == null || content.length() == 0 || picPath == null || !new File(picPath).isFile()) {
			return "{\"ret\":1,\"msg\":\"no content or picture\"}";
		}
		return "{\"ret\":0,\"msg\":\"ok\"}";
	}

	private static String digest(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
