/*
 * Shows status-bar notifications for transfers, invitations and push messages through one lazily
 * created shared instance. init must run before any notify method, because every one of them uses
 * the context and NotificationManager it stores. Upload and download each keep one ongoing
 * progress notification, which createNotification builds once and updateNotification refreshes.
 * The matching done method either replaces it with a dismissible summary under the same id or just
 * cancels it. exitApp cancels the transfer ids, and logout cancels the invite and message ids.
 */
package com.nornevik.wp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nornevik.lib.provider.NornevikContent;

public class NornevikNotificationManager {
	    /**
	     * One id per kind: repeated notify calls with the same id replace the notification instead
	     * of adding another.
	     */
	    public static final int NOTIFICATION_ID_UPLOAD = 0x1;
	    public static final int NOTIFICATION_ID_DOWNLOAD = 0x2;
	    public static final int NOTIFICATION_ID_INVITE = 0x3;
	    public static final int NOTIFICATION_ID_MESSAEG = 0x4;
	    
	    private Context mContext;
	    private NotificationManager mNotificationManager;
	    /**
	     * Checked first by each transfer method; while it is true, they return without touching
	     * any notification.
	     */
	    private boolean mExit;
	    /**
	     * Cached ongoing notifications; null means the next update builds a fresh one.
	     */
	    private Notification notificationDownload, notificationUpload;
	    
	    
	    private static NornevikNotificationManager mNornevikNotificationManager=null;
	    
	    /**
	     * Creates the single instance on the first call; later calls return the same object.
	     */
	    public static NornevikNotificationManager gerInstance(){
	          if(mNornevikNotificationManager == null){
	              mNornevikNotificationManager = new NornevikNotificationManager();
	          }
	          return mNornevikNotificationManager;
	    }
	    
	    private NornevikNotificationManager() {
	    	
		}	    
	    
		public void init(Context ctx) {
	        mContext = ctx;
	        // The system service is fetched only once; a later init replaces the context but keeps
	        // the first manager.
	        if (mNotificationManager == null)
	            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    }   
		
