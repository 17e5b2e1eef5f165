/*
 * Upload failure carrying a numeric code.
 */
package com.nornevik.lib.exception;

/**
 * 上传失败. code: 1 取消, 2 无用户/上传地址, 4 HTTP 状态非 200, 6 文件不可读, 7 无SD卡, 8 服务器/IO错误
 */
public class UploadException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mCode;

	public UploadException(int code) {
		this(code, 0);
	}

	/**
	 * The status only enters the message: code 4 with status 500 gives "upload error 4 (500)", and
	 * no field keeps it.
	 */
	public UploadException(int code, int httpStatus) {
		super("upload error " + code + (httpStatus == 0 ? "" : " (" + httpStatus + ")"));
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
