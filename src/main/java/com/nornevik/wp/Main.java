/*
 * Launch screen with no UI: a saved user who is logged in goes straight to the file list, with the
 * service's auto login started; anyone else goes to the welcome screen. It then finishes itself.
 */
package com.nornevik.wp;

import android.app.Activity;
import android.os.Bundle;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.service.NornevikService;

public class Main extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	UserInfo userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
    	if(userInfo.isLogin()){
    		Nornevik.FristRun = true;
    		startActivity(FileList.actionFileList(Main.this));
    		NornevikService.autoLogin(getApplicationContext());
    		
    	}else{
    		Welcome.actionMain(Main.this);
    	}
    	
        finish();
	}
}
