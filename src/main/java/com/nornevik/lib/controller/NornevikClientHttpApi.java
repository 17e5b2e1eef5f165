package com.nornevik.lib.controller;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.http.NornevikHttpWithBasicAuth;
import com.nornevik.lib.http.NornevikHttppResponse;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.SearchFileParser;
import com.nornevik.lib.parsers.UpgradeInfoParser;
import com.nornevik.lib.parsers.UserInfoParser;
import com.nornevik.lib.parsers.UserSpaceInfoParser;
import com.nornevik.lib.upload.HttpUpload;
import com.nornevik.lib.upload.UploadListener;
import android.util.Base64;
import com.nornevik.lib.util.Common;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nornevik api that depends on the HTTP stack.
 * NorneVik data interaction through the interface, but also HTTP interface data transmission.
 * 
 */
public class NornevikClientHttpApi {
    public static final String DATA_PORT = "http://handset1.cloudbox.example/handset1";
	 public static final String DATA_PORT_REG = "http://reg.cloudbox.example/handset1";
	public static final String EMAIL_PORT = "http://www.cloudbox.example/interface/client/ephone.php?ephone=";
	public static final String JC_ACTION = "ACTION";
	public static final String JC_PARA = "PARA";
	public static final String JC_DATA = "DATA";
	public static final String JC_ERRNO = "ERRNO";
	public static final String JC_SECONDKILL = "secondKill";

	public static final String JCA_LOGIN = "login";
	public static final String JCP_USER = "user";
	public static final String JCP_PASSWORD = "pwd";
	public static final String JCP_VERSION = "ver";

	public static final String JCA_LOGOUT = "logout";
	public static final String JCP_UID = "uid";
	public static final String JCP_SID = "sid";

	public static final String JCA_REGISTER = "register";
	public static final String JCP_CHANNEL_NO = "v";
	public static final String JCP_IMEI = "p";
	public static final String JCP_CHECK_CODE = "s";
	public static final String JCP_CHANNEL = "qudao";

	public static final String JCA_INVITE_STATE = "getInviteState";
	public static final String JCP_INVITE_STATE = "state";

	public static final String JCA_RENAME = "rename";
	public static final String JCP_PATH = "path";
	public static final String JCP_IF_DIR = "ifDir";
	public static final String JCP_NEW_NAME = "newName";

	public static final String JCA_MAKE_DIR = "addDir";

	public static final String JCA_GET_ACOUNT_INFO = "getAcInfo";
	public static final String JCP_ACOUNT_INFO = "acInfo";
	public static final String JCP_USED = "used";
	public static final String JCP_TOTAL = "total";

	public static final String JCA_GET_AUTH = "getauth";
	public static final String JCP_AUTHCODE = "authcode";

	public static final String JCP_RET = "ret";
	public static final String JCP_STATUS = "status";
	public static final String JCP_UPLOAD_URL = "upUrl";

	public static final String JCA_GET_FILE_LIST = "getInfo";
	public static final String JCP_FILE_LIST = "fList";
	public static final String JCP_MODIFY_TIME = "modiTime";
	public static final String JCP_ITEM_NUMBER = "itemNums";
	public static final String JCP_TOTAL_NUM = "totalNum";
	public static final String JCP_NODE_ID = "nodeID";

	// search file.
	public static final String JCP_START_NUM = "startNum";
	public static final String JCP_LEN_NUM = "lenNum";
	public static final String JCP_MATCH_MODE = "matchMode";
	public static final String JCP_SEARCH_SCOPE = "searchScope";
	public static final String JCP_BASE_PATH = "basePath";
	public static final String JCP_KEYWORDS = "keyWords";

	public static final String JCA_SEARCH = "search";

	public static final String JCA_DOWNLOAD = "download";
	public static final String JCP_FILE_NAME = "fileName";

	public static final String JCA_COPY = "copy";
	public static final String JCP_DIR_NAME = "dirName";
	public static final String JCP_TO_DIR_PATH = "dstPath";
	public static final String JCP_SRC_LIST = "srcList";

	public static final String JCA_DELETE = "delete";
	public static final String JCA_MOVE = "move";

	public static final String JCA_UPLOAD_INVITE_DATA = "uploadInviteData";

	public static final String JCA_ADD_FILE = "addFile";
	public static final String JCP_GCID = "gcid";

