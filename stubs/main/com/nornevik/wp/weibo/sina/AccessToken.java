// Stand-in for the Sina weibo OAuth SDK: the access token an authorized request token is traded for.
package com.nornevik.wp.weibo.sina;

public class AccessToken extends OAuthToken {
	AccessToken(Response res) throws WeiboException {
		super(res);
	}
}
