/*
 * Holds the user's storage totals, a verify value, a status, a modification time and a group of
 * FileInfo in one shared instance from getInstances, with errno from NornevikType.
 */
package com.nornevik.lib.entity;

public class UserSpaceInfo implements NornevikType{

	private static UserSpaceInfo mInstances;
	
	public static UserSpaceInfo getInstances(){
		if (mInstances == null){
			mInstances = new UserSpaceInfo();
		}
		
		return mInstances;
	}
	/**
	 * 总空间大小
	 */
	private long total;
	/**
	 * 已使用空间大小
	 */
	private long used;
	
	/**
	 * verify, errorNo and mStatus all start at -1 and keep it until a setter replaces it.
	 */
	private int verify = -1;
	
	private  int errorNo = -1;
	
	private Group<FileInfo> mFileInfo;
	
	private int mStatus = -1;
	private long mModiTime;
	
	public void setStatus(int status){
		mStatus = status;
	}
	
	public int getStatus(){
		return mStatus;
	}
	/**
	 * @param moditime
	 */
	public void setModiTime(long moditime){
		this.mModiTime = moditime;
	}
	
	/***
	 * @return the mModiTime
	 */
	public long getModiTime() {
		return mModiTime;
	}
	
	
	private UserSpaceInfo() {
	}

	/**
	 * Calls clear() on the previous group before storing files, so other holders of that group see
	 * it cleared; passing the group already held clears it.
	 */
	public void setFileInfo(Group<FileInfo> files){
		if (mFileInfo != null){
			mFileInfo.clear();
		}
		mFileInfo = null;
		mFileInfo = files;
	}
	
	public Group<FileInfo> getFileInfo(){
		return mFileInfo;
	}
	
	public void setTotal(long total) {
		this.total = total;

	}

	public void setUsed(long used) {
		this.used = used;
	}

	public void setVerify(int verify){
		this.verify  = verify;
	}
	
	public long getTotal() {
		return total;
	}

	public long getUsed() {
		return used;
	}
	
	public int getVerify(){
		return verify;
	}
	
	
	  @Override
	    public void setErrno(int error)
	    {
	    	this.errorNo=error;
	    
	    }

	    @Override
	    public int getErrno()
	    {
	         return errorNo;
	    }
	    /**
		 * 释放内存
		 */
		public void dispose() {
			// Drops the static reference; the next getInstances starts again from the -1 defaults.
			mInstances = null;
		}
}
