/*
 * Runs background jobs chosen by the action of the Intent that starts it: scheduling and
 * cancelling three repeating alarms, and doing the work each alarm fires. The static helpers send
 * start and stop actions through startService, and onStartCommand dispatches each action to a
 * method that works on a new thread. Each scheduling method registers a repeating RTC_WAKEUP alarm
 * whose PendingIntent restarts this service with a matching *_GOING action. The matching cancel
 * method rebuilds an equal PendingIntent, with request code 0 and the same action, so AlarmManager
 * can find and remove it. The *_GOING actions perform the actual auto-login, push message load or
 * hint notification.
 */
package com.nornevik.wp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.pushmessage.PushMessage;
import com.nornevik.lib.util.Common;
import com.nornevik.wp.NornevikNotificationManager;

public class NornevikService extends com.nornevik.lib.service.NornevikService{
	private static final String TAG = "NornevikService";
	/**
	 * The static helpers send the start and stop actions; the *_GOING actions are only targets of
	 * the alarms built by the package-private Intent factories.
	 */
	private static final String ACTION_PUSHMESSAGE_LOAD = "com.nornevik.pushmessage.load";
	private static final String ACTION_PUSHMESSAGE_LOAD_GOING = "com.nornevik.pushmessage.loadgoing";
	private static final String ACTION_PUSHMESSAGE_UNLOAD = "com.nornevik.pushmessage.unload";
	private static final String ACTION_PUSHMESSAGE_HINT = "com.nornevik.pushmessage.hint";
	private static final String ACTION_PUSHMESSAGE_HINT_GOING = "com.nornevik.pushmessage.hintgoing";
	private static final String ACTION_PUSHMESSAGE_UNHINT = "com.nornevik.pushmessage.unhint";
	private static final String ACTION_AUTOLOGIN = "com.nornevik.autologin";
	private static final String ACTION_UNAUTOLOGIN = "com.nornevik.unautologin";
	private static final String ACTION_AUTOLOGIN_GOING = "com.nornevik.autologingoing";
	
