/*
 * Shows the device's image albums in a grid and opens the picker for the tapped album. onCreate
 * builds the grid and starts LoadImageGroupTask, which queries MediaStore on a background thread.
 * The task first adds one adapter entry per album with its image count, then fills each entry with
 * up to four thumbnails cached as JPEG files under Const.PATH_MEDIA_THUMBNAILS. publishProgress
 * after each step makes the adapter redraw on the UI thread. Tapping an album starts SelectImage
 * for a result, and a result carrying back=true closes this screen too.
 */
package com.nornevik.wp.selector;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nornevik.lib.entity.ImageGroupInfo;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.R;
import com.nornevik.wp.activity.BaseActivity;
import com.nornevik.wp.adapter.ImageGroupListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SelectImageGroup extends BaseActivity implements AdapterView.OnItemClickListener{

	/**图片的宽度*/
	private static int imageWidth = 66;
	
	private ImageGroupListAdapter mGridListAdapter;
	private GridView mGridView;
	/**获得图片组的后台任务*/
	private LoadImageGroupTask mLoadImageGroupTask;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_group);
		mGridListAdapter = new ImageGroupListAdapter(this, imageWidth);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setAdapter(mGridListAdapter);
		mGridView.setOnItemClickListener(this);

		// A still-running task is kept as is; any other earlier task is cancelled and released
		// before a new load starts.
		if (mLoadImageGroupTask != null) {
			if (mLoadImageGroupTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			} else {
				mLoadImageGroupTask.cancel(true);
				mLoadImageGroupTask = null;
				System.gc();
			}
		}
		mLoadImageGroupTask = new LoadImageGroupTask();
		mLoadImageGroupTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling lets the task stop at its next isCancelled() check instead of filling the
		// adapter of a destroyed screen.
		if(null != mLoadImageGroupTask){
			mLoadImageGroupTask.cancel(true);
			mLoadImageGroupTask = null;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageGroupInfo mGroupInfo = mGridListAdapter.getItem(position);
		Intent intent = new Intent(this, SelectImage.class);
		Bundle mBundle = new Bundle();
		// Passes on the album name, the serverPath extra this screen was started with, and the
		// album's image count.
		mBundle.putString("displayname", mGroupInfo.getDisplay_name());
		mBundle.putString("serverPath", getIntent().getStringExtra("serverPath"));
		mBundle.putInt("imagecount", mGroupInfo.getLength());
		intent.putExtras(mBundle);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// SelectImage can return back=true to close both screens at once; null data or back=false
		// keeps this grid open.
		if (data != null) {
			boolean back = data.getBooleanExtra("back", false);
			if (back) {
				this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Loads album names and counts first, then fills in the thumbnails. isCancelled() is checked
	 * before each album, so cancelling stops it between albums, not mid-album.
	 */
	class LoadImageGroupTask extends AsyncTask<String, String, String> {
		/**
		 * Number of albums found by the grouped query; onPostExecute treats 0 as no images and
		 * closes the screen.
		 */
		private int gourpCount = 0;

		@Override
		protected String doInBackground(String... params) {
			File mThumbnailsFile = new File(Const.PATH_MEDIA_THUMBNAILS);
			if(!mThumbnailsFile.exists())
				mThumbnailsFile.mkdirs();
			// The second column counts rows per album; the ")" and trailing "--" in the selection
			// close the WHERE clause, add GROUP BY and comment out what follows, so the cursor
			// holds one row per bucket_display_name with its image count.
			String[] groupProjection = { "bucket_display_name", " count(bucket_display_name)" };

			// 通过注入 group by 按相册分组统计
			String groupSelection = "1=1) group by bucket_display_name--(";

			Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, groupProjection, groupSelection, null, null);

			// A null cursor leaves gourpCount at 0, so onPostExecute shows the no-image toast and
			// finishes.
			if (mCursor == null) {
				return "err";
			}
			gourpCount = mCursor.getCount(); // 图片组的个数

			for (int i = 0; i < gourpCount; i ++) {
				if (!isCancelled()) {
					mCursor.moveToNext();
					String display_name = mCursor.getString(0);
					int length = mCursor.getInt(1);
					mGridListAdapter.addItem(new ImageGroupInfo(i, length,
							display_name));
				} else {
					break;
				}
			}
			mCursor.close();
			// Lets the grid show album names and counts before any thumbnail is made.
			publishProgress();
			// 填充图片Group显示图片
			for (int i = 0; i < gourpCount; i++) {
				if (!isCancelled()) {
					String filter = mGridListAdapter.getListItem(i)
							.getDisplay_name();
					String select = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
							+ " = ?";


					// Every column of the images in this one album, in provider order.
					mCursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
							select, new String[] { filter }, null);
					int count = mCursor.getCount();
					// An album with no rows ends the whole task with "err", so later albums get no
					// thumbnails.
					if (count == 0) {
						mCursor.close();
						return "err";
					}
					// At most four images per album are read; bmArray holds those four and
					// displaycount counts only the ones that yielded a bitmap.
					if (count > 4)
						count = 4;

					Bitmap[] bmArray = new Bitmap[4];
					int displaycount = 0;
					for (int j = 0; j < count; j++) { 
						mCursor.moveToNext();
						//读出全路径
						String data = mCursor.getString(mCursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						// For data "/mnt/sdcard/DCIM/a.jpg" the part after "/sdcard/" is
						// "DCIM/a.jpg", and replacing slashes gives the flat cache file name
						// "DCIM-a.jpg".
						int indexOfImages = data.indexOf("/sdcard/");
						// /sdcard/的长度为8
						String thumbnailspath = Const.PATH_MEDIA_THUMBNAILS + "/"
								+ data.substring(indexOfImages + 8).replace("/", "-");
						File thumbnailsFile = new File(thumbnailspath);
						//读取的图片内容
						Bitmap tempBitmap = null;
						// A non-empty cached file is decoded directly; if it cannot be decoded the
						// image is skipped, not regenerated.
						if (thumbnailsFile.exists() && thumbnailsFile.length() > 0L) {
							tempBitmap = BitmapFactory.decodeFile(thumbnailspath);
							if (tempBitmap == null)
								continue;
						} else {
							//缩略图不存在或为空，需要重新产生
							try {
								// The image is scaled by Common.compressImage at imageWidth passed
								// through Common.dip2px, then written as JPEG at quality 80; a
								// null result closes and deletes the freshly created empty file so
								// a later run tries again.
								OutputStream os = new FileOutputStream(thumbnailsFile);
								tempBitmap = Common.compressImage(data, Common
									.dip2px(SelectImageGroup.this, imageWidth), true);
								if (tempBitmap == null) {
									os.close();
									thumbnailsFile.delete();
									continue;
								}
								tempBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
								os.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								// A file that cannot be opened skips the image; any other
								// IOException still keeps the bitmap for the album.
								continue;
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}
						bmArray[displaycount++] = tempBitmap;
					}
					mCursor.close();
					// An album where no image produced a bitmap is removed from the adapter
					// instead of refreshed.
					if (displaycount == 0) {
						mGridListAdapter.removeItem(i);
					} else
						mGridListAdapter.refreshItem(bmArray, i);
					publishProgress();
				} else {
					break;
				}
			}
			return "ok";
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, where the adapter redraws the grid from the items the
			// background loop changed.
			mGridListAdapter.refreshData();
		}

		@Override
		protected void onPostExecute(String result){
			if(gourpCount == 0){
				Toast.makeText(SelectImageGroup.this, R.string.message_no_find_image, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
