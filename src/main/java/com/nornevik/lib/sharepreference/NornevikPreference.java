/*
 * Keeps app-wide state: a shortcut flag, an upgrade-notice flag, a list of remembered user names
 * under numbered keys, and byte counters for this app's network traffic. The constructor runs
 * load, which reads everything through the given AbstractSharePreference into fields. Setters
 * change only those fields, and save writes them all and commits. Traffic is counted by keeping a
 * baseline of received plus sent bytes and adding the growth since that baseline on each
 * refreshTrafficInfo.
 */
package com.nornevik.lib.sharepreference;

import android.net.TrafficStats;
import android.os.Build;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.util.ArrayList;
import java.util.Date;

public class NornevikPreference {

	/**
	 * Prefix of the numbered keys u1, u2, and so on, that hold the remembered names.
	 */
	private final static String NORNEVIK_PREF_USER_NAME= "u";

	private final static String NORNEVIK_PREF_ADDED_SHORT_CUT= "isAddedShortCut";

	private boolean mIsAddedShortCut=false;

	//总量流量
	private final static String NORNEVIK_PREF_TRAFFIC_TOTAL= "traffic_total";
	//月流量
	private final static String NORNEVIK_PREF_TRAFFIC_MONTH= "traffic_month";
	//上次月份
	private final static String NORNEVIK_PREF_CURRETN_MONTH= "current_month";
	//开始流量
	private final static String NORNEVIK_PREF_TRAFFIC_START= "traffic_start";
	
	private final static String NEW_VERSION= "showUpgradeInfo";
	private boolean mUpgradeInfo;

	private AbstractSharePreference mConfiguration;

	private	long	mTraffic_total;
	private long	mTraffic_month;
	private long	mstart;
	private ArrayList<String> mEmailAddres = new ArrayList<String>();

	
	/**
	 * The configuration from the first getInstance call is kept, and later arguments are ignored.
	 */
	private static NornevikPreference mInstance;
	
	
	public static NornevikPreference getInstance(AbstractSharePreference configuration){
		if(mInstance == null){
			mInstance = new NornevikPreference(configuration);
		}
		return mInstance;
	}
	
	private NornevikPreference(AbstractSharePreference configuration){
		mConfiguration = configuration;
		
		load();
	}

	public void load() {
		int version_code=Common.getSoftwareVersionCode(NorneVikApp.getInstance().getApplicationContext());
		// True only when the stored code equals the running version code. For example, stored 12
		// with running 12 gives true, but after an update to 13 it gives false until
		// setUpgradeInfo and save run.
		mUpgradeInfo=mConfiguration.loadIntKey(NEW_VERSION, -1)==version_code;
		mIsAddedShortCut = mConfiguration.loadBooleanKey(NORNEVIK_PREF_ADDED_SHORT_CUT, false);
		loadEmailAddressList();
		
	    // On SDK levels up to Const.SDK_VERSION_ECLAIR_MR1 the traffic fields stay 0.
	    if( Build.VERSION.SDK_INT > Const.SDK_VERSION_ECLAIR_MR1 ){
	    	int current_month=mConfiguration.loadIntKey(NORNEVIK_PREF_CURRETN_MONTH,-1);
			Date date= new Date(System.currentTimeMillis());
			// Date.getMonth gives 0 to 11 and the year is not compared. If the stored month
			// differs, the month counter is not loaded and keeps its field value, which is 0 on a
			// fresh instance, so a new month starts from zero.
			int month= date.getMonth();
			if(month==current_month){
				mTraffic_month=mConfiguration.loadLongKey(NORNEVIK_PREF_TRAFFIC_MONTH,0);
			}
			mstart=mConfiguration.loadLongKey(NORNEVIK_PREF_TRAFFIC_START,0);
			// Zero means no baseline was saved, so the current byte counts become the baseline.
			if(mstart==0){
				setTrafficStart();
			}
			mTraffic_total=mConfiguration.loadLongKey(NORNEVIK_PREF_TRAFFIC_TOTAL,0);
	    }
	}

	public void save() {
		// NEW_VERSION is written only while the flag is set; a false flag leaves the earlier
		// stored code in place.
		if(mUpgradeInfo){
			mConfiguration.saveIntKey(NEW_VERSION,  Common.getSoftwareVersionCode(NorneVikApp.getInstance().getApplicationContext()));
		}
		mConfiguration.saveBooleanKey(NORNEVIK_PREF_ADDED_SHORT_CUT, mIsAddedShortCut);
		mConfiguration.saveLongKey(NORNEVIK_PREF_TRAFFIC_TOTAL, mTraffic_total);
		mConfiguration.saveLongKey(NORNEVIK_PREF_TRAFFIC_MONTH, mTraffic_month);
		// Stores the current month for the next load to compare against.
		mConfiguration.saveIntKey(NORNEVIK_PREF_CURRETN_MONTH, new Date(System.currentTimeMillis()).getMonth());
		mConfiguration.saveLongKey(NORNEVIK_PREF_TRAFFIC_START, mstart);
		saveEmailAddress();
		mConfiguration.commit();
	}

