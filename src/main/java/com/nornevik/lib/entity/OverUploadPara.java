/*
 * Carries the result of finishing an upload: an errno, the new node id and version code as ints,
 * the gcid and a UserSpaceInfo reference. The setters and getters only store and return values.
 */
package com.nornevik.lib.entity;

/** 
* <p> 文件名称:OverUploadPara.java
 * </p>
* 
*/ 
public class OverUploadPara {
	private int errno;
	/**
	 * An int here, whereas FileInfo keeps nodeID as a String.
	 */
	private int nodeID;
	private int versionCode;
	private String gcid;
	private UserSpaceInfo spaceInfo;
	public void setErrno(int errno){
		this.errno=errno;
	}
	public void setNodeID(int nodeID){
		this.nodeID=nodeID;
	}
	public void setVersionCode(int versionCode){
		this.versionCode=versionCode;
	}
	public void setSpaceInfo(UserSpaceInfo spaceInfo){
		this.spaceInfo=spaceInfo;
	}
	public void setGcid(String gcid){
		this.gcid = gcid;
		
	}
	public String getGcid(){
		return gcid;
	}
	public UserSpaceInfo getSpaceInfo(){
		return spaceInfo;
	}
	public int getErrno(){
		return errno;
	}
	public int getNodeID(){
		return nodeID;
	}
	public int getVersionCode(){
		return versionCode;
	}
}
