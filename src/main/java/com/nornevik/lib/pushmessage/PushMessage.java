/*
 * Fetches push messages for every group the server lists for the current user. It saves each new
 * message's web page to a file, then inserts the messages into the content provider in one batch.
 * loadMessage drives the flow: loadUserAttribute gets the group IDs, getPushMessage parses each
 * group's JSON "message" array into one shared list, downloadHtml stores each page, and
 * updateMessageDB writes the list out. The mIsConnection flag gates both network steps. It is read
 * once at construction and afterwards changes only through connectionStateChanged.
 */
package com.nornevik.lib.pushmessage;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.conn.ConnectionListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import android.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.lib.util.ConstErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessage implements ConnectionListener {

	private static final String TAG = "PushMessage";

	/**
	 * Read once when the object is built; afterwards only connectionStateChanged changes it.
	 */
	private boolean mIsConnection = AppInitializer.getInstance()
			.getNetworkStatus().isConnected();
	private UserInfoPreference mUserInfoPreference;
	private Context mContext;
	/**
	 * MessageFormat replaces {0} with the group ID for each request.
	 */
	private static String URL = "http://notice.nornevik.com/v3/{0}/android.js";

	public static final String MESSAGE = "message";
	public static final String MSG_ID = "msgid";
	public static final String MSG_VER = "ver";
	public static final String MSG_START_TIME = "starttime";
	public static final String MSG_END_TIME = "endtime";
	public static final String MSG_TIME = "msgtime";
	public static final String MSG_IMGURL = "imgurl";
	public static final String MSG_WEBURL = "weburl";
	public static final String MSG_COTNENT = "content";
	public static final String MSG_TITLE = "title";

	public PushMessage() {
		mUserInfoPreference = AppInitializer.getInstance()
				.getUserInfoPreference();
		mContext = NorneVikApp.getInstance().getApplicationContext();
	}

	/**
	 * Messages from every group go into one list, so the database receives a single batch per run;
	 * nothing is written when no group IDs come back.
	 */
	public void loadMessage() {
		ArrayList<String> sUserAttribute = loadUserAttribute();
		if (sUserAttribute == null || sUserAttribute.size() <= 0) {
			return;
		}
		int sLen = sUserAttribute.size();
		ArrayList<NornevikContent.Message> sMessArray = new ArrayList<NornevikContent.Message>();
		for (int i = 0; i < sLen; i++) {
			getPushMessage(sUserAttribute.get(i), sMessArray);
		}
		sUserAttribute.clear();
		updateMessageDB(sMessArray);
		if (sMessArray != null) {
			sMessArray.clear();
		}
	}

	/**
	 * Returns null when offline or after three attempts fail. Every attempt counts toward the
	 * limit, whatever the error. A session error calls autoLogin before the next try, a server
	 * error sleeps 30 s first, and any other nonzero code retries at once. For example, server
	 * error, server error, then 0 returns the list after about 60 s of sleeping.
	 */
	private ArrayList<String> loadUserAttribute() {
		if (!mIsConnection) {
			return null;
		}
		ArrayList<String> sUserAttribute = new ArrayList<String>();
		int sErrCnt = 0;
		int sErrNo = 0;
		do {
			sErrCnt++;
			try {
				sErrNo = NornevikClientHttpApi.getInstance().getUserAttribute(
						mUserInfoPreference.getUserInfo().getUid(),
						mUserInfoPreference.getUserInfo().getSid(),
						sUserAttribute);

				if (sErrNo == 0) {
					return sUserAttribute;
				} else if (sErrNo >= ConstErrorCode.ERROR_SESSIONID_TIMEOUT
						&& sErrNo <= ConstErrorCode.ERROR_SESSIONID_NOT_EXIST) {
					// SessionID失效引起的错误的统一自动处理
					Common.autoLogin();
				} else if (sErrNo == ConstErrorCode.ERROR_SERVER) {
					// 网络异常时，延时30秒后重连
					try {
						// An interrupt is swallowed and the loop simply goes on to the next
						// attempt.
						Thread.sleep(30 * 1000);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				Log.error(TAG, "loadUserAttribute", e);
			}
		} while (sErrCnt < 3);
		return null;
	}

	/**
	 * Any exception stops parsing the rest of this group's array, but messages already added to
	 * messArray stay there.
	 */
	private void getPushMessage(String groupId,
			ArrayList<NornevikContent.Message> messArray) {

		String sHttpRet = null;
		JSONObject sJsonRet = null;
		JSONArray sJsonArray = null;
		JSONObject sJsonData = null;
		NornevikContent.Message sMessage = null;
		long sMsgId = 0;
		try {
			if (!mIsConnection) {
				return;
			}
			sHttpRet = NornevikClientHttpApi.getInstance().getPushMessage(
					MessageFormat.format(URL, groupId));
			sJsonRet = new JSONObject(sHttpRet);
			sJsonArray = sJsonRet.getJSONArray(MESSAGE);
			for (int i = 0; i < sJsonArray.length(); i++) {
				sJsonData = sJsonArray.getJSONObject(i);
				sMsgId = sJsonData.getLong(MSG_ID);
				// Only rows already stored in the provider are checked, so a known msgId is
				// skipped; the list being built in this run is not checked.
				if (NornevikContent.Message.loadMessageByMsgId(mContext, sMsgId) == null) {
					sMessage = new NornevikContent.Message();
					sMessage.msgId = sMsgId;
					sMessage.ver = sJsonData.getInt(MSG_VER);
					// The server sends seconds and the provider stores milliseconds, e.g. 1500
					// becomes 1500000.
					sMessage.startTime = sJsonData.getLong(MSG_START_TIME) * 1000l;
					sMessage.endTime = sJsonData.getLong(MSG_END_TIME) * 1000l;
					sMessage.msgTime = sJsonData.getLong(MSG_TIME) * 1000l;
					// Title, content and webUrl arrive Base64-encoded with DEFAULT flags (0);
					// imgUrl is taken as plain text.
					sMessage.title = new String(Base64.decode(
							sJsonData.getString(MSG_TITLE), 0));
					sMessage.content = new String(Base64.decode(
							sJsonData.getString(MSG_COTNENT), 0));
					sMessage.webUrl = new String(Base64.decode(
							sJsonData.getString(MSG_WEBURL), 0));
					sMessage.imgUrl = sJsonData.getString(MSG_IMGURL);
					sMessage.flag = NornevikContent.Message.FLAG_WAIT;
					// A message whose page fails to download is left out, so it is not stored and
					// will be fetched again on a later run.
					if ((downloadHtml(sMessage))) {
						messArray.add(sMessage);
					}
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "getPushMessage", e);
		}

	}

	/**
	 * Writes the page to DIR_MESSAGE/msgId and deletes any older file of that name first. Returns
	 * false on any exception, which may leave a partly written file. The stream is closed in every
	 * case.
	 */
	private boolean downloadHtml(NornevikContent.Message msg) {
		File dir = new File(Const.DIR_MESSAGE);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(Const.DIR_MESSAGE + "/" + msg.msgId);
		if (file.exists()) {
			file.delete();
		}

		FileOutputStream fos = null;
		HttpDownloader sHttpDownload;
		try {
			fos = new FileOutputStream(file);
			sHttpDownload = NornevikClientHttpApi.getInstance().downloadFile(
					msg.webUrl, null);
			sHttpDownload.download(fos);
		} catch (Exception e) {
			Log.error(TAG, "downloadHtml", e);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Builds one insert per message and applies them all in one batch under the provider
	 * authority. Failures are only logged, and the list is cleared either way, so the caller's
	 * list is always empty afterwards.
	 */
	private void updateMessageDB(ArrayList<NornevikContent.Message> messArray) {

		if (null == messArray || messArray.size() < 1) {
			return;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		int len = messArray.size();
		for (int i = 0; i < len; i++) {
			operations.add(ContentProviderOperation
					.newInsert(NornevikContent.Message.CONTENT_URI)
					.withValues(messArray.get(i).toContentValues()).build());
		}

		try {
			mContext.getContentResolver().applyBatch("com.nornevik.wp.provider",
					operations);
		} catch (Exception e) {
			Log.error(TAG, "updateMessageDB", e);
		} finally {
			operations.clear();
			if (messArray != null) {
				messArray.clear();
			}
		}
	}

	/**
	 * Only -1 means offline; every other state counts as connected, including 0.
	 */
	@Override
	public void connectionStateChanged(int newState) {
		if (newState == -1) {
			mIsConnection = false;
		} else {
			mIsConnection = true;
		}

	}
}
