/*
 * Opens a local file or a URL in an external app, and checks the network, showing a toast on
 * failure. Both open methods set Nornevik.cancelProcAppBackToFront to true after starting the
 * activity.
 */
package com.nornevik.wp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.nornevik.lib.AppInitializer;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.R;

import java.io.File;

public class Util {
	
	public static void openFile(String strFilePath,Context context){
		// A null or empty path does nothing, with no toast.
		if(strFilePath!=null&&strFilePath.length()>0){
			try{
				File file = new File(strFilePath);
				if(file.exists()){
					Intent intent = new Intent();
					// Without this flag, startActivity fails when the context is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(strFilePath));
					// The MIME type comes from the inherited library FileType.getMIMEType, so the
					// system can pick a viewer for that type.
					intent.setDataAndType(uri, FileType.getMIMEType(strFilePath));
					context.startActivity(intent);
					Nornevik.cancelProcAppBackToFront = true; 
				}else{
					Toast.makeText(context, R.string.local_file_inexistence, 
							Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				Toast.makeText(context, R.string.open_file_err, 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public static void openUrl(Context context,String strUrl){
		if(strUrl!=null){
			// This method has no catch, so a URL that no app can handle throws out of
			// startActivity to the caller.
			Intent i = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.parse(strUrl);
			i.setData(uri);
			context.startActivity(i);
			Nornevik.cancelProcAppBackToFront = true;
		}
	}
	
	/***********************************************************************************
	 * check current net connection
	 * **********************************************************************************/
	public static boolean checkNetWorkStateWithToast(Context context){
		AppInitializer appInitializer = AppInitializer.getInstance();

		// Network status comes from the shared AppInitializer; callers should stop their request
		// when this returns false.
		if(!appInitializer.getNetworkStatus().isConnected()){
			Toast.makeText(context, context.getString(R.string.net_connect_unlink), 
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	

}
