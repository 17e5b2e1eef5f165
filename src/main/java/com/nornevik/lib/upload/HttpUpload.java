/*
 * Sends part or all of an input stream as the body of a prepared HTTP POST and returns a number
 * read from the reply. upload skips the stream to a byte offset and wraps it in UploadInputStream,
 * which reports progress and fails reads once the upload is cancelled. It then sends the request
 * through NornevikHttp, buffers the reply, aborts the request and closes the stream, and only
 * after that checks the status. The volatile cancel flag is the state shared across threads:
 * cancel may set it at any time, and both upload and each byte read check it.
 */
package com.nornevik.lib.upload;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.log.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public class HttpUpload {

	private static final String TAG = "HttpUpload";

	private NornevikHttp mHttpApi;

	private HttpPost mHttpRequest;

	/**
	 * Set only by cancel and never cleared, so after a cancel every later upload call on this
	 * object throws.
	 */
	private volatile boolean mcancel = false;

	private UploadListener listener = null;

	/**
	 * Creates a new HttpUpload object
	 * 
	 * @param httpApi
	 * @param httpRequest
	 * @param listener
	 */
	public HttpUpload(NornevikHttp httpApi, HttpPost httpRequest, UploadListener listener) {
		this.mHttpApi = httpApi;
		this.mHttpRequest = httpRequest;
		this.listener = listener;
	}

	/**
	 * Creates a new HttpUpload object
	 * 
	 * @param httpApi
	 * @param httpRequest
	 */
	public HttpUpload(NornevikHttp httpApi, HttpPost httpRequest) {
		this(httpApi, httpRequest, null);
	}

	/**
	 * Set upload listener.
	 * 
	 * @param listener
	 */
	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * Upload the file
	 * 
	 * @param requestIs
	 * @param contentLength
	 * @param offset
	 * @param uploadContentLength
	 * @return the number parsed from the response body, or 0 if it can't be parsed
	 * @throws IOException
	 * @throws UploadException
	 */
	public int upload(InputStream requestIs, long contentLength, long offset, long uploadContentLength) throws IOException,
			UploadException {
		// Loops because skip may move fewer bytes than asked: with offset 1000, skips of 600 then
		// 400 bring left to 0. A skip of zero or less raises an IOException instead of spinning.
		if (offset > 0) {
			Log.trace(TAG, "Skip " + offset + " bytes from request InputStream");
			// Skip bytes at the beginning of the file. skip may move fewer bytes than asked.
			long left = offset;
			while (left > 0) {
				long skipped = requestIs.skip(left);
				if (skipped <= 0) {
					throw new IOException("Cannot skip to offset " + offset);
				}
				left -= skipped;
			}
		}
		if (listener != null) {
			listener.uploadStarted((int) contentLength);
		}
		Log.debug(TAG, "uploadContentLength=" + uploadContentLength + " contentLength=" + contentLength + " offset=" + offset);
		// Progress counting starts at offset, so percents cover the whole file: offset 500 of 1000
		// starts at 50.
		UploadInputStream uis = new UploadInputStream(requestIs, (int) offset, listener, (int) contentLength);
		// The entity length is uploadContentLength, the bytes sent after the offset, not the full
		// size; with chunking off it is sent with a fixed Content-Length.
		InputStreamEntity reqEntity = new InputStreamEntity(uis, uploadContentLength);
		reqEntity.setContentType("binary/octet-stream");
		reqEntity.setChunked(false);
		mHttpRequest.setEntity(reqEntity);

		if (isQueryCancelled()) {
			Log.debug(TAG, "upload cancelled");
			throw new UploadException(1);
		}
		HttpResponse resp;
		try {
			resp = mHttpApi.executeHttpRequest(mHttpRequest);
			resp.setEntity(new BufferedHttpEntity(resp.getEntity()));// 先读出应答, 下面的 abort 会断开连接
		} finally {
			Log.info(TAG, "ip:" + mHttpRequest.getURI().toString());
			// Runs on success and on failure; closing uis also closes the caller's requestIs.
			mHttpRequest.abort();
			try {
				uis.close();
			} catch (IOException e) {
				// ignore this error
			}
		}

		// A cancel that lands after the body has been sent is still honoured here, even when the
		// server answered 200.
		if (isQueryCancelled()) {
			Log.debug(TAG, "upload cancelled");
			throw new UploadException(1);
		}

		int responseCode = resp.getStatusLine().getStatusCode();
		Log.debug(TAG, "Response is: " + responseCode);
		// Only exactly 200 is accepted; any other status, other 2xx codes included, throws before
		// uploadEnded is called.
		if (responseCode != HttpStatus.SC_OK) {
			throw new UploadException(4, responseCode);
		}
		if (listener != null) {
			listener.uploadEnded();
		}
		int resultCode = 0;
		try {
			// Integer.valueOf does not trim, so a body with a trailing newline, an empty body or
			// any non-number yields 0, the same result as a literal 0.
			resultCode = Integer.valueOf(EntityUtils.toString(resp.getEntity(), "UTF-8"));
		} catch (Exception e) {
		}

		return resultCode;
	}

	/**
	 * Set flag to cancel current upload.
	 */
	public void cancel() {
		Log.debug(TAG, "Cancelling current upload");
		this.mcancel = true;
	}

	private boolean isQueryCancelled() {
		return mcancel;
	}

	private class UploadInputStream extends InputStream {
		private InputStream is;

		private int offset;

		private UploadListener listener;

		private int contentLength = 0;

		private int current;

		/**
		 * Creates an UploadInputStream object
		 * 
		 * @param is
		 * @param offset
		 * @param listener
		 * @param contentLength
		 */
		public UploadInputStream(InputStream is, int offset, UploadListener listener, int contentLength) {
			this.is = is;
			this.offset = offset;
			this.listener = listener;
			this.contentLength = contentLength;

			if (0 != contentLength) {
				// Starting whole percent: offset 250 of 1000 gives 25. Multiplying by 100L does
				// the product in long arithmetic.
				this.current = (int) ((offset * 100L) / contentLength);
			} else {
				this.current = 0;
			}
		}

		@Override
		public int read() throws IOException {
			if (isQueryCancelled()) {
				// the upload is cancelled
				Log.debug(TAG, "Upload cancelled");
				throw new IOException("Upload cancelled");
			}
			// Only single-byte read is overridden, so InputStream's default bulk read calls this
			// once per byte, and every byte passes the cancel check and the progress count.
			int res = is.read();
			if (listener != null) {
				offset++;
				int newCurrent = 0;
				if (0 != contentLength) {
					newCurrent = (int) ((offset * 100L) / contentLength);
				} else {
					newCurrent = 0;
				}
				// The listener is called once per whole-percent step and is given a byte count:
				// for 1000 bytes starting at 250, byte 260 moves 25 to 26 and reports 260.
				if (newCurrent != current) {
					listener.uploadProgress(offset);
					current = newCurrent;
				}
			}

			return res;
		}

		@Override
		public void close() throws IOException {
			is.close();
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}

		@Override
		public void reset() throws IOException {
			is.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes go straight to the wrapped stream and are not added to the progress
			// count.
			return is.skip(n);
		}
	}
}
