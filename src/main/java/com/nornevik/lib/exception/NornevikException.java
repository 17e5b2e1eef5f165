/*
 * Message-only checked exception; NornevikHttpWithBasicAuth throws it for non-200 statuses.
 */
package com.nornevik.lib.exception;

/**
 * 服务器交互失败 (非 200 的应答等)
 */
public class NornevikException extends Exception {
	private static final long serialVersionUID = 1L;

	public NornevikException(String message) {
		super(message);
	}
}
