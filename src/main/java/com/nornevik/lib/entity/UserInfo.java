/*
 * Keeps the logged-in user's session in one shared instance reached through getInstances. It holds
 * ids, the account name and password, error details, upload and upgrade addresses and a list of
 * download servers. Login state is derived from the session fields.
 */
package com.nornevik.lib.entity;

public class UserInfo implements NornevikType {

	private static UserInfo mInstances;
	
	/**
	 * Creates the instance on the first call and returns that same one until dispose clears the
	 * static reference.
	 */
	public static UserInfo getInstances(){
		if (mInstances == null){
			mInstances = new UserInfo();
		}
		
		return mInstances;
	}
	
	/**
	 * 用户登录成功后的sid
	 */
	private String sid;

	/**
	 * 用户登录成功后的uid
	 */
	private String uid;

	/**
	 * 返回错误信息
	 */
	private String errmsg;

	/**
	 * 用户的登录账号
	 */
	private String username;

	/**
	 * 用户的密码
	 */
	private String password;

	/**
	 * upurl
	 */
	private String upurl;
	
	/**
	 * 下载地址
	 */
	private String[] downloadUrl;

	/**
	 * upurl ip
	 */
	private String upurlIp;

	/**
	 * 返回的错误号
	 */
	private int errno;
	
	/**
	 * 客户端升级地址
	 */
	private String upgradeUrl;
	
	private UserInfo() {}

	/**
	 * 注销账号
	 */
	public void logout() {
		// Only these three session fields are cleared; username, password, error details and
		// download addresses stay.
		sid = null;
		uid = null;
		upurl = null;
	}

	/**
	 * 是否登录
	 * @return
	 */
	public boolean isLogin() {
		// True if any one of sid, uid or upurl is set; logout nulls all three, so afterwards it
		// returns false.
		return (sid != null || uid != null || upurl != null);
	}
	
	/**
	 * 设置下载服务器地址
	 * @param downloadUrl
	 */
	public void setDownLoadUrl(String[] downloadUrl){
		this.downloadUrl = downloadUrl;
	}
	
	/**
	 * 获取全部下载服务器地址
	 */
	public String[] getDownLoadUrl(){
		return downloadUrl;
	}
	
	/**
	 * 按序号获取下载服务器地址，越界时返回null
	 * @param number
	 */
	public String getDownLoadUrl(int number){
		// Returns null for a negative index, a null array or an index past the end. With two
		// addresses, index 1 gives the second one and index 2 gives null.
		return number >= 0 && downloadUrl != null && downloadUrl.length > number ? downloadUrl[number] : null;
	}
	
	/**
	 * 按序号获取下载地址，无效时返回空串
	 * @param downloadIndex
	 * @return
	 */
	public String getOneDownLoadUrl(int downloadIndex){
		// Gives an empty string when the array is null or the index is not below its length; with
		// two addresses, index 5 returns "".
		return downloadUrl == null ? "" : downloadUrl.length > downloadIndex ? downloadUrl[downloadIndex] : "";
	}
			
	@Override
	public void setErrno(int errno) {
		this.errno = errno;

	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setErrMsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserPassword(String password) {
		this.password = password;
	}

	public void setUpUrlIp(String upurlIp) {
		this.upurlIp = upurlIp;
	}

	public void setUpUrl(String upurl) {
		this.upurl = upurl;
	}
	
	public void setUpgradeUrl(String upgradeUrl) {
		this.upgradeUrl = upgradeUrl;
	}

	@Override
	public int getErrno() {
		return errno;
	}
	
	public String getUid() {
		return uid;
	}

	public String getSid() {
		return sid;
	}

	public String getErrMsg() {
		return errmsg;
	}

	public String getUsername() {
		return username;
	}

	public String getUserPassword() {
		return password;
	}

	public String getUpUrl() {
		return upurl;
	}

	public String getUpUrlIp() {
		return upurlIp;
	}
	
	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	/**
	 * 释放内存
	 */
	public void dispose() {
		// Drops only the static reference: callers holding the old object keep its data, and the
		// next getInstances builds a fresh, empty one.
		mInstances = null;
	}
}
