/*
 * Maps four entity objects to fixed keys in an AbstractSharePreference: the user account
 * (UserInfo), the Sina, QQ and ren share accounts (WeiboShareInfo), user settings
 * (UserSettingInfo) and storage space (UserSpaceInfo). load copies stored values into the objects,
 * getting each from its getInstances when the field is null. save writes all four back and commits
 * once. The class is a singleton whose store can be swapped with setSharePreference, and
 * clearPreference disposes of and drops the four objects so the next load or save fetches them
 * again.
 */
package com.nornevik.lib.sharepreference;

import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.WeiboShareInfo;
import com.nornevik.lib.util.Const;

/**
 *
 *SharedPreference storage for user info, settings, share accounts and space info
 */
public class UserInfoPreference {
	/**
	 * These are the key strings as stored, so renaming one leaves values saved under the old name
	 * unread. NornevikConfiguration binds this class and NornevikPreference to the same store, so
	 * a key shared with NornevikPreference would overwrite its value.
	 */
	private final static String NORNEVIK_PREF_UID = "uid";
	private final static String NORNEVIK_PREF_SID="sid";
	private final static String NORNEVIK_PREF_UPGRADE_URL="upGradeUrl";
	private final static String NORNEVIK_PREF_DOWNLOAD_RUL="downUrl";
	private final static String NORNEVIK_PREF_UPURL="upUrl";
	private final static String NORNEVIK_PREF_UPURLIP="upUrlIp";
	private final static String NORNEVIK_PREF_USERNAME="username";
	private final static String NORNEVIK_PREF_PASSWORD="password";
	private final static String SINA_ACCOUNT = "sina_account";
	private final static String SINA_ACCESS_TOKEN = "sina_access_token";
	private final static String SINA_ACCESS_TOKEN_SECRET = "sina_access_token_secret";
	private final static String QQ_ACCOUNT = "qq_account";
	private final static String QQ_ACCESS_TOKEN = "qq_access_token";
	private final static String QQ_ACCESS_TOKEN_SECRET = "qq_access_token_secret";
	private final static String SINA_SHARE = "sina_share";
	private final static String CLOSE_PROMPT = "close_prompt";
	private final static String IMAGE_COMPRESS = "image_compress";
	private final static String IMAGE_QUALITY = "image_quality";
	private final static String IMAGE_SIZE = "image_size";
	private final static String CLOSE_TASK_PROCRESS = "close_task";
	private final static String LOCAL_FILE_PATH = "local_file_path";
	private final static String LAN_DOWNLOAD = "lan_download";
	private final static String PIN_OPEN = "pin_open";
	private final static String PIN_PASSWORD = "pin_password";
	private final static String MEDIA_MONITOR = "media_monitor";
	private final static String SHORT_URL = "surl";
	private final static String SORT_TYPE = "sort_type";
	private final static String IS_SORT_ASC = "is_sort_by_asc";
	
	private final static String QQ_SHARE = "qq_share";
	
	private final static String ICON_PREVIEW = "icon_preview";
	
	private final static String USER_TOTAL = "total";
	private final static String USER_USED="used";
	private final static String USER_ACTIVE="active";

	private final static String REN_SHARE = "ren_share";
	private final static String REN_ACCOUNT = "ren_account";
	private final static String REN_ACCESS_TOKEN = "ren_access_token";
	private final static String REN_REFRESH_TOKEN = "ren_refresh_token";
	private final static String REN_CREATE_TIME = "ren_create_time";
	private final static String REN_EXPIRES_IN = "ren_expires_in";

    private final static String IS_FIRST_LOGIN = "is_first_login";
	private final static String IS_INVITED = "is_invited";




	/**
	 * The store that every load and save goes through; setSharePreference replaces it.
	 */
	private AbstractSharePreference mConfiguration;
	/**
	 * Keeps the configuration from the first getInstance call until setSharePreference replaces
	 * it.
	 */
	private static UserInfoPreference mInstance;

	/**
	 * Null before the first load and after clearPreference; each load or save helper fills its own
	 * field from getInstances when it is null.
	 */
	private UserInfo userInfo;
	private WeiboShareInfo weiboShareInfo;
	private UserSettingInfo userSettingInfo;
	private UserSpaceInfo mUserSpaceInfo;

	public static UserInfoPreference getInstance(AbstractSharePreference configuration) {
		if(mInstance == null) {
			mInstance = new UserInfoPreference(configuration);
		}
		return mInstance;
	}

	/**
	 * Loads at once so the getters return filled objects right after getInstance.
	 */
	private UserInfoPreference(AbstractSharePreference configuration) {
		mConfiguration = configuration;
		load();
	}

