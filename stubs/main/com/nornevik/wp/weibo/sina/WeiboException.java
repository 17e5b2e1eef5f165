// Stand-in for the Sina weibo OAuth SDK: its checked error.
package com.nornevik.wp.weibo.sina;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