	public static final String JCA_CHUNK_QUREY = "chunkQuery";
	public static final String JCP_PACKAGE_NAME = "fn";
	public static final String JCP_PACKAGE_LEN = "len";
	public static final String JCP_OFFSET = "offset";
	public static final String JCP_ATTRIBUTE = "ATTRIBUTE";

	// server.
	public static final String INVITED_PORT = "http://invite.cloudbox.example/handset_invite.php";
    public static final String STAT_PORT = "http://stat.cloudbox.example/android_new?zip=0";
    public static final String UPDATE_URL = "http://download.cloudbox.example/android/";
    public static final String UPDATE_FILE = "update.jso";
    public static final String SEARCH_PORT = "http://ms.cloudbox.example/handset_search.php";
    public static final String SHARE_RUL = "http://share.sharelink.example/share/";
    public static final String URL_FIND_PWD = "http://www.cloudbox.example/register/reg/findpwd";
    public static final String JCA_GET_VERSION = "getVer";
    
    public static final String JCP_UPGRADE_URL = "upgradeUrl";
    public static final String JCP_DOWNLOAD_URL = "downUrl";
    public static final String JCP_DOWNLOAD_LIST = "dlList";
    // push
    public static final String JCP_ACTIVE = "active";
    public static final String JCP_MESSAGE = "msg";

	// send email
	public static final String URL_GET_SHORTURL = "http://short.example/interface.php?url=http://www.cloudbox.example/invite/reg/";
	public static final String URL_USERATTRIBUTE = "http://ug.cloudbox.example/";
	public static final String URL_GET_THUMBNAIL = "/thumbnail?kt=kanbox2&type=%s&gcid=";

	// statistics events
	public static final String STAT_OPEN = "open";
	public static final String STAT_ERROR = "error";
	public static final String STAT_LOGIN = "login";
	public static final String STAT_REGISTER = "register";

	public static final String JCP_TO_NODE_ID = "toNodeID";
	public static final String JCP_PARENT_ID = "parentNodeID";
	
    private static final String TAG="NornevikClientHttpApi";
    
	private static NornevikClientHttpApi mInstance;
    
	private final DefaultHttpClient mHttpClient;
	private NornevikHttp mHttpApi;

	public static NornevikClientHttpApi getInstance() {
		if (mInstance == null){
			mInstance = new NornevikClientHttpApi();
		}
		return mInstance;
	}

	public NornevikClientHttpApi(){
        // Create new instance of NornevikHttp and Apache HTTP client.
        mHttpClient = NornevikHttpWithBasicAuth.createHttpClient();
		mHttpApi = new NornevikHttpWithBasicAuth(mHttpClient);
	}

	/**
	 * execute Http post with params 
	 * @param uri
	 * @param nameValuePair
	 * @return
	 * @throws java.io.IOException
	 */
	public HttpResponse httpPost(String uri, NameValuePair... nameValuePair) throws IOException {
        HttpPost sHttpPost = mHttpApi.createHttpPost(uri, nameValuePair);
        return mHttpApi.executeHttpRequest(sHttpPost);
	}

    /**
     * execute JSONObject Http post
     * @param jUri
     * @param list
     * @return
     * @throws java.io.IOException
     */
    public HttpResponse httpPost(String jUri,List<NameValuePair> list) throws IOException {
        HttpPost sHttpPost = mHttpApi.createHttpPost(jUri, list);
        return mHttpApi.executeHttpRequest(sHttpPost);
    }

   /**
     *  execute and get data by HttpRequestBase
    * @param httpRequest
    * @return
    * @throws java.io.IOException
    */
   public HttpResponse httpPost(HttpPost httpRequest) throws IOException {
        return mHttpApi.executeHttpRequest(httpRequest);
    }