	/**
	 * Does not reload; load must run afterwards to read from the new store, as
	 * NornevikConfiguration.coverPref does.
	 */
	public void setSharePreference(AbstractSharePreference configuration) {
		mConfiguration=configuration;
	}

	private void loadUserInfo() {
		if(userInfo==null){
			userInfo= UserInfo.getInstances();
		}
		// Missing string keys load as null.
		userInfo.setUid(mConfiguration.loadStringKey(NORNEVIK_PREF_UID, null));
		userInfo.setSid(mConfiguration.loadStringKey(NORNEVIK_PREF_SID, null));
		userInfo.setUsername(mConfiguration.loadStringKey(NORNEVIK_PREF_USERNAME, null));
		userInfo.setUserPassword(mConfiguration.loadStringKey(NORNEVIK_PREF_PASSWORD, null));
		userInfo.setUpUrl(mConfiguration.loadStringKey(NORNEVIK_PREF_UPURL, null));
		userInfo.setUpUrlIp(mConfiguration.loadStringKey(NORNEVIK_PREF_UPURLIP, null));
		userInfo.setUpgradeUrl(mConfiguration.loadStringKey(NORNEVIK_PREF_UPGRADE_URL, null));
		// Download URLs are kept as one comma-joined string. A missing key gives the default "",
		// which split turns into an array holding one empty string. "a,b," splits to {a, b}
		// because split drops trailing empty parts.
		userInfo.setDownLoadUrl(mConfiguration.loadStringKey(NORNEVIK_PREF_DOWNLOAD_RUL, "").split(","));
	}

	private void saveUserInfo() {
		if(userInfo==null){
			userInfo=UserInfo.getInstances();
		}

		// Each URL is followed by a comma, so {a, b} becomes "a,b,", and a null or empty array
		// stores "". A URL containing a comma comes back as two entries.
		StringBuffer builder = new StringBuffer();
		String[] urls = userInfo.getDownLoadUrl();
		if (urls != null && urls.length > 0) {
			for (String url : urls) {
				builder.append(url + ",");
			}
		}
        // These calls only stage the values; save performs the commit.
        mConfiguration.saveStringKey(NORNEVIK_PREF_UID, userInfo.getUid());
        mConfiguration.saveStringKey(NORNEVIK_PREF_SID, userInfo.getSid());
        mConfiguration.saveStringKey(NORNEVIK_PREF_USERNAME, userInfo.getUsername());
        mConfiguration.saveStringKey(NORNEVIK_PREF_PASSWORD, userInfo.getUserPassword());
        mConfiguration.saveStringKey(NORNEVIK_PREF_UPURL, userInfo.getUpUrl());
        mConfiguration.saveStringKey(NORNEVIK_PREF_UPURLIP, userInfo.getUpUrlIp());
        mConfiguration.saveStringKey(NORNEVIK_PREF_UPGRADE_URL, userInfo.getUpgradeUrl());
        mConfiguration.saveStringKey(NORNEVIK_PREF_DOWNLOAD_RUL, builder.toString());
	}

	private void loadweibo() {
		if (weiboShareInfo==null) {
			weiboShareInfo= WeiboShareInfo.getInstances();
		}
		// Missing tokens and accounts load as null, share flags as false and the ren times as 0.
		weiboShareInfo.setSinaAccessToken(mConfiguration.loadStringKey(SINA_ACCESS_TOKEN, null));
		weiboShareInfo.setSinaAccessTokenSecret(mConfiguration.loadStringKey(SINA_ACCESS_TOKEN_SECRET, null));
		weiboShareInfo.setSinaAccount(mConfiguration.loadStringKey(SINA_ACCOUNT, null));
		weiboShareInfo.setSinaShare(mConfiguration.loadBooleanKey(SINA_SHARE, false));

		weiboShareInfo.setQqAccessToken(mConfiguration.loadStringKey(QQ_ACCESS_TOKEN, null));
		weiboShareInfo.setQqAccessTokenSecret(mConfiguration.loadStringKey(QQ_ACCESS_TOKEN_SECRET, null));
		weiboShareInfo.setQqAccount(mConfiguration.loadStringKey(QQ_ACCOUNT, null));
		weiboShareInfo.setQqShare(mConfiguration.loadBooleanKey(QQ_SHARE, false));

		weiboShareInfo.setRenAccessToken(mConfiguration.loadStringKey(REN_ACCESS_TOKEN, null));
		weiboShareInfo.setRenAccount(mConfiguration.loadStringKey(REN_ACCOUNT, null));
		weiboShareInfo.setRenCreateTime(mConfiguration.loadLongKey(REN_CREATE_TIME, 0));
		weiboShareInfo.setRenExpiresIn(mConfiguration.loadLongKey(REN_EXPIRES_IN, 0));
		weiboShareInfo.setRenRefreshToken(mConfiguration.loadStringKey(REN_REFRESH_TOKEN, null));
		weiboShareInfo.setRenShare(mConfiguration.loadBooleanKey(REN_SHARE, false));
	}

