package com.nornevik.lib.exception;

/**
 * 下载失败. code: 1 取消, 2 无用户, 3 无SD卡, 4 SD卡空间不足, 5 路径错误, 6 大小不足/续传失败, 7 IO错误,
 * 8 服务器错误 (httpCode), 9 连接中断
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mCode;
	private final int mHttpCode;

	public DownloadException(int code) {
		this(code, 0);
	}

	public DownloadException(int code, int httpCode) {
		super("download error " + code + (httpCode == 0 ? "" : " (" + httpCode + ")"));
		mCode = code;
		mHttpCode = httpCode;
	}

	public int getCode() {
		return mCode;
	}

	public int getHttpCode() {
		return mHttpCode;
	}
}
