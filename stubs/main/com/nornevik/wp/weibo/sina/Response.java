// Stand-in for the Sina weibo OAuth SDK: a reply body, built locally (no network).
package com.nornevik.wp.weibo.sina;

public class Response {
	private final String body;

	public Response(String body) {
		this.body = body;
	}

	public String asString() {
		return body;
	}
}