	private void saveweibo() {
		if (weiboShareInfo==null) {
			weiboShareInfo= WeiboShareInfo.getInstances();
		}
		// Writes the same keys loadweibo reads; the order does not matter because nothing is
		// written until the commit in save.
		mConfiguration.saveStringKey(QQ_ACCESS_TOKEN, weiboShareInfo.getQqAccessToken());
		mConfiguration.saveStringKey(QQ_ACCESS_TOKEN_SECRET, weiboShareInfo.getQqAccessTokenSecret());
		mConfiguration.saveStringKey(QQ_ACCOUNT, weiboShareInfo.getQqAccount());
		mConfiguration.saveBooleanKey(QQ_SHARE, weiboShareInfo.isQqShare());
		mConfiguration.saveStringKey(SINA_ACCESS_TOKEN, weiboShareInfo.getSinaAccessToken());
		mConfiguration.saveStringKey(SINA_ACCESS_TOKEN_SECRET, weiboShareInfo.getSinaAccessTokenSecret());
		mConfiguration.saveStringKey(SINA_ACCOUNT, weiboShareInfo.getSinaAccount());
		mConfiguration.saveBooleanKey(SINA_SHARE, weiboShareInfo.isSinaShare());

		mConfiguration.saveStringKey(REN_ACCESS_TOKEN, weiboShareInfo.getRenAccessToken());
		mConfiguration.saveStringKey(REN_ACCOUNT, weiboShareInfo.getRenAccount());
		mConfiguration.saveLongKey(REN_CREATE_TIME, weiboShareInfo.getRenCreateTime());
		mConfiguration.saveLongKey(REN_EXPIRES_IN, weiboShareInfo.getRenExpiresIn());
		mConfiguration.saveStringKey(REN_REFRESH_TOKEN, weiboShareInfo.getRenRefreshToken());
		mConfiguration.saveBooleanKey(REN_SHARE, weiboShareInfo.isRenShare());
	}

	private void loadSetting() {
		if(userSettingInfo==null){
			userSettingInfo=UserSettingInfo.getInstances();
		}
		// Defaults apply when a key was never saved. Icon preview, image compress, LAN download,
		// media monitor and ascending sort default to true, and the other flags to false. Image
		// quality and size use the Const defaults, and sort type defaults to 0.
		userSettingInfo.setClosePrompt(mConfiguration.loadBooleanKey(CLOSE_PROMPT,false));
		userSettingInfo.setCloseTask(mConfiguration.loadBooleanKey(CLOSE_TASK_PROCRESS, false));
		userSettingInfo.setFirstLogin(mConfiguration.loadBooleanKey(IS_FIRST_LOGIN, false));
		userSettingInfo.setIconPreview(mConfiguration.loadBooleanKey(ICON_PREVIEW, true));
		userSettingInfo.setImageCompress(mConfiguration.loadBooleanKey(IMAGE_COMPRESS, true));
		userSettingInfo.setImageQuality(mConfiguration.loadIntKey(IMAGE_QUALITY, Const.DEFAULT_IMAGE_QUALITY));
		userSettingInfo.setImageSize(mConfiguration.loadIntKey(IMAGE_SIZE, Const.DEFAULT_IMAGE_SIZE));
		userSettingInfo.setInvited(mConfiguration.loadBooleanKey(IS_INVITED, false));
		userSettingInfo.setLanDownload(mConfiguration.loadBooleanKey(LAN_DOWNLOAD, true));
		userSettingInfo.setLocalFilePath(mConfiguration.loadStringKey(LOCAL_FILE_PATH, null));
		userSettingInfo.setMediaMonitor(mConfiguration.loadBooleanKey(MEDIA_MONITOR,true));
		userSettingInfo.setPin_open(mConfiguration.loadBooleanKey(PIN_OPEN, false));
		userSettingInfo.setPinPassword(mConfiguration.loadStringKey(PIN_PASSWORD, null));
		userSettingInfo.setShortUrl(mConfiguration.loadStringKey(SHORT_URL, null));
		userSettingInfo.setSortByAsc(mConfiguration.loadBooleanKey(IS_SORT_ASC, true));
		userSettingInfo.setSortType(mConfiguration.loadIntKey(SORT_TYPE, 0));
	}