	/**
	 * user login.
	 * 
	 * @param jUser
	 *            : the user
	 * @param jPassword
	 *            : user password.
	 * @param jVer
	 *            [in] : this sw's version.
	 * @return userInfo : the user account information.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException
	 * @throws com.nornevik.lib.exception.NornevikException
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserInfo login(String jUser, String jPassword, String jVer)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException, IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_USER, jUser);
		jsonObject.put(JCP_PASSWORD, jPassword);
		jsonObject.put(JCP_VERSION, jVer);
		String data = getJsonDataString(JCA_LOGIN, jsonObject);
        Log.debug(TAG, JCA_LOGIN);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT,
                            data);
        UserInfo sUserInfo = mHttpApi.doHttpRequest(httpPost, new UserInfoParser());
        try {
			URI sUri = new URI(sUserInfo.getUpUrl());
			sUserInfo.setUpUrlIp(Common.getIPByName(sUri.getHost()));
		} catch (Exception e) {
			Log.error(TAG, "getuploadurl Ip", e);
		}
		return sUserInfo;
	}

	/**
	 * user try to exist the application.
	 * 
	 * @param jSid
	 *            The session id; http response in get authcode request.
	 * @param uid
	 *            The user id.
	 * @throws org.json.JSONException JSON parse error with jason obj.
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public void logout(String jSid, String uid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, uid);
		jsonObject.put(JCP_SID, jSid);
		String data = getJsonDataString(JCA_LOGOUT, jsonObject);
		Log.debug(TAG, data);
        mHttpApi.doHttpPost(DATA_PORT,data);
	}

	/**
	 * Registered users to nornevik server.
	 * 
	 * @param jUser
	 *            The user name.
	 * @param jPassword
	 *            [in] The user password.
	 * @param jImei
	 *            [in] Device unique identifier.
	 * @param jChannelNo
	 *            [in] The promotion channel number.
	 * @throws java.security.NoSuchAlgorithmException
	 *             : cannot find the special algorithm in registration.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException
	 * @throws com.nornevik.lib.exception.NornevikException
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int register(String jUser, String jPassword, String jImei,
			String jChannelNo) throws JSONException, NoSuchAlgorithmException,
			NornevikCredentialsException, NornevikParseException, NornevikException ,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_USER, jUser);
		jsonObject.put(JCP_PASSWORD, jPassword);
		jsonObject.put(JCP_CHANNEL_NO, jChannelNo);
		jsonObject.put(JCP_IMEI, jImei);
		String sSecureCode = Common.getCheckCode(jImei, jChannelNo);
		jsonObject.put(JCP_CHECK_CODE, sSecureCode);
		String data = getJsonDataString(JCA_REGISTER, jsonObject);
		Log.debug(TAG, JCA_REGISTER);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
		return sResult == null ? -1 : getJsonError(sResult);
	}

	/**
	 * check the user have been invited.
	 * 
	 * @param jUid
	 *            The user to upload the file.
	 * @param jSid
	 *            the session id; http response in get authcode request.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int isInvited(String jUid, String jSid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_SID, jSid);
		String data = getJsonDataString(JCA_INVITE_STATE, jsonObject);
		Log.debug(TAG, data);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
		return sResult == null ? -1 : getJsonError(sResult);
	}

	/**
	 * rename the file
	 * 
	 * @param jSid
	 *            the session id; http response in get authcode request.
	 * @param jUid
	 *            The user to upload the file.
	 * @param filePath
	 *            Folder path on NORNEVIK.
	 * @param folderName
	 *            Specified folder name : cannot contain % / : *
	 * @param ifDir
	 *            0:file; 1:fold
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int rename(String jSid, String jUid, String filePath,
			String folderName, int ifDir) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException ,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_SID, jSid);
		jsonObject.put(JCP_PATH, new String(Base64
				.encode(filePath.getBytes(), 0)).trim());
		jsonObject.put(JCP_IF_DIR, String.valueOf(ifDir));
		jsonObject.put(JCP_NEW_NAME, new String(Base64
				.encode(folderName.getBytes(), 0)).trim());
		String data = getJsonDataString(JCA_RENAME, jsonObject);
		Log.debug(TAG, data);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
        return sResult == null ? -1 : getJsonError(sResult);
	}

	/**
	 * Create a new folder
	 * 
	 * @param jSid
	 *            the session id; http response in get authcode request.
	 * @param jUid
	 *            The user to upload the file.
	 * @param dirPath
	 *            Specified folder path to create : cannot contain %*:<>
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int makeDir(String jSid, String jUid, String dirPath)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException ,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_SID, jSid);
		jsonObject.put(JCP_PATH, new String(Base64.encode(dirPath.getBytes(),
				0)).trim());
		String data = getJsonDataString(JCA_MAKE_DIR, jsonObject);
		Log.debug(TAG, data);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
		return sResult == null ? -1 : getJsonError(sResult);
	}

	/**
	 * Accessing User Information
	 * 
	 * @param jUid
	 *            The user to upload the file.
	 * @param jSid
	 *            the session id; http response in get authcode request.
	 * @return UserSpaceInfo : user account information.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserSpaceInfo getAccountInfo(String jUid, String jSid)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException ,IOException  {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_SID, jSid);
		String data = getJsonDataString(JCA_GET_ACOUNT_INFO, jsonObject);
		Log.debug(TAG, data);
        HttpPost sHttpPost = mHttpApi.createHttpPost(
                            DATA_PORT,
                            data);
        return mHttpApi.doHttpRequest(sHttpPost, new UserSpaceInfoParser());
	}

	/**
	 * Gets the user of the one-time authorization code, The one-time
	 * authorization code certification code can be used as upload file service.
	 * 
	 * @param jUid
	 *            The user to upload the file.
	 * @param jSid
	 *            the session id; http response in get authcode request.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public String getAuthCode(String jUid, String jSid) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_SID, jSid);
		String data = getJsonDataString(JCA_GET_AUTH, jsonObject);
		Log.debug(TAG, data);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
		int ret = getJsonError(sResult);
		if (ret == 0) {
			JSONObject object = new JSONObject(sResult);
			object = object.getJSONObject(JC_DATA);
			return object.getString(JCP_AUTHCODE);
		} else {
			return null;
		}
	}

	public UpgradeInfo getUpgradeInfo() throws  NornevikCredentialsException,
			NornevikParseException, NornevikException ,IOException, JSONException {
        HttpGet mHttpGet = mHttpApi.createHttpGet(UPDATE_URL
				+ UPDATE_FILE);
        return mHttpApi.doHttpRequest(mHttpGet, new UpgradeInfoParser());
	}

	/**
	 * user -> nornevik server send the account register address.
	 * 
	 * @param phoneNumber
	 *            : phone number.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public void sendRegisterEmail(String phoneNumber)
			throws NornevikCredentialsException, NornevikParseException,
            NornevikException,IOException , JSONException {
		Log.debug(TAG, phoneNumber);
        mHttpApi.doHttpGet(EMAIL_PORT + URLEncoder.encode(phoneNumber));
	}

	/**
	 * nornevik server send the share url.
	 * 
	 * @param email
	 *            The user email address
	 * @return
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int sendShareEmail(String email) throws NornevikCredentialsException,NornevikParseException, NornevikException , IOException,JSONException {
        String sResult=mHttpApi.doHttpPost(SHARE_RUL, email);
        JSONObject object = new JSONObject(sResult);
        return  object.getInt(JCP_RET);
	}

	public void sendInviteEmail(String email)throws NornevikCredentialsException,NornevikParseException, NornevikException ,
            IOException, JSONException {
            mHttpApi.doHttpPost(INVITED_PORT, email);
	}

	public String getShortUrl (String email) throws NornevikCredentialsException,
	NornevikParseException, NornevikException ,IOException, JSONException {
		String url = URL_GET_SHORTURL + new String(Base64.encode(email.getBytes(), 0)).trim();
		Log.debug(TAG,url);
        return mHttpApi.doHttpGet(url);
	}
	
	public String doGet (String strUrl) throws NornevikCredentialsException,
	NornevikParseException, NornevikException ,IOException, JSONException {
		return mHttpApi.doHttpGet(strUrl);
	}

	public String httpPost (String strUrl) throws NornevikCredentialsException,
	NornevikParseException, NornevikException ,IOException, JSONException {
		return mHttpApi.doHttpPost(strUrl);
	}
	
    public String getPushMessage(String url) throws NornevikCredentialsException,NornevikParseException, NornevikException ,IOException, JSONException {
        return mHttpApi.doHttpGet(url);
    }

	public String downHtml(String url)throws NornevikCredentialsException,NornevikParseException, NornevikException ,IOException, JSONException {
		return mHttpApi.doHttpGet(url);
    }
	
	/**
	 * statistics open the application
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public void statisticsOpen(String ID, String ver, String qudao) throws JSONException,
	NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ID", ID);
		jsonObject.put(JCP_VERSION, ver);
		jsonObject.put(JCP_CHANNEL,qudao);
		String jsonStr = getJsonDataString(STAT_OPEN, jsonObject);
		Log.debug(TAG, jsonStr);
        mHttpApi.doHttpPost(STAT_PORT, jsonStr);
	}

	/**
	 * statistics login the application
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public void statisticsLogin(String ID, String ver, String uid, String qudao) throws JSONException,
	NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ID", ID);
		jsonObject.put(JCP_VERSION, ver);
		jsonObject.put(JCP_UID, uid);
		jsonObject.put(JCP_CHANNEL,qudao);
		String jsonStr = getJsonDataString(STAT_LOGIN, jsonObject);
		Log.debug(TAG, jsonStr);
        mHttpApi.doHttpPost(STAT_PORT, jsonStr);
	}

	/**
	 * statistics the application
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public void statisticsError(String ID, String ver, String uid, Map<String,String> errMap) throws JSONException,
	NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ID", ID);
		jsonObject.put(JCP_VERSION, ver);
		jsonObject.put(JCP_UID, uid);
		JSONObject maps = new JSONObject();
		for (Iterator<String> iter = errMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			maps.put(key, errMap.get(key));
		}
		if (maps.length() > 0){
			jsonObject.put("err_msg", maps);
		}
		String jsonStr = getJsonDataString(STAT_ERROR, jsonObject);
		Log.debug(TAG, jsonStr);
        mHttpApi.doHttpPost(STAT_PORT, jsonStr);
	}

	/**
	 * Search the JSON file.
	 * @return SearchFile: Search the list file.
	 * @throws java.io.IOException
	 * @throws JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public SearchFile searchNetworkFile(String uId, String sId, String[] keyWord,
            int startNumber, int lengthNumber, int matchMode,
            int searchScope, String basePath) throws JSONException,
	        NornevikCredentialsException, NornevikParseException, NornevikException ,IOException {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonkeyWords = new JSONArray();
		if (keyWord != null) {
			for (int i=0; i < keyWord.length; i++) {
				jsonkeyWords.put(keyWord[i]);
			}
		}
		jsonObject.put(JCP_UID, uId);
		jsonObject.put(JCP_SID, sId);
		jsonObject.put(JCP_KEYWORDS, jsonkeyWords);
		jsonObject.put(JCP_START_NUM, String.valueOf(startNumber));
		jsonObject.put(JCP_LEN_NUM, String.valueOf(lengthNumber));
		jsonObject.put(JCP_MATCH_MODE, String.valueOf(matchMode));
		jsonObject.put(JCP_SEARCH_SCOPE, String.valueOf(searchScope));
		jsonObject.put(JCP_BASE_PATH, new String(Base64.encode(
				basePath.getBytes(), 0)).trim());
		String data = getJsonDataString(JCA_SEARCH, jsonObject);
		Log.debug(TAG, data);
    
        HttpPost httpPost = mHttpApi.createHttpPost(
                                    SEARCH_PORT,
				                    data.toString());
        return mHttpApi.doHttpRequest(httpPost, new SearchFileParser());
	}
	
	public NornevikHttppResponse getCreateHttpResponse() {
		return mHttpApi;
	}

	/**
	 * quary the special chunk exist on EFSTOR.
	 * 
	 * @param sRequest
	 *            [in] the prepared http request; the request method can be POST .
	 * @param sParam
	 *            the String http data to be set by HttpPost's entity.
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException
	 * @throws com.nornevik.lib.exception.NornevikException
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public String queryChunk(HttpPost sRequest, JSONObject sParam)
			throws JSONException, IOException, NornevikException {
		String data = getJsonDataString(NornevikClientHttpApi.JCA_CHUNK_QUREY,
				sParam);
		sRequest.setEntity(new StringEntity(data));
		String ret =mHttpApi.doHttpRequest(sRequest);
		Log.debug(TAG,ret);
		return ret;
	}

	/**
	 * Add a new file to user space; because the chunk file has be uploaded
	 * already.
	 * 
	 * @param jSid
	 *            the String user session id.
	 * @param jUid
	 *            the String user name.
	 * @param jgcid
	 *            the String file cloud id, which combined of block level id.
	 * @param filePath
	 *            [in] the file path; be encoded .
	 * @param jFileSize
	 *            the file size.
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException
	 * @throws com.nornevik.lib.exception.NornevikException
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserSpaceInfo addFile(String jSid, String jUid, String jgcid, String filePath, long jFileSize)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException ,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_SID, jSid);
		jsonObject.put(JCP_UID, jUid);
		jsonObject.put(JCP_GCID, jgcid);
		jsonObject.put(JCP_PATH, new String(Base64.encode(filePath.getBytes(),0)).trim());
		jsonObject.put("fileSize", String.valueOf(jFileSize));
		String data = getJsonDataString(JCA_ADD_FILE, jsonObject);

        HttpPost httpPost = mHttpApi.createHttpPost(
                                    DATA_PORT,
				                    data.toString());
        return mHttpApi.doHttpRequest(httpPost, new UserSpaceInfoParser());
	}

	/**
	 * delete a list of path
	 * 
	 * @param uid
	 * @param sid
	 * @param fList
	 *            the list of file path
	 * @return
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserSpaceInfo delete(String uid, String sid, ArrayList<FileInfo> fList) throws JSONException,
	NornevikCredentialsException, NornevikParseException, NornevikException ,
            IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, uid);
		jsonObject.put(JCP_SID, sid);
		JSONArray jsonArray = new JSONArray();
		for(int i=0;i < fList.size(); i++ ){
			JSONArray node = new JSONArray();
			node.put(new String(Base64.encode(fList.get(i).getFullPath().getBytes(), 0)).trim());
			node.put(String.valueOf(fList.get(i).getFileType()));
			jsonArray.put(node);
		}
		jsonObject.put(JCP_FILE_LIST,jsonArray);
		String data = getJsonDataString(JCA_DELETE, jsonObject);
		Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(
                                    DATA_PORT,
				                    data);
        return mHttpApi.doHttpRequest(httpPost, new UserSpaceInfoParser());
	}

	/**
	 * copy a list of files to a new target dir
	 * 
	 * @param uid
	 *            the User to be operated
	 * @param sid
	 *            the User session id.
	 * @param fileInfoList
	 *            the copied file dir list
	 * @param toDirPath
	 *            the target dir path
	 * @return UserSpaceInfo : user account information.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserSpaceInfo copy(String uid, String sid, ArrayList<FileInfo> fileInfoList, String toDirPath)
			throws JSONException, NornevikCredentialsException,
			NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_TO_DIR_PATH, new String(Base64.encode(
				toDirPath.getBytes(), 0)).trim());
		jsonObject.put(JCP_SID, sid);
		jsonObject.put(JCP_UID, uid);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < fileInfoList.size(); i++) {
			JSONArray node = new JSONArray();
			node.put(new String(Base64.encode(fileInfoList.get(i).getFullPath().getBytes(),0)).trim());
			node.put(String.valueOf(fileInfoList.get(i).getFileType()));
            jsonArray.put(node);
		}
		jsonObject.put(JCP_SRC_LIST, jsonArray);
		String data = getJsonDataString(JCA_COPY, jsonObject);
		Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(
                            DATA_PORT,
				            data);
		return mHttpApi.doHttpRequest(httpPost, new UserSpaceInfoParser());
	}

	/**
	 * move a list of files
	 * 
	 * @param uid
	 *            the User to be operated
	 * @param sid
	 *            the User session id.
	 * @param fileInfoList
	 *            the copied file dir list
	 * @param toDirPath
	 *            the target dir path
	 * @return return 0 for ok,other for error.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int move(String uid, String sid, ArrayList<FileInfo> fileInfoList,
			String toDirPath) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_TO_DIR_PATH, new String(Base64.encode(
				toDirPath.getBytes(), 0)).trim());
		jsonObject.put(JCP_SID, sid);
		jsonObject.put(JCP_UID, uid);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < fileInfoList.size(); i++) {
			JSONArray node = new JSONArray();
			node.put(new String(Base64.encode(fileInfoList.get(i).getFullPath().getBytes(),0)).trim());
			node.put(String.valueOf(fileInfoList.get(i).getFileType()));
            jsonArray.put(node);
		}
		jsonObject.put(JCP_SRC_LIST, jsonArray);
		String data = getJsonDataString(JCA_MOVE, jsonObject);
		Log.debug(TAG, data);
        String sResult=mHttpApi.doHttpPost(DATA_PORT, data);
		return getJsonError(sResult);
	}

	/**
	 * Gets the dir contents such as downloading listing
	 * 
	 * @param uid
	 *            the user id.
	 * @param sid
	 *            the session id.
	 * @param dirPath
	 *            the dir path have been set.
	 * @param itemNums
	 *            0 is all
	 * @param modifyTime
	 *            get the file change time.
	 * @return return the file list of the device user space.
	 * @throws org.json.JSONException
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException : invalid authentication credentials.
	 * @throws com.nornevik.lib.exception.NornevikException : unknown exception.
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public UserSpaceInfo getFileList(String uid, String sid, String dirPath,
			int itemNums, long modifyTime) throws JSONException,
			NornevikCredentialsException, NornevikParseException, NornevikException,IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(JCP_UID, uid);
		jsonObject.put(JCP_SID, sid);
		jsonObject.put(JCP_PATH, new String(Base64.encode(dirPath.getBytes(),
				0)).trim());
		jsonObject.put(JCP_ITEM_NUMBER, itemNums);
		jsonObject.put(JCP_MODIFY_TIME, modifyTime);
		String data = getJsonDataString(JCA_GET_FILE_LIST, jsonObject);
		Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT,
				data);
        return mHttpApi.doHttpRequest(httpPost, new UserSpaceInfoParser());
	}

	/**
	 * Get the user currently enabled attribute
	 * 
	 * @param uid
	 *            [in]the user id.
	 * @param sid
	 *            [in]the session id.
	 * @param userAttribute
	 *            [out]return user attribute list
	 * @return Return 0 on success, other for error.
	 * @throws com.nornevik.lib.exception.NornevikCredentialsException
	 * @throws com.nornevik.lib.exception.NornevikException
	 * @throws com.nornevik.lib.exception.NornevikParseException
	 */
	public int getUserAttribute(String uid, String sid,
            ArrayList<String> userAttribute)
	        throws NornevikCredentialsException, NornevikParseException,
            NornevikException ,IOException , JSONException{
		StringBuffer sbUrl = new StringBuffer(URL_USERATTRIBUTE);
		sbUrl.append("attribute?");
		sbUrl.append("uid=");
		sbUrl.append(uid);
		sbUrl.append("&sid=");
		sbUrl.append(sid);
		sbUrl.append("&pv=10");
		String schannelNo = Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext());
		sbUrl.append("&cht=");
		sbUrl.append(schannelNo);
		sbUrl.append("&cmt=0");
		sbUrl.append("&clt=2");
		sbUrl.append("&cc=");
		StringBuffer scc = new StringBuffer();
		scc.append(uid);
		scc.append("2");
		scc.append("10");
		scc.append("0");
		scc.append(schannelNo);
		scc.append(sid);
		sbUrl.append(Common.encryption("MD2", scc.toString().getBytes()));
        Log.debug(TAG, sbUrl.toString());
        String sResult=mHttpApi.doHttpGet(sbUrl.toString());
		int errorNo = getJsonError(sResult);
		if (errorNo == 0) {
			JSONArray sJsonArray = (new JSONObject(sResult))
					.getJSONArray(JCP_ATTRIBUTE);
			if (sJsonArray != null && sJsonArray.length() > 0) {
				int length = sJsonArray.length();
				for (int i = 0; i < length; i++) {
					userAttribute.add(sJsonArray.getString(i));
				}
				return errorNo;
			}
		}
		return errorNo;

	}

	/*-------------------------------------------- Support functions -----------------------------------------------*/
	/**
	 * create a new HttpDownloader to download a file from the special url .
	 * 
	 * @param jDownloadUrl
	 *            the Stringurl to download data by HttpdownLoader
	 * @param jListener
	 *            the download listener to callback and receive download event.
	 */
	public HttpDownloader downloadFile(String jDownloadUrl, DownloadListener jListener) {
        return new HttpDownloader(mHttpApi,mHttpApi.createHttpGet(jDownloadUrl), jListener);
	}

	/**
	 * create a new HttpUpload to upload a file from the special url .
	 * 
	 * @param jUploadUrl
	 *            the String url to upload data by HttpUpload
	 * @param jListener
	 *            the upload listener to callback and receive upload event.
	 */
	public HttpUpload uploadFile(String jUploadUrl, UploadListener jListener) {
        return new HttpUpload(mHttpApi,mHttpApi.createHttpPost(jUploadUrl), jListener);
    }
	
    private String getJsonDataString(String action, JSONObject para) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            json.put(JC_ACTION, action);
            json.putOpt(JC_PARA,para);
            return json.toString();
        } catch (Throwable e) {
        	throw e;
        }
    }
    
    public static int getJsonError(String data) throws JSONException {
        try {
            JSONObject json = new JSONObject(data);
            return  json.getInt(JC_ERRNO);
        } catch (Throwable e) {
            throw e;
        }
    }

}
