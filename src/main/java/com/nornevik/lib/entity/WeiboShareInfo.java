/*
 * Stores sharing credentials for three accounts in one shared instance from getInstances, grouped
 * by the prefixes sina, qq and ren. The sina and qq groups each hold a token, a token secret, an
 * account and an enabled flag. The ren group instead holds an access token, a refresh token, an
 * account, a flag and two longs for expiry and creation time.
 */
package com.nornevik.lib.entity;

public class WeiboShareInfo {
	
	private static WeiboShareInfo mInstances;
	
	/**
	 * Creates the instance lazily; it lives until dispose clears the static reference.
	 */
	public static WeiboShareInfo getInstances(){
		if (mInstances == null){
			mInstances = new WeiboShareInfo();
		}
		
		return mInstances;
	}
	
	/**
	 * Private, so instances come only from getInstances.
	 */
	private WeiboShareInfo() {}
	
	/**
	 * 新浪token
	 */
	private String sinaAccessToken;
	/**
	 * 新浪token密钥
	 */
	private String sinaAccessTokenSecret;
	/**
	 * 新浪用户登录的账号
	 */
	private String sinaAccount;
	/**
	 * 标记是否开启了新浪分享
	 */
	private boolean sinaShare;
	
	/**
	 * 腾讯微博token
	 */
	private String qqAccessToken;
	
	/**
	 * 腾讯微博token密钥
	 */
	private String qqAccessTokenSecret;
	
	/**
	 * 腾讯微博账号
	 */
	private String qqAccount;
	
	/**
	 * 标记是否开启了腾讯微博
	 */
	private boolean qqShare;
	
	/**
	 * 人人token
	 */
	private String renAccessToken;
	
	/**
	 * 人人刷新token
	 */
	private String renRefreshToken;
	
	
	/**
	 * 人人账号
	 */
	private String renAccount;
	
	/**
	 * 标记是否开启了人人网
	 */
	private boolean renShare;
	
	/**
	 * Token过期时间
	 */
	private long renExpiresIn;
	
	/**
	 * token创建时间
	 */
	private long renCreateTime;

	public String getSinaAccessToken() {
		return sinaAccessToken;
	}

	public void setSinaAccessToken(String sinaAccessToken) {
		this.sinaAccessToken = sinaAccessToken;
	}

	public String getSinaAccessTokenSecret() {
		return sinaAccessTokenSecret;
	}

	public void setSinaAccessTokenSecret(String sinaAccessTokenSecret) {
		this.sinaAccessTokenSecret = sinaAccessTokenSecret;
	}

	public String getSinaAccount() {
		return sinaAccount;
	}

	public void setSinaAccount(String sinaAccount) {
		this.sinaAccount = sinaAccount;
	}

	public boolean isSinaShare() {
		return sinaShare;
	}
	
	/**
	 * Stores the flag on its own; it does not depend on whether the token fields are set.
	 */
	public void setSinaShare(boolean sinaShare) {
		this.sinaShare = sinaShare;
	}
	
	public String getQqAccessToken() {
		return qqAccessToken;
	}

	public void setQqAccessToken(String qqAccessToken) {
		this.qqAccessToken = qqAccessToken;
	}

	public String getQqAccessTokenSecret() {
		return qqAccessTokenSecret;
	}

	public void setQqAccessTokenSecret(String qqAccessTokenSecret) {
		this.qqAccessTokenSecret = qqAccessTokenSecret;
	}

	public String getQqAccount() {
		return qqAccount;
	}

	public void setQqAccount(String qqAccount) {
		this.qqAccount = qqAccount;
	}

	public boolean isQqShare() {
		return qqShare;
	}

	public void setQqShare(boolean qqShare) {
		this.qqShare = qqShare;
	}

	public String getRenAccessToken() {
		return renAccessToken;
	}

	public void setRenAccessToken(String renAccessToken) {
		this.renAccessToken = renAccessToken;
	}

	public String getRenRefreshToken() {
		return renRefreshToken;
	}

	public void setRenRefreshToken(String renRefreshToken) {
		this.renRefreshToken = renRefreshToken;
	}

	public String getRenAccount() {
		return renAccount;
	}

	public void setRenAccount(String renAccount) {
		this.renAccount = renAccount;
	}

	public boolean isRenShare() {
		return renShare;
	}

	public void setRenShare(boolean renShare) {
		this.renShare = renShare;
	}

	public long getRenExpiresIn() {
		return renExpiresIn;
	}

	/**
	 * Stored as given; no code in this class compares it with renCreateTime or the current time.
	 */
	public void setRenExpiresIn(long renExpiresIn) {
		this.renExpiresIn = renExpiresIn;
	}

	public long getRenCreateTime() {
		return renCreateTime;
	}

	public void setRenCreateTime(long renCreateTime) {
		this.renCreateTime = renCreateTime;
	}

	/**
	 * 释放内存
	 */
	public void dispose() {
		// Drops only the static reference. The next getInstances returns a fresh instance with
		// null tokens and false flags, while old references keep their values.
		mInstances = null;
	}
}
