/*
 * NornevikException subtype that NornevikHttpWithBasicAuth throws when a response status is 401.
 */
package com.nornevik.lib.exception;

/**
 * 认证失败 (HTTP 401)
 */
public class NornevikCredentialsException extends NornevikException {
	private static final long serialVersionUID = 1L;

	public NornevikCredentialsException(String message) {
		super(message);
	}
}
