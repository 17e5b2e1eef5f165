// Stand-in for the Sina weibo OAuth SDK: the access token an authorized request token is traded for.
package com.nornevik.wp.weibo.sina;

public class AccessToken extends OAuthToken {
	private String screenName;

	AccessToken(Response res) throws WeiboException {
		super(res);
		for (String part : res.asString().split("&")) {
			if (part.startsWith("screen_name=")) screenName = part.substring(12);
		}
	}

	/** The account that allowed the app. */
	public String getScreenName() {
		return screenName;
	}
}
