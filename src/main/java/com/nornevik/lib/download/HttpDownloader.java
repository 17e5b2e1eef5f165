package com.nornevik.lib.download;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.ResumeException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.log.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs one GET and writes the body to a stream. A resume asks for the rest of the file with a Range header and needs a
 * 206 answer. Errors: DownloadException(8, status) for a bad status, (9) when the transfer breaks or is cancelled.
 */
public class HttpDownloader {

	private static final String TAG = "HttpDownloader";

	private NornevikHttp mHttpApi;

	private HttpGet mHttpRequest;

	private DownloadListener listener;

	private volatile boolean mcancel = false;

	public HttpDownloader(NornevikHttp httpApi, HttpGet httpRequest, DownloadListener listener) {
		this.mHttpApi = httpApi;
		this.mHttpRequest = httpRequest;
		this.listener = listener;
	}

	public long download(FileOutputStream fos) throws IOException, DownloadException, ResumeException {
		return download(fos, -1);
	}

	/**
	 * @param offset a value above 0 asks the server for the file from that byte on
	 * @return the number of bytes written
	 */
	public long download(FileOutputStream fos, int offset) throws IOException, DownloadException, ResumeException {
		return transfer(fos, offset);
	}

	/**
	 * Appends the file from offset on, which is the length already written.
	 */
	public long resume(FileOutputStream fos, long offset) throws IOException, DownloadException, ResumeException {
		return transfer(fos, offset);
	}

	public void cancel() {
		Log.debug(TAG, "Cancelling current download");
		mcancel = true;
		mHttpRequest.abort();
	}

	private long transfer(FileOutputStream fos, long offset) throws IOException, DownloadException,
			ResumeException {
		if (offset > 0) {
			mHttpRequest.setHeader("Range", "bytes=" + offset + "-");
		} else {
			offset = 0;
		}
		if (mcancel) {
			throw new DownloadException(9);
		}
		try {
			HttpResponse resp;
			try {
				resp = mHttpApi.executeHttpRequest(mHttpRequest);
			} catch (IOException e) {
				if (mcancel) {
					throw new DownloadException(9);
				}
				throw e;
			}
			int status = resp.getStatusLine().getStatusCode();
			Log.debug(TAG, "Response is: " + status);
			if (offset > 0 && (status == HttpStatus.SC_OK || status == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)) {
				throw new ResumeException("resume from " + offset + " refused: " + status);
			}
			if (status != (offset > 0 ? HttpStatus.SC_PARTIAL_CONTENT : HttpStatus.SC_OK)) {
				throw new DownloadException(8, status);
			}
			HttpEntity entity = resp.getEntity();
			long length = entity.getContentLength();
			if (listener != null) {
				listener.downloadStarted(length < 0 ? length : offset + length);
			}
			InputStream is = entity.getContent();
			byte[] buffer = new byte[8192];
			long done = offset;
			while (true) {
				int n;
				try {
					n = is.read(buffer);
				} catch (IOException e) {
					throw new DownloadException(9);
				}
				if (mcancel) {
					throw new DownloadException(9);
				}
				if (n == -1) {
					break;
				}
				fos.write(buffer, 0, n);
				done += n;
				if (listener != null) {
					listener.downloadProgress(done);
				}
			}
			if (listener != null) {
				listener.downloadEnded();
			}
			return done - offset;
		} finally {
			mHttpRequest.abort();
		}
	}
}
