/*
 * Message-only NornevikException subtype that Parser.parse declares among its failures.
 */
package com.nornevik.lib.exception;

/**
 * 应答内容表示的错误
 */
public class NornevikErrorException extends NornevikException {
	private static final long serialVersionUID = 1L;

	public NornevikErrorException(String message) {
		super(message);
	}
}
