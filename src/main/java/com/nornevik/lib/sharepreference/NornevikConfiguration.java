/*
 * Holds one shared-preferences store, named by KEY_FUNAMBOL_PREFERENCES, and implements the string
 * load, save, remove and commit hooks of AbstractSharePreference on it. Construction binds the
 * NornevikPreference and UserInfoPreference singletons, which read and write through these hooks.
 * savePref copies the store's XML file to a backup file for each user. coverPref copies such a
 * backup over the store, rebuilds the shared instance and reloads the user data.
 */
package com.nornevik.lib.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;

public class NornevikConfiguration extends AbstractSharePreference {
	
	private Context mcontext;

	private static final String TAG_LOG = "NornevikConfiguration";
	private static NornevikConfiguration minstance = null;
	public static final String KEY_FUNAMBOL_PREFERENCES = "nornevikPref";
	private SharedPreferences msettings;
	/**
	 * One editor per instance is shared by saveKey, removeKey and commit, so the next commit
	 * writes changes staged by any caller.
	 */
	private SharedPreferences.Editor meditor;
	private DeviceInfo mdevInfo;
	private UserInfoPreference mUserInfoPreference;
	private NornevikPreference mNornevikPreference;

	private NornevikConfiguration(Context context) {
		mcontext = context;
		msettings = mcontext.getSharedPreferences(KEY_FUNAMBOL_PREFERENCES, Context.MODE_PRIVATE);
		meditor = msettings.edit();
		// Both getInstance calls return an existing singleton if there is one, so only the first
		// configuration built binds them.
		mNornevikPreference = NornevikPreference.getInstance(this);
		mUserInfoPreference = UserInfoPreference.getInstance(this);
		mdevInfo = new DeviceInfo(mcontext);
	}
	
	public static NornevikConfiguration getInstance(Context context) {
		if (minstance == null) {
			minstance = new NornevikConfiguration(context);
		}
		return minstance;
	}
	
	/**
	 * Clears only this class's singleton; a later getInstance builds a new configuration that
	 * receives the existing NornevikPreference and UserInfoPreference.
	 */
	public static void dispose() {
		minstance = null;
	}
	
	public DeviceInfo getDeviceInfo() {
		return mdevInfo;
	}
	
	public NornevikPreference getNornevikPreference() {
		return mNornevikPreference;
	}
	
	public UserInfoPreference getUserInfoPreference() {
		return mUserInfoPreference;
	}

	@Override
	protected String loadKey(String key) {

		return msettings.getString(key, null);
	}

	@Override
	public boolean commit() {
		return meditor.commit();
	}

	@Override
	protected void saveKey(String key, String value) {

		meditor.putString(key, value);
	}

	@Override
	protected void removeKey(String key) {
		meditor.remove(key);

	}
	
	public void savePref(){
		try{
			// The backup goes in Const.PATH_DIR_BACKUP as the user name plus "_pref", and a null
			// name gives "null_pref"; any exception is logged and swallowed.
			String pref_path =mcontext.getApplicationInfo().dataDir+"/shared_prefs/"+KEY_FUNAMBOL_PREFERENCES+".xml";
			File file = new File(pref_path);
			File backfile=new File(Const.PATH_DIR_BACKUP,mUserInfoPreference.getUserInfo().getUsername()+"_pref");
			Common.copy(file, backfile);
		}catch(Exception e){
			Log.error("kanboxconfiguration", "savePref", e);
		}
		
	}
	
	public boolean coverPref(String userName){
		boolean isSuc = false;
		try{
			File file = new File(Const.PATH_DIR_BACKUP,userName+"_pref");
			if(file.exists()){
				String coverLocalPath =mcontext.getApplicationInfo().dataDir+"/shared_prefs/"+KEY_FUNAMBOL_PREFERENCES+".xml";
				File coverLocal = new File(coverLocalPath);
				Common.copy(file, coverLocal);
				// Dropping the cached objects makes load fetch them again; the new instance's
				// constructor gets the old UserInfoPreference back, so it is pointed at the new
				// store explicitly.
				mUserInfoPreference.clearPreference();
				minstance = new NornevikConfiguration(mcontext);
				mUserInfoPreference.setSharePreference(minstance);
				mUserInfoPreference.load();
				// The PIN flag is switched off in memory only; nothing here saves it.
				mUserInfoPreference.getUserSettingInfo().setPin_open(false);
				AppInitializer.getInstance().initObject(mcontext);
				isSuc = true;
			}
		}catch(Exception e){
			Log.error("kanboxconfiguration", "coverPref", e);
		}
		// False when userName has no backup or any step throws.
		return isSuc;
	}

}
