/*
 * Holds the user's app settings in one shared instance reached through getInstances. The settings
 * cover image compression and size, previews, media monitoring, LAN download, the PIN lock,
 * transfer and prompt flags, the download folder, the share link, invite and first-login markers,
 * and folder sort order. Values live only in this object and are set and read without checks.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.util.Const;

public class UserSettingInfo{
	private static UserSettingInfo mInstances;
	
	/**
	 * Creates the instance lazily on the first call; after dispose, the next call builds a new one
	 * with default values.
	 */
	public static UserSettingInfo getInstances(){
		if (mInstances == null){
			mInstances = new UserSettingInfo();
		}
		
		return mInstances;
	}
	
	/**
	 * 是否压缩图片
	 */
	private boolean imageCompress = true;
	/**
	 * 压缩图片质量
	 */
	private int imageQuality = Const.DEFAULT_IMAGE_QUALITY;
	
	/**
	 * 压图片大小
	 */
	private int imageSize = Const.DEFAULT_IMAGE_SIZE;
	
	/**
	 * 缩略图预览
	 */
	private boolean iconPreview = true;
	
	/**
	 * 媒体文件监控
	 */
	private boolean mediaMonitor = true;
	
	/**
	 * 局域网下载
	 */
	private boolean lanDownload = true;
	/**
	 * 月头提示
	 */
	private boolean closePrompt;
	/**
	 * pin码密码
	 */
	private String pinPassword;
	/**
	 * 是否启用pin
	 */
	private boolean pin_open;
	/**
	 * 是否关闭上次文件传输
	 */
	private boolean closeTask;
	/**
	 * 下载文件路径
	 */
	private String localFilePath;
	
	/**
	 * 分享链接
	 */
	private String shortUrl;
	
	/**
	 * 邀请好友标记
	 */
	private boolean isInvited;

	/**
	 * 首次登陆标记
	 */
	private boolean isFirstLogin;
	
	/**
	 * 升序排序标记
	 */
	private boolean isSortByAsc =true;
	
	/**
	 * 文件夹排序方式
	 */
	
	private int sortType;
	
	/**
	 * Field defaults apply here. Compression, icon preview, media monitor, LAN download and
	 * ascending sort start true, image quality and size come from Const, every other flag starts
	 * false, the strings start null and sortType starts at 0.
	 */
	private UserSettingInfo() {
	}

	public boolean isImageCompress() {
		return imageCompress;
	}

	/**
	 * 注销账号
	 */
	public void logout() {
		// Only the PIN settings are reset; every other setting survives logout.
		pin_open = false;
		pinPassword = null;
	}
	
	public void setImageCompress(boolean imageCompress) {
		this.imageCompress = imageCompress;
	}

	public int getImageQuality() {
		return imageQuality;
	}

	/**
	 * No range check: the stored quality is whatever the caller passes.
	 */
	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public boolean isIconPreview() {
		return iconPreview;
	}

	public void setIconPreview(boolean iconPreview) {
		this.iconPreview = iconPreview;
	}

	public boolean isMediaMonitor() {
		return mediaMonitor;
	}

	public void setMediaMonitor(boolean mediaMonitor) {
		this.mediaMonitor = mediaMonitor;
	}

	public boolean isLanDownload() {
		return lanDownload;
	}

	public void setLanDownload(boolean lanDownload) {
		this.lanDownload = lanDownload;
	}

	public boolean isClosePrompt() {
		return closePrompt;
	}

	public void setClosePrompt(boolean closePrompt) {
		this.closePrompt = closePrompt;
	}

	public String getPinPassword() {
		return pinPassword;
	}
	
	public void setPinPassword(String pinPassword) {
		this.pinPassword = pinPassword;
	}

	public boolean isPin_open() {
		return pin_open;
	}

	public void setPin_open(boolean pin_open) {
		this.pin_open = pin_open;
	}

	public boolean isCloseTask() {
		return closeTask;
	}

	public void setCloseTask(boolean closeTask) {
		this.closeTask = closeTask;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}
	
	public boolean isInvited() {
		return isInvited;
	}

	public void setInvited(boolean isInvited) {
		this.isInvited = isInvited;
	}

	public boolean isFirstLogin() {
		return isFirstLogin;
	}

	public void setFirstLogin(boolean isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}
	
	public boolean isSortByAsc() {
		return isSortByAsc;
	}

	public void setSortByAsc(boolean isSortByAsc) {
		this.isSortByAsc = isSortByAsc;
	}
	
	public int getSortType() {
		return sortType;
	}

	/**
	 * Stores any int unchecked; the starting value is 0.
	 */
	public void setSortType(int sortType) {
		this.sortType = sortType;
	}
	
	/**
	 * 释放内存
	 */
	public void dispose() {
		// Clears only the static reference, so later changes made through an old reference are not
		// seen by the next getInstances.
		mInstances = null;
	}
}
