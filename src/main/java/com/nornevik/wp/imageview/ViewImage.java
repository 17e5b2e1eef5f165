/*
 * Shows a full-screen, swipeable viewer for the image entries among the files passed in the
 * launching intent, fetching a thumbnail for each from the server and caching it on external
 * storage. loadData builds the adapter and a queue of node ids, then showImage puts the current
 * bitmap into the ViewSwitcher. A missing bitmap starts LoadImgeTask, which works through the
 * queue in the background and calls refreshImageList on the main thread after each file it saves.
 * Swipes arrive through moveNextOrPrevious, which moves mcurr and shifts a three-slot bitmap
 * window. A slide-up menu offers sharing the cached thumbnail or queuing a full download, and a
 * confirmation dialog hands mobile-network tasks to NornevikService.
 */
package com.nornevik.wp.imageview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.ImageBrowerInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.lib.util.FileType;
import com.nornevik.wp.R;
import com.nornevik.wp.TaskController;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.share.WeiboShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewImage extends BaseActivity implements View.OnClickListener,
		MovePic, ImageViewClickListener,DialogInterface.OnClickListener {

	private ViewSwitcher mviewSwitcher;
	/**
	 * Queue of node ids still to fetch, front first; loadData replaces it with a synchronized list
	 * because downImage on the main thread and LoadImgeTask on a worker both change it.
	 */
	private List<String> downIdList=new ArrayList<String>();
	private ImageViewTouchBase mImage;
	private ImageBrowerAdapter adapter;
	private ProgressBar progressLoad;
	private TextView textUnLoaded;
	/**
	 * Adapter index of the image on screen; moveNextOrPrevious wraps it to stay within 0..count-1.
	 */
	private int mcurr = 0;
	/**
	 * A null slot means no bitmap has been decoded for that position yet, which showImage treats
	 * as not loaded.
	 */
	private Bitmap[] image=new Bitmap[3];//此数组变量为image[0]:当前图片前一张，image[1]:当前图片，image[2]:当前图片后一张
	private UserInfo userInfo;
	private LoadImgeTask mLoadImgeTask;
	private int mWidth;
	private int mHeight;
	private Bundle bundle;
	/**
	 * Message codes for mHandler, whose handler is created on the main thread, so menu and toast
	 * work runs there.
	 */
	private static final int HANDLER_SHOW_TOAST        = 0x1;
	private static final int HANDLER_START_DISMISS     = 0x2;
	private static final int HANDLER_SHOW_MENU         = 0x4;
	private static final int DIALOG_GPRS_PROMPT        = 1;
	/**
	 * Task type and pending tasks from the last mobile-network prompt, read later when the
	 * dialog's buttons are pressed.
	 */
	private int mState;
	private AlertDialog dialog_gprs_prompt;
	private ArrayList<NornevikContent.Task> mTasks;
	private String localPath=Const.PATH_DIR_ROOT;
	private View layout_menu,layout_share,layout_download;
	/**
	 * Used as a file-name prefix, not a directory: for gcid "ab12" the cached thumbnail is
	 * ".../.thumbnail/KT2ab12.jpg".
	 */
	private String thumbnailPath;
	private Animation mMenuInAnimation, mMenuOutAnimation;

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SHOW_TOAST:
				showToast(msg.getData().getInt("stringId"));
				break;
			case HANDLER_START_DISMISS:
				// Only starts the slide-out; the listener set in onCreate makes the menu GONE when
				// the animation ends.
				layout_menu.startAnimation(mMenuOutAnimation);
				break;
			case HANDLER_SHOW_MENU:
				// Share and download both act on the item at mcurr, so they are disabled when no
				// image entries exist.
				if(adapter.getCount()==0){
					layout_share.setEnabled(false);
					layout_download.setEnabled(false);
				}else{
					layout_share.setEnabled(true);
					layout_download.setEnabled(true);
				}
				layout_menu.setVisibility(View.VISIBLE);
				layout_menu.startAnimation(mMenuInAnimation);
			default:
				break;
			}
		}
	};
	
	/**
	 * Passed to TaskController by downloadImage, which posts here when tasks need confirmation on
	 * a mobile network.
	 */
	Handler taskHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
			// 移动网络下需要用户确认的任务
			case TaskController.HANDLER_GPRS_PROMPT:
				{
					// Type and list are stored before showDialog because the button handler reads
					// these fields, not the message.
					mState=msg.getData().getInt("type");
					mTasks=msg.getData().getParcelableArrayList("data");
					showDialog(DIALOG_GPRS_PROMPT);
				}
				break;
			}
		}
	};
	
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.viewimage);
		// The screen width is the target size for every compressImage call.
		mWidth = getWindowManager().getDefaultDisplay().getWidth();
		mHeight = getWindowManager().getDefaultDisplay().getHeight();
		mMenuInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
		mMenuOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

		mMenuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (layout_menu != null) {
					layout_menu.setVisibility(View.GONE);
				}
			}
		});
		
		mviewSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcher);
		mviewSwitcher.setFactory(new SlideViewFactory(getApplicationContext()));
		mviewSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
		mviewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));

		progressLoad = (ProgressBar)findViewById(R.id.image_view_loading);
		textUnLoaded = (TextView)findViewById(R.id.image_network_error);
		layout_menu=findViewById(R.id.image_brower_menu);
		layout_share=findViewById(R.id.layout_image_share);
		layout_download=findViewById(R.id.layout_image_download);

		layout_share.setOnClickListener(this);
		layout_download.setOnClickListener(this);
 
		adapter = new ImageBrowerAdapter();
		userInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
		// Both paths depend on the user name, so userInfo must be loaded first.
		localPath+="/"+userInfo.getUsername();
		thumbnailPath= localPath + "/" + ".thumbnail" + "/" + "KT2";
		// Kept because loadData and downloadImage both read the original FileInfo list under
		// "data".
		bundle=this.getIntent().getExtras();
		loadData();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the loader so it does not keep fetching and posting progress after the activity is
		// gone.
		if(mLoadImgeTask != null&& mLoadImgeTask.getStatus() == AsyncTask.Status.RUNNING){
			mLoadImgeTask.cancel(true);
			mLoadImgeTask = null;
		}		
	}

	// 加载数据
	private void loadData() {
		// Only entries whose type by file name is "image" become adapter items, so adapter
		// positions can differ from intent positions; "nid" is mapped afterwards.
		ImageBrowerInfo imageBrowerInfo=null;
		ArrayList<FileInfo> infos=bundle.getParcelableArrayList("data");
		for(FileInfo fileInfo:infos){
			if(FileType.getFileType(fileInfo.getFileName()).equals("image")){
				imageBrowerInfo=new ImageBrowerInfo();
				imageBrowerInfo.setNodeID(fileInfo.getNodeID());
				imageBrowerInfo.setGcid(fileInfo.getGcid());
				imageBrowerInfo.setFileName(fileInfo.getFileName());
				imageBrowerInfo.setFilePath(fileInfo.getFilePath());
				imageBrowerInfo.setHostId(fileInfo.getHostId());
				imageBrowerInfo.setShareId(fileInfo.getShareId());
				imageBrowerInfo.setFileLength(fileInfo.getFileLength());
				imageBrowerInfo.setLastModifyDate(fileInfo.getLastModifyDate());
				adapter.refreshItem(imageBrowerInfo);
			}
		}
		// Queue starts as every image id in adapter order, so after the current one the task
		// prefetches the rest.
		downIdList=Collections.synchronizedList(adapter.getAllItemIds());
		mcurr=adapter.getPosition(bundle.getString("nid"));
		// With delta 0 refreshImageList is skipped, so neighbours are first filled when the loader
		// publishes progress.
		showImage(0);
	}

	/**
	 * Shows window slot delta+1: -1 the previous bitmap, 0 the current, 1 the next. The bitmap is
	 * set on the switcher's hidden view before showNext so the fade goes to the new image, and a
	 * real move then shifts the window around the new mcurr.
	 */
	protected void showImage(int delta) {
		mImage = (ImageViewTouchBase)mviewSwitcher.getNextView();
		Bitmap sBitmap=image[delta+1];
		mImage.setMovePic(this);
		mImage.setViewClickListener(this);
		mImage.setImageBitmapResetBase(sBitmap, true);
		if(sBitmap ==null){
			// With a network a fetch starts behind a spinner; offline the error text shows and no
			// fetch is started.
			if(Common.checkNetWorkState()){
				progressLoad.setVisibility(View.VISIBLE);
				textUnLoaded.setVisibility(View.GONE);
				downImage();
			}else{
				textUnLoaded.setVisibility(View.VISIBLE);
				progressLoad.setVisibility(View.GONE);
			}
		}else{
			progressLoad.setVisibility(View.GONE);
		}
		mviewSwitcher.showNext();
		// Example: mcurr moved from 3 to 4 and delta 1 shows old image[2]; refreshImageList(1)
		// makes it image[1], old image[1] becomes image[0], and item 5 is decoded into image[2].
		if(delta!=0){
			refreshImageList(delta);
		}
	}// showImage

	/**
	 * Restarts the loader with the current item first: a running task is cancelled, the current id
	 * is removed and reinserted at the front so it appears once, and a new task drains the queue
	 * from there.
	 */
	public void downImage(){
		if(!Common.checkNetWorkState()){
			showToast(R.string.imgbrower_network_error);
			return;
		}
		if (mLoadImgeTask != null&& mLoadImgeTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadImgeTask.cancel(true);
			mLoadImgeTask = null;
		}
		synchronized (downIdList) {
			if(downIdList.contains(adapter.getItem(mcurr).getNodeID()))
				downIdList.remove(adapter.getItem(mcurr).getNodeID());
			downIdList.add(0,adapter.getItem(mcurr).getNodeID());
		}
		mLoadImgeTask=new LoadImgeTask();
		mLoadImgeTask.execute(new String[0]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.viewswitcher:
                mHandler.sendEmptyMessage(HANDLER_SHOW_MENU);
                break;
            case R.id.layout_image_share:
                // mIsConnection comes from BaseActivity; both actions need the server.
                if (mIsConnection) {
                    shareImage();
                } else {
                    showToast(R.string.net_error);
                }
                break;
            case R.id.layout_image_download:
                if (mIsConnection) {
                    downloadImage();
                } else {
                    showToast(R.string.net_error);
                }
                break;
            default:
                break;
		}
	}

	/** 图片滑动 */
	public void moveNextOrPrevious(int delta) {
		// Reached through the MovePic callback set on each image view. Example: with 5 items,
		// stepping back from 0 gives -1, so mcurr becomes 4; the window is cleared because its
		// slots held the other end, and delta 0 makes showImage load the slot afresh.
		mcurr += delta;
		if(mcurr == -1){
			mcurr = adapter.getCount()-1;
			image[1]=image[2]=image[0]=null;
			delta=0;
		}else if(mcurr == adapter.getCount()){
			mcurr = 0;
			image[1]=image[2]=image[0]=null;
			delta=0;
		}
		showImage(delta);
	}

	/**
	 * Reuses slots after mcurr has changed so that mostly only the newly exposed neighbour is
	 * decoded; an empty reused slot is decoded from the cached file if the item is marked
	 * downloaded.
	 */
	private void refreshImageList(int delta){
		//当改变滑动方向时，进行特殊处理，让前一张显示在后，后面一张显示在前
		Boolean showimage=false;
		switch(delta){
		case 1:
			if(image[1]!=null){
				image[0]=image[1];
			}else if(mcurr-1>=0&&mcurr-1<adapter.getCount()){
				ImageBrowerInfo info=adapter.getItem(mcurr-1);
				image[0]=info.getIsDown()==ImageBrowerInfo.IS_DOWN?Common.compressImage(info.getImagePath(),mWidth,false):null;
			}else{
				image[0]=null;
			}
			if(image[2]!=null)
				image[1]=image[2];
			else if(mcurr>=0&&mcurr<adapter.getCount()){
				ImageBrowerInfo info=adapter.getItem(mcurr);
				image[1]=info.getIsDown()==ImageBrowerInfo.IS_DOWN?Common.compressImage(info.getImagePath(),mWidth,false):null;
			}else
				image[1]=null;
			// The far slot is null past the last item; this window does not wrap.
			image[2]=mcurr+1>=adapter.getCount()?null:Common.compressImage(adapter.getItem(mcurr+1).getImagePath(),mWidth,false);
			break;
		case -1:
			if(image[1]!=null)
				image[2]=image[1];
			else if(mcurr+1>=0&&mcurr+1<adapter.getCount()){
				ImageBrowerInfo info=adapter.getItem(mcurr+1);
				image[2]=info.getIsDown()==ImageBrowerInfo.IS_DOWN?Common.compressImage(info.getImagePath(),mWidth,false):null;
			}else{
				image[2]=null;
			}
			if(image[0]!=null)
				image[1]=image[0];
			else if(mcurr>=0&&mcurr<adapter.getCount()){
				ImageBrowerInfo info=adapter.getItem(mcurr);
				image[1]=info.getIsDown()==ImageBrowerInfo.IS_DOWN?Common.compressImage(info.getImagePath(),mWidth,false):null;
			}else
				image[1]=null;
			// Mirror of case 1: the far left slot is null before the first item.
			image[0]=mcurr-1<0?null:Common.compressImage(adapter.getItem(mcurr-1).getImagePath(),mWidth,false);
			break;
		default:
			//当数组中图片没值，并且当前路径存在对应图片时，添加进数组，否则不处理
			if(image[0]==null)
				image[0]=mcurr-1>=0&&mcurr-1<adapter.getCount()?Common.compressImage(adapter.getItem(mcurr-1).getImagePath(),mWidth,false):null;
			if(image[1]==null){
				image[1]=mcurr>=0&&mcurr<adapter.getCount()?Common.compressImage(adapter.getItem(mcurr).getImagePath(),mWidth,false):null;
				// The view is redrawn only when the current slot goes from empty to loaded;
				// showImage(0) does not call back here, since its delta is 0.
				showimage=image[1]!=null;
			}
			if(image[2]==null)
				image[2]=mcurr+1>=0&&mcurr+1<adapter.getCount()?Common.compressImage(adapter.getItem(mcurr+1).getImagePath(),mWidth,false):null;
			break;
		}
	
		if(showimage)
			showImage(0);
	}

	private void shareImage(){
		// The shared file is the cached thumbnail at the same path LoadImgeTask writes, so sharing
		// waits until the item is marked downloaded.
		if(adapter.getItem(mcurr).getIsDown()==ImageBrowerInfo.NO_DOWN){
			showToast(R.string.message_share_err);
			return;
		}
		String path=thumbnailPath +adapter.getItem(mcurr).getGcid()+".jpg";
		Intent intent=new Intent(ViewImage.this,WeiboShare.class);
		intent.putExtra("path", path);
		startActivity(intent);
	}

	private void downloadImage() {
		if(Common.checkNetWorkState()){
			// The adapter item lacks the full FileInfo, so the matching intent entry is found by
			// node id and handed to TaskController with taskHandler for the network prompt.
			ImageBrowerInfo info=adapter.getItem(mcurr);
			ArrayList<FileInfo> infos=bundle.getParcelableArrayList("data");
			for(FileInfo fileInfo:infos){
				if(fileInfo.getNodeID().equals(info.getNodeID())){
					TaskController.getInstance().downloadFile(fileInfo,localPath,null,false,taskHandler);
					break;
				}
			}
			showToast(R.string.message_add_down_list);
		}else{
			showToast(R.string.net_error);
		}
	}

	// 显示Toast
	private void showToast(final int _resId) {
		Toast.makeText(ViewImage.this, getString(_resId), Toast.LENGTH_SHORT).show();
	}// showToast

	@Override
	public void imageViewClick() {
		showMenu();
	}
	
	private void showMenu(){
		// Pending messages are removed first so a dismiss scheduled by an earlier show cannot hide
		// a menu just shown again; a newly shown menu hides itself after 3000 ms.
		mHandler.removeMessages(HANDLER_START_DISMISS);
		mHandler.removeMessages(HANDLER_SHOW_MENU);
		if(layout_menu.getVisibility() == View.VISIBLE){
			mHandler.sendEmptyMessage(HANDLER_START_DISMISS);
		}else{
			mHandler.sendEmptyMessage(HANDLER_SHOW_MENU);
			mHandler.sendEmptyMessageDelayed(HANDLER_START_DISMISS, 3000);
		}
	}

	// 加载图片线程
	class LoadImgeTask extends AsyncTask<String, Integer, String> {
		/**
		 * Per-item working state, overwritten on each pass of the loop.
		 */
		private File parentDir;
		private File localFile;
		private ImageBrowerInfo info;

		protected String doInBackground(String... args) {
			// Without storage nothing can be cached, so the queue is skipped; the toast goes
			// through mHandler because this runs off the main thread.
			if(!Common.isSDCardAvailable()){
				Message msg=new Message();
				msg.getData().putInt("stringId", R.string.sdcard_err);
				msg.what=HANDLER_SHOW_TOAST;
				mHandler.sendMessage(msg);
				return null;
			}
			while(downIdList.size()>0){
				// The task's cancelled state is checked between items and between attempts, so
				// cancellation takes effect at those points.
				if (isCancelled()) {
					return null;
				}
				// Takes the front of the queue, which downImage may have changed since the last
				// pass.
				info=adapter.getItemInfo(downIdList.get(0));
				String baseLocalPath= thumbnailPath + info.getGcid() + ".jpg";
				String url = userInfo.getOneDownLoadUrl(info.getHostId());
				url=url.substring(0, url.indexOf('/',7));
				url = url + String.format("/thumbnail?kt=kanbox2&type=%s&gcid=", 
						 Const.THUMBNAIL_TYPE_1024X768)
				         + info.getGcid() 
				         + "&path=" + URLEncoder.encode(info.getFullPath())
				         + "&userid=" + userInfo.getUid() 
    					 + "&sessionid=" + userInfo.getSid();
				parentDir = new File(Common.getParentPathFromPath(baseLocalPath));
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				parentDir = null;
				localFile = new File(baseLocalPath);
				// An existing file counts as already cached and is not fetched again.
				if (!localFile.exists()) {
					// 最多尝试下载三次
					for (int _times = 1; _times<4; ++_times) {
						if (isCancelled()) {
							return null;
						}
						HttpDownloader downloader = null;
						FileOutputStream output = null;
						try {
							// Opening the stream truncates the file, and a failed attempt deletes
							// it, so length() reads 0 and the next attempt runs.
							output = new FileOutputStream(localFile);
							downloader = NornevikClientHttpApi.getInstance().downloadFile(url, null);
							downloader.download(output);
						} catch (Exception e) {
							Log.error("ViewImage", "doInBackground", e);
							if (localFile != null && localFile.exists()) {
								localFile.delete();
							}
						} finally {
							if (output != null) {
								try {
									output.close();
								} catch (IOException x) {
								}
							}
						}

						// An empty file after a call that threw nothing is retried too.
						if (localFile.length() > 0) {
							break;
						}
					}
				}// if

				// Only a non-empty file marks the item downloaded and refreshes the window; after
				// three failures the id still leaves the queue until downImage puts it back.
				if (localFile.length() > 0) {
					adapter.refreshItem(ImageBrowerInfo.IS_DOWN,baseLocalPath,info);
					publishProgress();
				}
				// The item just processed is removed by its id. Anything downImage moved to the
				// front meanwhile is handled on the next pass.
				if(downIdList!=null&&downIdList.size()>0)
					downIdList.remove(info.getNodeID());
			}// while
			return "ok";
		}

		/**
		 * Runs on the main thread, where refreshImageList changes the views and bitmap slots.
		 */
		protected void onProgressUpdate(Integer... values) {
			refreshImageList(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back starts the service's download task, then the key goes to the default handling.
			NornevikService.startDownloadTask(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the overlay menu and still passes to the default handling.
			showMenu();
		}
		return super.onKeyUp(keyCode, event);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
	    case DIALOG_GPRS_PROMPT:
            // The reference is kept so the button handler can tell this dialog apart.
            AlertDialog prompt = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.net_prompt)
                    .setPositiveButton(R.string.dialog_btn_continue, this)
                    .setNegativeButton(R.string.dialog_btn_cancel, this).create();
            dialog = prompt;
            dialog_gprs_prompt = prompt;
            break;
	    default:
            break;
		}
		return dialog;
	}

	// 移动网络提示对话框：确认后提交等待中的任务
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; cancel queues nothing and leaves mTasks as it was. mState
		// picks download or upload submission.
		if(dialog ==dialog_gprs_prompt){
			if (which == AlertDialog.BUTTON_POSITIVE) {
				if (mState == NornevikContent.Task.TYPE_DOWNLOAD) {
					if (mTasks.size() > 0) {
						NornevikService.addDownloadTask(this, mTasks);
						mTasks.clear();
						mTasks = null;
					}
				} else if (mState == NornevikContent.Task.TYPE_UPLOAD) {
					if (mTasks.size() > 0) {
						NornevikService.addUploadTask(this, mTasks);
						mTasks.clear();
						mTasks = null;
					}
				}
			}
		}
	}
	
	/**
	 * Supplies the views the ViewSwitcher alternates between, each a full-size ImageViewTouchBase.
	 */
	class SlideViewFactory implements ViewSwitcher.ViewFactory {

		LayoutInflater mInflater;
		Context mContext;

		public SlideViewFactory(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public View makeView() {
			ImageViewTouchBase sImage = new ImageViewTouchBase(mContext);
			sImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
			return sImage;
		}
	}
}// ViewImage