	/**
	 * Static helpers like this one can run from any Context and only hand an action to
	 * onStartCommand; the alarm work happens in the instance methods of the same name.
	 */
	public static void autoLogin(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_AUTOLOGIN);
		context.startService(sIntent);
	}
	public static void unautoLogin(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_UNAUTOLOGIN);
		context.startService(sIntent);
	}
	/**
	 * Schedule and cancel must use this same action, since AlarmManager matches PendingIntents by
	 * their Intent's action and not by extras.
	 */
	Intent autoLoginGoing(){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_AUTOLOGIN_GOING);
		return sIntent;
	}
	public static void loadPushMessage(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_LOAD);
		context.startService(sIntent);
	}
	public static void unLoadPushMessage(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_UNLOAD);
		context.startService(sIntent);
	}
	public static void pushMessatgeHint(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_HINT);
		context.startService(sIntent);
	}
	public static void unPushMessatgeHint(Context context){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_UNHINT);
		context.startService(sIntent);
	}
	Intent loadPushMessageGoing(){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_LOAD_GOING);
		return sIntent;
	}
	Intent pushMessatgeHintGoing(){
		Intent sIntent = new Intent();
		sIntent.setAction(ACTION_PUSHMESSAGE_HINT_GOING);
		return sIntent;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an action not listed here does nothing beyond the base class, whose
		// return value also decides how the system restarts the service.
		if(intent != null){
			String sAction = intent.getAction();
			Log.info(TAG, "saction=" + sAction);
			if(sAction != null){
				if(sAction.equals(ACTION_PUSHMESSAGE_LOAD)){
					loadPushMessage();
				}else if(sAction.equals(ACTION_PUSHMESSAGE_UNLOAD)){
					unLoadPushMessage();
				}else if(sAction.equals(ACTION_PUSHMESSAGE_LOAD_GOING)){
					goingLoadPushMessage();
				}else if(sAction.equals(ACTION_PUSHMESSAGE_HINT)){
					pushMessageHint();
				}else if(sAction.equals(ACTION_PUSHMESSAGE_UNHINT)){
					unPushMessageHint();
				}else if(sAction.equals(ACTION_PUSHMESSAGE_HINT_GOING)){
					goingPushMessageHint();
				}else if(sAction.equals(ACTION_AUTOLOGIN)){
					autoLogin();
				}else if(sAction.equals(ACTION_UNAUTOLOGIN)){
					unautoLogin();
				}else if(sAction.equals(ACTION_AUTOLOGIN_GOING)){
					goingAutoLogin();
				}
					
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	void unautoLogin(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// FLAG_UPDATE_CURRENT returns the PendingIntent already scheduled by autoLogin(),
				// or an equal new one, so cancel removes that alarm.
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				PendingIntent sunAutoLogin = PendingIntent.getService(mContext, 0, autoLoginGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(sunAutoLogin);
			}
		}).start();
	}
	
	void autoLogin(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// After the first run the alarm repeats every 10 * 60 * 1000 = 600,000 ms, and
				// RTC_WAKEUP wakes the device for it; scheduling again replaces the earlier alarm
				// for the same PendingIntent.
				PendingIntent sautoLogin = PendingIntent.getService(mContext, 0, autoLoginGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				//首次延时1分钟发生
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1 * 60 * 1000, 10 * 60 * 1000, sautoLogin);
			}
		}).start();
	}
	
	void goingAutoLogin(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Auto-login and statisticsOpen run only when Common.checkNetWorkState() returns
				// true; otherwise this tick is skipped and the next alarm tries again.
				if(Common.checkNetWorkState()){
					Common.autoLogin();
					NornevikController.getInstance().statisticsOpen();
				}
			}
		}).start();
	}
	
	void loadPushMessage(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				PendingIntent sloadPushMessage = PendingIntent.getService(mContext, 0, loadPushMessageGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				// First load 30,000 ms after scheduling, then every 2 * 60 * 60 * 1000 = 7,200,000
				// ms, that is every two hours.
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30*1000, 2 * 60 * 60 * 1000, sloadPushMessage);
			}
		}).start();
	}
	
	void unLoadPushMessage(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// Rebuilds the same PendingIntent as loadPushMessage() so that cancel matches the
				// scheduled alarm.
				PendingIntent sunLoadPushMessage = PendingIntent.getService(mContext, 0, loadPushMessageGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(sunLoadPushMessage);
			}
		}).start();
	}
	
	void goingLoadPushMessage(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A new PushMessage is created for each alarm tick, and loadMessage runs on this
				// worker thread.
				PushMessage sPushMessage = new PushMessage();
				sPushMessage.loadMessage();
			}
		}).start();
	}
	
	void pushMessageHint(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				PendingIntent sPushMessageHint = PendingIntent.getService(mContext, 0, pushMessatgeHintGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				// First hint check 120,000 ms after scheduling, then every two hours; when both
				// alarms are scheduled together this fires 90 seconds after the first push load.
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 60 * 1000, 2 * 60 * 60 * 1000, sPushMessageHint);
			}
		}).start();
	}
	
	void unPushMessageHint(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				// Must equal the PendingIntent built in pushMessageHint() for cancel to find the
				// alarm.
				PendingIntent sunPushMessageHint = PendingIntent.getService(mContext, 0, pushMessatgeHintGoing(), PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(sunPushMessageHint);
			}
		}).start();
	}
	void goingPushMessageHint(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A null result means there is no message to hint, so nothing is posted or written
				// back.
				NornevikContent.Message sMessage = NornevikContent.Message.loadHintMessage(mContext);
				if(sMessage != null){
					NornevikNotificationManager.gerInstance().notifyMessage(sMessage);
					// The flag is set to FLAG_SHOW and written back only after the notification has been
					// posted.
					sMessage.flag = NornevikContent.Message.FLAG_SHOW;
					sMessage.update(mContext, sMessage.toContentValues());
				}
			}
		}).start();
	}
	@Override
	public void onDestroy() {
		// Only logs; alarms scheduled earlier stay registered with AlarmManager after the service
		// is destroyed.
		Log.info("NornevikService", "kanboxservice ondestroy");
		super.onDestroy();
	}
}