	private void loadEmailAddressList() {
		// Reads from u1 upward and stops at the first missing key. For example, u1 and u2 present
		// with u3 missing gives two entries, appended to the list already held.
		int count = 1;
		while(true) {
			String key = NORNEVIK_PREF_USER_NAME + count;
			String address = mConfiguration.loadStringKey(key, null);
			if(address == null) {
				break;
			}
			mEmailAddres.add(address);
			count++;
		}
	}

	private void saveEmailAddress() {
		int count = mEmailAddres.size();
		for(int i = 0; i < count; i++) {
			// keys are numbered from 1, as read by loadEmailAddressList
			String key = NORNEVIK_PREF_USER_NAME + (i + 1);
			mConfiguration.saveStringKey(key, mEmailAddres.get(i));
		}
	}
	
	public ArrayList<String> getEmailAddressList() {
		return mEmailAddres;
	}

	public void addEmailAddress(String addres) {
		// Duplicates are ignored; a new name triggers a full save and commit.
		if(!mEmailAddres.contains(addres)) {
			mEmailAddres.add(addres);
			save();
		}
	}
	
	public boolean containsEmailAddress(String addres) {
		return mEmailAddres.contains(addres);
	}

	public void removeEmailAddress(String addres) {
		// Searches the stored keys rather than the list in memory, and does nothing if the address
		// is not stored.
		int i=1;
		boolean isContain=false;
		while(true){
			String key = NORNEVIK_PREF_USER_NAME + i;
			String address = mConfiguration.loadStringKey(key, null);
			if(address == null) {
				break;
			}
			if(addres.equals(address)){
				isContain=true;
				break;
			}
			i++;
		}
		
		if(isContain){
			// the last key goes and the addresses after this one move up a key, as load reads them
			String key=NORNEVIK_PREF_USER_NAME+ mEmailAddres.size();
			mConfiguration.removeKey(key);
			if(mEmailAddres.contains(addres)) {
				mEmailAddres.remove(addres);
			}
			// Rewrites u1 to un from the shortened list. For example, removing b from [a, b, c]
			// drops u3 and writes u1=a, u2=c.
			saveEmailAddress();
			mConfiguration.commit();
		}
	}
	
	public boolean IsAddedShortCut() {
		return mIsAddedShortCut;
	}

	public void setIsAddedShortCut(boolean isAdded) {
		// Setters only change fields; save must run for them to persist.
		mIsAddedShortCut = isAdded;
	}
	
	public void setTrafficTotal(long total){
		mTraffic_total=total;
	}
	
	public long getTrafficTotal(){
		return mTraffic_total;
	}
	
	public void setTrafficMonth(long month){
		mTraffic_month=month;
	}
	
	public long getTrafficMonth(){
		return mTraffic_month;
	}
	
	/**
	 * The baseline is this app uid's received plus sent bytes at the moment of the call.
	 */
	public void setTrafficStart(){
	    if( Build.VERSION.SDK_INT > Const.SDK_VERSION_ECLAIR_MR1 ){
		   long received=TrafficStats.getUidRxBytes(android.os.Process.myUid());
	       long sent=TrafficStats.getUidTxBytes(android.os.Process.myUid());
	       mstart=received+sent;
	    }
	}
	
	/**
	 * Returns {total, month}. With total 1000, month 200, baseline 5000 and current bytes 5600,
	 * used is 600, the result is {1600, 800} and the baseline becomes 5600, so the next call
	 * counts only later bytes. Up to the SDK threshold it returns {0, 0} and changes nothing.
	 * Results stay in memory until save.
	 */
	public long[] refreshTrafficInfo(){
		long[] traffice=new long[2];
		if( Build.VERSION.SDK_INT > Const.SDK_VERSION_ECLAIR_MR1 ){
		   traffice[0]=mTraffic_total;
		   traffice[1]=mTraffic_month;
		   long received=TrafficStats.getUidRxBytes(android.os.Process.myUid());
	       long sent=TrafficStats.getUidTxBytes(android.os.Process.myUid());
	       
	       long used=(received+sent)-mstart;
	       traffice[0]+=used;
	       traffice[1]+=used;
	       
	       mstart=received+sent;
	       mTraffic_total=traffice[0];
	       mTraffic_month=traffice[1];
		}
	       return traffice;
		
	}
	
	public void setUpgradeInfo(){
		mUpgradeInfo=true;
	}
	
	public boolean getUpgradeInfo(){
		return mUpgradeInfo;
	}
}