		public void updateDownloadNotification(final int total , final int progressTask , long progress , String speed) {
	        if (mExit)
	            return;
	        
	        if (notificationDownload == null) {
	        	String info_text = mContext.getString(R.string.notification_download_info);
	            notificationDownload = createNotification(info_text,mContext.getString(R.string.notification_title_download),R.drawable.notification_download, TaskManager.TAB_DOWNLOAD);
	        }
	        // The text shows progressTask/total, for example "2/5" for total 5 and progressTask 2;
	        // progress fills a bar of 0 to 100.
	        updateNotification(notificationDownload, NOTIFICATION_ID_DOWNLOAD,progress,speed,progressTask,total);
	        
	    }
	    public void downloadDown(int downComplete,boolean success ,boolean existTask) {
	        if (mExit)
	            return;
	        // When existTask is true, the progress entry is only removed and no summary is posted.
	        // The cached notificationDownload is also kept, whereas closeNotification clears it.
	        if(existTask){
	        	mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD);
	        }else{
	        	// The completed count fills the placeholder of the done string.
	        	String done_info = String.format(mContext.getString(R.string.notification_download_done), downComplete);
		        String title = null;
		        if(success){
		        	title = mContext.getString(R.string.notification_download_ok);
		        }else{
		        	title = mContext.getString(R.string.notification_download_fail);
		        }		        
		        closeNotification(NOTIFICATION_ID_DOWNLOAD, done_info , title, done_info);
	        }
	        
	    }
	    
	    public void updateUploadNotification(final int total , final int progressTask , long progress , String speed) {
	        if (mExit)
	            return;
	        
	        if (notificationUpload == null) {
	        	String info_text = mContext.getString(R.string.notification_upload_info);
	            notificationUpload = createNotification(info_text,mContext.getString(R.string.notification_title_upload),R.drawable.notification_upload, TaskManager.TAB_UPLOAD);
	        }
	        updateNotification(notificationUpload, NOTIFICATION_ID_UPLOAD,progress,speed,progressTask,total);
	        
	    }
	    /**
	     * Same flow as downloadDown, using the upload id and strings.
	     */
	    public void uploadDone(int upComplete,boolean success ,boolean existTask){
	    	 if (mExit)
		            return;
	    	 if(existTask){
		        	mNotificationManager.cancel(NOTIFICATION_ID_UPLOAD);
		        }else{
		        	String done_info = String.format(mContext.getString(R.string.notification_upload_done), upComplete);
			        String title = null;
			        if(success){
			        	title = mContext.getString(R.string.notification_upload_ok);
			        }else{
			        	title = mContext.getString(R.string.notification_upload_fail);
			        }		        
			        closeNotification(NOTIFICATION_ID_UPLOAD, done_info , title, done_info);
		        }
	    }
	    
	    private Notification createNotification(String info_text, String title,int res , int pageID) {
	        Notification n = new Notification(res, info_text , System.currentTimeMillis());
	        // The ongoing flag keeps the transfer notification from being swiped away while the
	        // transfer runs.
	        n.flags |= Notification.FLAG_ONGOING_EVENT;
	        RemoteViews rView = new RemoteViews(mContext.getPackageName(), R.layout.sync_progress);

	        rView.setImageViewResource(R.id.sync_icon, res);
	        // The bar starts at 0 of 100 with empty speed text until the first update.
	        rView.setProgressBar(R.id.sync_progress_bar, 100, 0, false);
	        rView.setTextViewText(R.id.sync_progress_text, "");
	        rView.setTextViewText(R.id.sync_title,title);

	        n.contentView = rView;
	        Intent intent = new Intent(mContext, TaskCategories.class);
	        intent.putExtra("nornevik.tab", pageID);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // pageID doubles as the request code, so the upload and download PendingIntents stay
	        // distinct. Each opens TaskCategories on its own tab through the "nornevik.tab" extra.
	        n.contentIntent = PendingIntent.getActivity(mContext, pageID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        return n;
	    }

	    
	    
	    private void updateNotification(Notification n , int notificationId ,long progress ,String speedInfo , int num ,int count) {
	        if (n == null)
	            return;
	        // A fresh RemoteViews is built on each call, so the icon and title are set again here
	        // from the id. Any id other than download gets the upload icon and title.
	        RemoteViews rView = new RemoteViews(mContext.getPackageName(), R.layout.sync_progress);

	        // progress is cast to int and used directly as the position on a bar of 100, so
	        // callers pass a percentage.
	        rView.setProgressBar(R.id.sync_progress_bar, 100, (int) progress, false);
	        rView.setTextViewText(R.id.sync_progress_text, speedInfo);
	        rView.setTextViewText(R.id.sync_text,num+"/"+count);
	        if(notificationId == NOTIFICATION_ID_DOWNLOAD){
	        	rView.setImageViewResource(R.id.sync_icon, R.drawable.notification_download);
	        	rView.setTextViewText(R.id.sync_title, mContext.getString(R.string.notification_title_download));
	        }else{
	        	rView.setImageViewResource(R.id.sync_icon, R.drawable.notification_upload);
	        	rView.setTextViewText(R.id.sync_title, mContext.getString(R.string.notification_title_upload));
	        }
	        n.contentView = rView;
	        n.flags |= Notification.FLAG_ONGOING_EVENT;

	         mNotificationManager.notify(notificationId, n);
	    }

	    
	    private Notification closeNotification(int notificationId, String info_text , String title ,String info) {
	        // The ongoing entry is cancelled and its cached object dropped, so the next transfer
	        // starts a new progress notification.
	        mNotificationManager.cancel(notificationId);
	        
	        if(notificationId == NOTIFICATION_ID_DOWNLOAD){
	        	notificationDownload = null;
	        }else{
	        	notificationUpload = null;
	        }
	        
	        // The summary reuses the same id, is auto-cancel, and opens the file list when tapped.
	        Notification n = new Notification(R.drawable.notification_done, info_text , System.currentTimeMillis());
	        n.flags |= Notification.FLAG_AUTO_CANCEL;
	        PendingIntent intent = PendingIntent.getActivity(mContext, 0, FileList.actionFileList(mContext),
	                PendingIntent.FLAG_UPDATE_CURRENT);
	        n.setLatestEventInfo(mContext, title, info_text, intent);

	        mNotificationManager.notify(notificationId, n);
	        return n;
	    }

	    public void exitApp() {
	       // The manager stays null until init has run, and then nothing is cancelled.
	       if(mNotificationManager != null){	    	
	    	   mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD);
    	       mNotificationManager.cancel(NOTIFICATION_ID_UPLOAD);           
	        }
	    }
	    
	    /**
	     * clear notificationId NOTIFICATION_ID_INVITE notificationId NOTIFICATION_ID_MESSAEG
	     */
	    public void logout(){
	    	if(mNotificationManager != null){
	    		mNotificationManager.cancel(NOTIFICATION_ID_INVITE);
	    		mNotificationManager.cancel(NOTIFICATION_ID_MESSAEG);
	    	}
	    }
	    
	
	    /**
	     * Tapping opens the file list through actionFileListByInvite, and the auto-cancel flag
	     * removes the notification on tap.
	     */
	    public void notifyInvite() {
	    		
	    		Notification n = new Notification(R.drawable.notification_message, mContext.getString(R.string.invited_title) , System.currentTimeMillis());
	    		n.flags |= Notification.FLAG_AUTO_CANCEL;
	    		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,FileList.actionFileListByInvite(mContext),PendingIntent.FLAG_UPDATE_CURRENT);
	    		n.setLatestEventInfo(mContext, mContext.getString(R.string.invited_title), mContext.getString(R.string.invited_promote_message), contentIntent);
	    		mNotificationManager.notify(NOTIFICATION_ID_INVITE, n);
	    }
	    
	    public void notifyMessage(NornevikContent.Message message) {
	    	
	    	// A null message posts nothing. Otherwise its title and content become the
	    	// notification text, replacing any earlier message under the same id.
	    	if(message != null){
	    		String sPushMessage = mContext.getString(R.string.push_message_title);
	    		Notification sNotification = new Notification(R.drawable.notification_message, sPushMessage , System.currentTimeMillis());
	    		sNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	    		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,FileList.actionFileListByPushMessage(mContext,message),PendingIntent.FLAG_UPDATE_CURRENT);
	    		sNotification.setLatestEventInfo(mContext, message.title,message.content , contentIntent);
	    		mNotificationManager.notify(NOTIFICATION_ID_MESSAEG, sNotification);
	    	}
	    }
	            

	 
}
