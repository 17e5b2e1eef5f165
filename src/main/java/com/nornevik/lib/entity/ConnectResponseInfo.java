/*
 * Holds the result of a connection as a response string and an error flag; it starts as an error
 * with an empty response until the setters change them.
 */
package com.nornevik.lib.entity;

public class ConnectResponseInfo {
	private boolean isError =true;
	private String response="";
	
	public void setIsError(boolean isError) {
		this.isError=isError;
	}
	
	public void setResponse(String response) {
		this.response=response;
	}
	
	public boolean getIsError() {
		return isError;
	}
	
	public String getResponse() {
		return response;
	}
}
