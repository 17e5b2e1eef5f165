/*
 * Each constructor fills one side only: the int form leaves the response object null, and the
 * response form leaves the type at 0. A non-null getNornevikType therefore marks the
 * server-response case.
 */
package com.nornevik.lib.exception;

import com.nornevik.lib.entity.NornevikType;

/**
 * 控制器回调的结果. type: 0 文件不存在, 1 IO错误, 3 认证失败, 4 解析失败, 5 JSON错误, 6 服务器错误, 7 建目录失败,
 * 8 数据库错误, 或服务器的错误码; 服务器应答出错时带上应答对象.
 */
public class MessagingException extends Exception {
	private static final long serialVersionUID = 1L;
	private int mExceptionType;
	private NornevikType mNornevikType;

	public MessagingException(int type) {
		super("messaging error " + type);
		mExceptionType = type;
	}

	public MessagingException(NornevikType type) {
		super("server error");
		mNornevikType = type;
	}

	public int getExceptionType() {
		return mExceptionType;
	}

	public NornevikType getNornevikType() {
		return mNornevikType;
	}
}
