/*
 * Holds one image entry for browsing: its remote path and ids, display strings, a download state
 * and, once loaded, a Bitmap and a local image path. Each field is set separately and read back
 * without checks.
 */
package com.nornevik.lib.entity;

import android.graphics.Bitmap;

public class ImageBrowerInfo {

    public static final int FILE = 0;

    public static final int DIR = FILE + 1;

    /**
     * Values for isDownloaded, which starts at NO_DOWN; setIsDown stores any int without checking
     * it against these two.
     */
    public static final int IS_DOWN = 1;

    public static final int NO_DOWN = 0;

    private String fileName;

    private String filePath;

    private String formatFileSize;

    private String formatDate;

    private String gcid;

    private String nodeID;

    private int shareId;

    private int hostId;

    private long fileLength;

    private long lastModifyDate;

    private int isDownloaded = NO_DOWN;

    /**
     * Holds only a reference to the Bitmap; this class neither copies nor recycles it.
     */
    private Bitmap bitmap;

    /**
     * Set separately from filePath and fileName, which getFullPath combines; nothing in this class
     * links the two.
     */
    private String imagePath;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public void setGcid(String gcid) {
        this.gcid = gcid;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setLastModifyDate(long lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

    public void setFormatFileSize(String formatFileSize) {
        this.formatFileSize = formatFileSize;
    }

    public void setFormatDate(String formatDate) {
        this.formatDate = formatDate;
    }

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public void setIsDown(int isdown) {
        this.isDownloaded = isdown;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Needs filePath to be set, because a null path throws NullPointerException on equals, unlike
     * FileInfo.getFullPath. With "/" and "b.jpg" it gives "/b.jpg"; with "/pics" it gives
     * "/pics/b.jpg".
     */
    public String getFullPath() {
        return filePath + (filePath.equals("/") ? "" : "/") + fileName;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getGcid() {
        return gcid;
    }

    public long getFileLength() {
        return fileLength;
    }

    public long getLastModifyDate() {
        return lastModifyDate;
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

    public int getHostId() {
        return hostId;
    }

    public int getIsDown() {
        return isDownloaded;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }
}
