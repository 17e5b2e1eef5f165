/*
 * Describes one remote file or directory entry: its path, sizes, ids and display strings, plus
 * flags kept only in memory. It passes between components as a Parcelable and converts to and from
 * NornevikContent.File, copying their shared fields both ways. Errors are reported through the
 * NornevikType errno pair.
 */
package com.nornevik.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.nornevik.lib.provider.NornevikContent;

/**
 * <p>
 * 文件名称:FileInfo.java
 * </p>
 */
public class FileInfo implements Parcelable, NornevikType {
	/**
	 * Values for fileType; a new instance has fileType 0, which equals FILE.
	 */
	public static final int FILE = 0;

	public static final int DIR = FILE + 1;

	/**
	 * Starts as an empty string, so getFullPath returns "" rather than null when neither path nor
	 * name has been set.
	 */
	private String fileName = "";

	private String filePath;

	private String formatFileSize;

	private String formatDate;

	private String gcid;

	private int fileType;

	private String nodeID;

	private String parentNodeID;

	private int lanShareId;

	private int shareId;

	private int hostId;

	private long fileLength;

	private long lastModifyDate;

	/**
	 * Only the two conversion methods copy this value; it has no setter or getter and is not
	 * written to a Parcel.
	 */
	private long mId;

	/**
	 * The three flags and errNo live only in memory: writeToParcel skips them, so after a Parcel
	 * round trip they come back as false and 0.
	 */
	private boolean isBack = false;

	private boolean icon = false;

	private boolean isDown = false;

	private int errNo;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}
	
	public void setParentNodeID(String parentNodeID){
		this.parentNodeID = parentNodeID;
	}
	
	public void setGcid(String gcid){
		this.gcid = gcid;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setLastModifyDate(long lastModifyDate) {
		this.lastModifyDate = lastModifyDate;
	}

	public void setIsBack(boolean isBack) {
		this.isBack = isBack;
	}

	public void setIsIcon(boolean icon) {
		this.icon = icon;
	}

	public void setIsDown(boolean isDown) {
		this.isDown = isDown;
	}

	public void setFormatFileSize(String formatFileSize) {
		this.formatFileSize =  formatFileSize;
	}

	public void setFormatDate(String formatDate) {
		this.formatDate = formatDate;
	}

	public void setShareId(int shareId) {
		this.shareId = shareId;
	}

	public void setLanShareId(int lanShareId) {
		this.lanShareId = lanShareId;
	}
	
	public void setHostId(int hostId){
		this.hostId = hostId;
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Joins path and name with one slash, leaving it out when the path is the root. For example,
	 * "/" and "a.txt" give "/a.txt", "/docs" gives "/docs/a.txt", and a null path gives just
	 * "a.txt".
	 */
	public String getFullPath(){
		return filePath == null ? fileName : filePath + (filePath.equals("/") ? "" : "/") + fileName;
	}
	
	public int getFileType() {
		return fileType;
	}

	public String getNodeID() {
		return nodeID;
	}
	
	public String getParentNodeID(){
		return parentNodeID;
	}
	
	public String getGcid(){
		return gcid;
	}
	
	public long getFileLength() {
		return fileLength;
	}

	public long getLastModifyDate() {
		return lastModifyDate;
	}

	public boolean getIsBack() {
		return isBack;
	}

	public boolean getIcon() {
		return icon;
	}
	
	public boolean getIsDown() {
		return isDown;
	}

	public String getFormatFileSize() {
		return formatFileSize;
	}
	
	public String getFormatDate() {
		return formatDate;
	}
	
	public int getShareId() {
		return shareId;
	}

	public int getLanShareId() {
		return lanShareId;
	}

	public int getHostId(){
		return hostId;
	}
	
	public FileInfo() {
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field in
	 * one method without the other shifts every later value.
	 */
	private FileInfo(Parcel source) {
		fileName = source.readString();
		filePath = source.readString();
		formatFileSize = source.readString();
		formatDate = source.readString();
		gcid = source.readString();
		fileType = source.readInt();
		nodeID = source.readString();
		parentNodeID = source.readString();
		lanShareId = source.readInt();
		shareId = source.readInt();
		hostId = source.readInt();
		lastModifyDate = source.readLong();
		fileLength = source.readLong();
	}
	
	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeString(formatFileSize);
		dest.writeString(formatDate);
		dest.writeString(gcid);
		dest.writeInt(fileType);
		dest.writeString(nodeID);
		dest.writeString(parentNodeID);
		dest.writeInt(lanShareId);
		dest.writeInt(shareId);
		dest.writeInt(hostId);
		dest.writeLong(lastModifyDate);
		dest.writeLong(fileLength);
	}

	/**
	 * Parcelable requires this static CREATOR; createFromParcel hands off to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
		public FileInfo createFromParcel(Parcel in) {
			return new FileInfo(in);
		}

		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};

	@Override
	public void setErrno(int error) {
		errNo = error;
	}

	@Override
	public int getErrno() {
		return errNo;
	}

	/**
	 * 转换FileInfo至file
	 * 
	 * @return
	 */
	public NornevikContent.File ConversionsToFile() {
		// Builds a new File from twelve fields, mId included; the formatted size and date, the
		// flags and errNo are not carried over.
		NornevikContent.File sFile = new NornevikContent.File();
		sFile.fileLength = fileLength;
		sFile.fileName = fileName;
		sFile.filePath = filePath;
		sFile.fileType = fileType;
		sFile.gcid = gcid;
		sFile.hostId = hostId;
		sFile.lanShareId = lanShareId;
		sFile.lastModifyDate = lastModifyDate;
		sFile.nodeID = nodeID;
		sFile.parentNodeID = parentNodeID;
		sFile.shareId = shareId;
		sFile.mId = mId;
		return sFile;
	};
	
	/**
	 * Overwrites the same twelve fields of this instance from file and returns this, so it can be
	 * chained after new FileInfo(). formatFileSize, formatDate and the flags keep their earlier
	 * values, and a null file throws NullPointerException on the first read.
	 */
	public FileInfo ConversionsToFileInfo(NornevikContent.File file){
		fileLength = file.fileLength;
		fileName = file.fileName;
		filePath = file.filePath;
		fileType = file.fileType;
		gcid = file.gcid;
		hostId = file.hostId;
		lanShareId = file.lanShareId;
		lastModifyDate = file.lastModifyDate;
		nodeID = file.nodeID;
		parentNodeID = file.parentNodeID;
		shareId = file.shareId;
		mId = file.mId;
		return this;
	}
}
