/*
 * Carries a chunk query result: an errno, an offset that starts at 0 and a killed flag.
 */
package com.nornevik.lib.entity;

/** 
* <p> 文件名称:QureyChunkPara.java
 * </p>
* 
*/ 
public class QureyChunkPara {
	private int errno;
	private int offset=0;
	private boolean killed;
	
	public void setErrno(int errno){
		this.errno=errno;
	}
	
	public void setOffset(int offset){
		this.offset=offset;
	}
	
	/**
	 * Turns an int into the flag: 0 sets killed to true, and any other value sets it to false.
	 */
	public void setIsKilled(int killed) {
		if(killed==0) {
			this.killed=true;
		}else {
			this.killed=false;
		}
	}
	
	public int getErrno(){
		return errno;
	}
	public int getOffset(){
		return offset;
	}
	public boolean getIsKilled(){
		return this.killed;
	}
}