	private void saveSetting() {
		if(userSettingInfo==null){
			userSettingInfo = UserSettingInfo.getInstances();
		}
		// Mirrors loadSetting key for key, so a setting added to one must be added to the other or
		// it will not be kept.
		mConfiguration.saveBooleanKey(CLOSE_PROMPT, userSettingInfo.isClosePrompt());
		mConfiguration.saveBooleanKey(CLOSE_TASK_PROCRESS, userSettingInfo.isCloseTask());
		mConfiguration.saveBooleanKey(IS_FIRST_LOGIN, userSettingInfo.isFirstLogin());
		mConfiguration.saveBooleanKey(ICON_PREVIEW, userSettingInfo.isIconPreview());
		mConfiguration.saveBooleanKey(IMAGE_COMPRESS, userSettingInfo.isImageCompress());
		mConfiguration.saveIntKey(IMAGE_QUALITY, userSettingInfo.getImageQuality());
		mConfiguration.saveIntKey(IMAGE_SIZE, userSettingInfo.getImageSize());
		mConfiguration.saveBooleanKey(IS_INVITED, userSettingInfo.isInvited());
		mConfiguration.saveBooleanKey(LAN_DOWNLOAD, userSettingInfo.isLanDownload());
		mConfiguration.saveStringKey(LOCAL_FILE_PATH, userSettingInfo.getLocalFilePath());
		mConfiguration.saveBooleanKey(MEDIA_MONITOR, userSettingInfo.isMediaMonitor());
		mConfiguration.saveBooleanKey(PIN_OPEN, userSettingInfo.isPin_open());
		mConfiguration.saveStringKey(PIN_PASSWORD, userSettingInfo.getPinPassword());
		mConfiguration.saveStringKey(SHORT_URL, userSettingInfo.getShortUrl());
		mConfiguration.saveBooleanKey(IS_SORT_ASC, userSettingInfo.isSortByAsc());
		mConfiguration.saveIntKey(SORT_TYPE, userSettingInfo.getSortType());
	}

	private void loadUserSpaceInfo() {
		if(mUserSpaceInfo==null){
			mUserSpaceInfo = UserSpaceInfo.getInstances();
		}
		// Unsaved space totals load as 0 and the verify value as -1.
		mUserSpaceInfo.setTotal(mConfiguration.loadLongKey(USER_TOTAL, 0l));
		mUserSpaceInfo.setUsed(mConfiguration.loadLongKey(USER_USED, 0l));
		mUserSpaceInfo.setVerify(mConfiguration.loadIntKey(USER_ACTIVE, -1));
	}

	private void saveUserSpaceInfo() {
		if(mUserSpaceInfo==null){
			mUserSpaceInfo = UserSpaceInfo.getInstances();
		}
		mConfiguration.saveLongKey(USER_TOTAL, mUserSpaceInfo.getTotal());
		mConfiguration.saveLongKey(USER_USED, mUserSpaceInfo.getUsed());
		mConfiguration.saveIntKey(USER_ACTIVE, mUserSpaceInfo.getVerify());
	}


	public void load() {
		// Overwrites every field of the four objects with stored or default values, so unsaved
		// changes in memory are lost.
		loadUserInfo();
		loadweibo();
		loadSetting();
		loadUserSpaceInfo();

	}

	/**
	 * Stages all four groups and commits once, so they are written together; changes made through
	 * the getters reach storage only when this runs.
	 */
	public void save() {
		saveUserInfo();
		saveweibo();
		saveSetting();
		saveUserSpaceInfo();
		mConfiguration.commit();
	}


	/*-----------------------------get object -----------------------------------------*/

	public UserInfo getUserInfo() {
		// The getters return the live objects, so edits through them are saved by the next save.
		// Each returns null after clearPreference until load or save runs.
		return this.userInfo;
	}

	public UserSettingInfo getUserSettingInfo() {
		return this.userSettingInfo;
	}

	public WeiboShareInfo getWeiboShareInfo() {
		return this.weiboShareInfo;
	}

	public UserSpaceInfo getUserspaceInfo(){
		return this.mUserSpaceInfo;
	}

	/**
	 * Expects all four objects to be set, as after load. A second call with no load or save in
	 * between throws NullPointerException at the first dispose. Stored keys are left untouched.
	 */
	public void clearPreference(){
		mUserSpaceInfo.dispose();
		weiboShareInfo.dispose();
		userSettingInfo.dispose();
		userInfo.dispose();
		mUserSpaceInfo=null;
		weiboShareInfo=null;
		userSettingInfo=null;
		userInfo=null;
	}
}
