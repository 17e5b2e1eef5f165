/*
 * Carries one download lookup result: an errno, a url, a message and a gcid, each stored and read
 * back unchanged. errno starts at 0 and the strings at null.
 */
package com.nornevik.lib.entity;

public class DownloadFileInfo {
    private int errno;
    private String url;
    private String msg;
    private String gcid;

    public void setErrno(int errno){
        this.errno = errno;
    }
    public void setUrl(String url){
        this.url = url;
    }
    public void setMsg(String msg)
    {  
        this.msg=msg;
    }
    public int getErrno()
    {
        return errno;
    }
    public String getUrl()
    {
        return url;
    }
    public String getMsg(){
        return msg;
    }

	public void setGcid(String gcid) {
		this.gcid=gcid;
	}
	
	public String getGcid(){
		return gcid;
	}
}
