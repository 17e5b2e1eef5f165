// Stand-in for the Sina weibo OAuth SDK: an OAuth 1.0a token pair.
package com.nornevik.wp.weibo.sina;

public class OAuthToken {
	private String token;
	private String tokenSecret;

	/**
	 * Reads "oauth_token=..&oauth_token_secret=.." from the reply.
	 */
	OAuthToken(Response res) throws WeiboException {
		String body = res == null ? null : res.asString();
		if (body != null) {
			for (String part : body.split("&")) {
				String[] kv = part.split("=", 2);
				if (kv.length < 2) continue;
				if (kv[0].equals("oauth_token")) token = kv[1];
				else if (kv[0].equals("oauth_token_secret")) tokenSecret = kv[1];
			}
		}
		if (token == null || tokenSecret == null) {
			throw new WeiboException("no oauth token in reply: " + body);
		}
	}

	public OAuthToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OAuthToken)) return false;
		OAuthToken that = (OAuthToken) o;
		return token.equals(that.token) && tokenSecret.equals(that.tokenSecret);
	}

	public int hashCode() {
		return 31 * token.hashCode() + tokenSecret.hashCode();
	}
}
