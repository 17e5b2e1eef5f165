/*
 * Runs a QQ Weibo OAuth request-token fetch on its own thread and reports to a Handler through
 * message codes. It sends 33 first. On success it sends 36, whose bundle carries op, url, token
 * and secret. On failure it sends 2 and then 37. The finally block sends 34 on every path.
 * parseToken stores the key and secret in fields that run then reads.
 */
package com.nornevik.wp.weibo.qq;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class QGetRequestToken extends Thread
{
	private Handler mHandler;
	public QGetRequestToken(Handler handler){
		mHandler=handler;
	}
	

	public void run()
	{
		try {
			mHandler.sendEmptyMessage(33);// 第一步：Show the Progress Bar
			QWeiboSyncApi api = new QWeiboSyncApi();
			String res =api.getRequestToken("YOUR_QQ_CONSUMER_KEY", "YOUR_QQ_CONSUMER_SECRET");
			// The authorize URL is built only when parseToken has set both qqTokenKey and
			// qqTokenSecret.
			if (parseToken(res)) {
				String url = "https://open.t.qq.com/cgi-bin/authorize?oauth_token="
						+ qqTokenKey;
				Message msg = new Message();
				Bundle bundle=new Bundle();
				bundle.putInt("op", 1);
				bundle.putString("url", url);
				bundle.putString("token", qqTokenKey);
				bundle.putString("secret", qqTokenSecret);
				msg.setData(bundle);
				msg.what=36;
				mHandler.sendMessage(msg);
			}else{// parse fail
				mHandler.sendEmptyMessage(2);
				mHandler.sendEmptyMessage(37);
			}
		} catch (Exception e) {	// request failed
			mHandler.sendEmptyMessage(2);
			mHandler.sendEmptyMessage(37);
		}
		finally{
			mHandler.sendEmptyMessage(34);// close the Progress Bar
		}

	}
    private String qqTokenKey; 
	private String qqTokenSecret;
	/**
	 * Reads the first two &-separated pieces and keeps the text after the first '=' in each. For
	 * example, "oauth_token=abc&oauth_token_secret=xyz&x=1" gives key abc and secret xyz.
	 * "oauth_token=&..." fails, because split drops the trailing empty string and leaves one
	 * element.
	 */
	private boolean parseToken(String qResponseTxt)
	{
		if(qResponseTxt==null||qResponseTxt.equals(""))
			return false;
		String[] splitRet= qResponseTxt.split("&");
		if(splitRet.length<2)
			return  false;
		String strTokenKey =splitRet[0];
		String strTokenSecrect=splitRet[1];
		
		splitRet= strTokenKey.split("=");
		
		if(splitRet.length<2)
			return false;
		qqTokenKey=splitRet[1];
		
		splitRet= strTokenSecrect.split("=");
		
		if(splitRet.length<2)
			return false;
		qqTokenSecret=splitRet[1];
		
		return true;
	}

}
