/*
 * HttpDownloader throws this when a resume request gets a 200 or 416 answer.
 */
package com.nornevik.lib.exception;

/**
 * 断点续传失败: 服务器没有从请求的位置返回数据
 */
public class ResumeException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResumeException(String message) {
		super(message);
	}
}
