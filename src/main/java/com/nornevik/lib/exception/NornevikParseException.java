/*
 * Message-only NornevikException subtype that Parser.parse declares beside NornevikErrorException.
 */
package com.nornevik.lib.exception;

/**
 * 应答解析失败
 */
public class NornevikParseException extends NornevikException {
	private static final long serialVersionUID = 1L;

	public NornevikParseException(String message) {
		super(message);
	}
}
