// Stand-in for the weibo services' authorization page, where the user signs in and allows the app: it grants at once
// and makes no network call; the verifier the service hands back is derived from the request token in the link.
package com.nornevik.wp.weibo;

public class AuthorizationPage {

	/**
	 * Opens the authorization link ("...?oauth_token=..") and returns the oauth_verifier of the service's answer.
	 */
	public static String open(String url) {
		int at = url == null ? -1 : url.indexOf("oauth_token=");
		if (at < 0 || at + 12 == url.length()) return null;
		return String.format("%06d", (url.substring(at + 12).hashCode() & 0x7fffffff) % 1000000);
	}
}
