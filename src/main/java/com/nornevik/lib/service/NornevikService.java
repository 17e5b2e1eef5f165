/*
 * Runs the upload and download task queues as an Android started service. The static helpers put a
 * command code (1 add, 2 remove, 3 pause, 4 resume, 5 start, 6 stop), and for codes 1 to 4 a task
 * list, into an intent for the service action. onStartCommand routes that intent to
 * uploadStartCommand or downloadStartCommand. List commands run on a new thread as one
 * ContentProviderOperation batch against Task.CONTENT_URI, then restart the matching engine, the
 * UploadTask or DownloadTask instance fetched in onCreate. The upload and download paths mirror
 * each other and differ only in extra keys, type constant and engine.
 */
package com.nornevik.lib.service;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.IBinder;
import android.os.RemoteException;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.downloadtask.DownloadTask;
import com.nornevik.lib.entity.UserSettingInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.uploadtask.UploadTask;

import java.util.ArrayList;

public class NornevikService extends Service {
	protected static final String TAG = "NornevikService";
	/**
	 * Every helper sets this action and no component, so the intent reaches this service only
	 * through matching on this action string.
	 */
	protected static final String ACTION_NORNEVIK_SERVICE = "com.nornevik.service";
	/**
	 * The two TYPE keys carry the int command code and the two FILE keys carry the parcelable task
	 * list. onStartCommand tests the upload key first, so an intent holding both is handled as an
	 * upload command.
	 */
	protected static final String EXTRA_UPLOAD_TYPE = "upload_type";
	protected static final String EXTRA_DOWNLOAD_TYPE = "download_type";
	protected static final String EXTRA_UPLOAD_FILE = "upload_taskfile";
	protected static final String EXTRA_DOWNLOAD_FILE = "download_taskfile";
	/**
	 * Both engine fields are assigned only in onCreate, and every command method dereferences them
	 * without a null check.
	 */
	protected DownloadTask mDownloadTask;
	protected UploadTask mUploadTask;
	protected Context mContext;

	/**
	 * stopService with an action-only intent asks the system to stop the service; it does not pass
	 * through onStartCommand.
	 */
	public static void stopNornevikService(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		context.stopService(intent);
	}

	/**
	 * Sends code 1 under the download type key. downloadStartCommand case 1 reads the list back
	 * from EXTRA_DOWNLOAD_FILE.
	 */
	public static void addDownloadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 1);
		intent.putParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE, task);
		context.startService(intent);
	}

	/**
	 * Code 2; the service deletes the listed tasks' rows under a state and type selection.
	 */
	public static void removeDwnloadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 2);
		intent.putParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE, task);
		context.startService(intent);
	}

	/**
	 * Code 3; the service pauses the listed tasks in the engine and rewrites their rows with
	 * STATE_PAUSE.
	 */
	public static void pauseDownloadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 3);
		intent.putParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE, task);
		context.startService(intent);
	}

	/**
	 * Code 4; the service rewrites the listed rows with STATE_WAIT.
	 */
	public static void resumeDownloadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 4);
		intent.putParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE, task);
		context.startService(intent);
	}

	/**
	 * Code 5 carries no list; the service calls the download engine directly on the thread that
	 * delivered the intent.
	 */
	public static void startDownloadTask(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 5);
		context.startService(intent);
	}

	public static void stopDownloadTask(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, 6);
		context.startService(intent);
	}

	/**
	 * Upload counterpart of addDownloadTask, using EXTRA_UPLOAD_TYPE and EXTRA_UPLOAD_FILE with
	 * the same command codes.
	 */
	public static void addUploadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 1);
		intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILE, task);
		context.startService(intent);
	}

	public static void removeUploadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 2);
		intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILE, task);
		context.startService(intent);
	}

	public static void pauseUploadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 3);
		intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILE, task);
		context.startService(intent);
	}

	public static void resumeUploadTask(Context context, ArrayList<Task> task) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 4);
		intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILE, task);
		context.startService(intent);
	}

	public static void startUploadTask(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 5);
		context.startService(intent);
	}

	public static void stopUploadTask(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NORNEVIK_SERVICE);
		intent.putExtra(EXTRA_UPLOAD_TYPE, 6);
		context.startService(intent);
	}

	/**
	 * Inserts one row per task as a queued upload, then restarts the upload engine. The Task
	 * objects in the list are modified in place before their values are written.
	 */
	void addUploadTask(final ArrayList<Task> arrayTask) {
		// A null list, as from an intent without the extra, or an empty list returns before any
		// thread starts, so the engine is not restarted either.
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// The user settings are read once per batch, and the same compression, quality and
				// size values are stamped on every task in it.
				UserSettingInfo userSettingInfo = AppInitializer.getInstance()
						.getUserInfoPreference().getUserSettingInfo();

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);
					task.taskType = Task.TYPE_UPLOAD;
					// Each task gets its own System.currentTimeMillis() reading, so tasks in one
					// batch may carry equal or increasing times.
					task.dateTime = System.currentTimeMillis();
					task.imageCompress = userSettingInfo.isImageCompress();
					task.imageQuality = userSettingInfo.getImageQuality();
					task.imageSize = userSettingInfo.getImageSize();
					task.state = Task.STATE_WAIT;
					ops.add(ContentProviderOperation
							.newInsert(Task.CONTENT_URI)
							.withValues(task.toContentValues()).build());
				}

				try {
					// All operations in the batch target Task.CONTENT_URI, so this authority
					// string has to be the one serving that URI.
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "addUploadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "addUploadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mUploadTask.startUploadTask();
				}
			}
		}).start();
	}

	/**
	 * Deletes the listed upload rows while the upload engine is stopped, then restarts the engine.
	 */
	void removeUploadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The stop here and the start in finally bracket the whole per-task pause and
				// batch, so the engine is halted while rows are removed.
				mUploadTask.stopUploadTask();

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				// Builds "tstate < ? and ttype = ?". Bound to STATE_FINISH and TYPE_UPLOAD, each
				// delete carries that selection along with the id appended to the URI.
				selection.append("tstate").append(" < ?")
						.append(" and ").append("ttype")
						.append(" = ?");
				String[] selectionArgs = { String.valueOf(Task.STATE_FINISH),
						String.valueOf(Task.TYPE_UPLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);

					// Each task is paused in the engine before its delete is queued, so the engine
					// drops it before its row disappears.
					mUploadTask.pauseUploadTask(task);

					ops.add(ContentProviderOperation
							.newDelete(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "removeUploadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "removeUploadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mUploadTask.startUploadTask();
				}
			}
		}).start();
	}

	/**
	 * Pauses the listed uploads in the engine and updates their rows to STATE_PAUSE, with the
	 * engine stopped for the duration.
	 */
	void pauseUploadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				mUploadTask.stopUploadTask();

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				selection.append("tstate").append(" < ?")
						.append(" and ").append("ttype")
						.append(" = ?");
				// Same "tstate < ? and ttype = ?" shape as remove, but the first argument is
				// STATE_PAUSE rather than STATE_FINISH.
				String[] selectionArgs = {
						String.valueOf(Task.STATE_PAUSE),
						String.valueOf(Task.TYPE_UPLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);

					mUploadTask.pauseUploadTask(task);
					// The state is set on the object before toContentValues runs, so the update
					// writes STATE_PAUSE into the row.
					task.state = Task.STATE_PAUSE;

					ops.add(ContentProviderOperation
							.newUpdate(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.withValues(task.toContentValues()).build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "pauseUploadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "pauseUploadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mUploadTask.startUploadTask();
				}
			}
		}).start();
	}

	/**
	 * Returns the listed uploads to STATE_WAIT. Unlike remove and pause, the engine is not stopped
	 * first; it is only restarted in finally.
	 */
	void resumeUploadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				// The built selection reads " (tstate = ? or tstate = ? )  and ttype = ?", bound
				// in order to STATE_PAUSE, STATE_CANCEL and TYPE_UPLOAD.
				selection.append(" (").append("tstate")
						.append(" = ?").append(" or ")
						.append("tstate").append(" = ?")
						.append(" ) ").append(" and ")
						.append("ttype").append(" = ?");
				String[] selectionArgs = {
						String.valueOf(Task.STATE_PAUSE),
						String.valueOf(Task.STATE_CANCEL),
						String.valueOf(Task.TYPE_UPLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);
					// Setting STATE_WAIT before toContentValues makes the update write the waiting
					// state for each matched row.
					task.state = Task.STATE_WAIT;

					ops.add(ContentProviderOperation
							.newUpdate(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.withValues(task.toContentValues()).build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "resumeUploadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "resumeUploadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mUploadTask.startUploadTask();
				}
			}
		}).start();
	}

	/**
	 * Codes 5 and 6 skip the thread and the database and act on the engine directly.
	 */
	void startUploadTask() {
		mUploadTask.startUploadTask();
	}

	void stopUploadTask() {
		mUploadTask.stopUploadTask();
	}

	/**
	 * Download counterpart of addUploadTask. It stamps only type, time and STATE_WAIT and does not
	 * read user image settings.
	 */
	void addDownloadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);
					task.taskType = Task.TYPE_DOWNLOAD;
					task.dateTime = System.currentTimeMillis();
					task.state = Task.STATE_WAIT;
					ops.add(ContentProviderOperation
							.newInsert(Task.CONTENT_URI)
							.withValues(task.toContentValues()).build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "addDownloadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "addDownloadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mDownloadTask.startDownloadTask();
				}
			}
		}).start();
	}

	/**
	 * Download counterpart of removeUploadTask. The selection arguments are STATE_FINISH and
	 * TYPE_DOWNLOAD, and the download engine is stopped and later restarted.
	 */
	void removeDwnloadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				mDownloadTask.stopDownloadTask();

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				selection.append("tstate").append(" < ?")
						.append(" and ").append("ttype")
						.append(" = ?");
				String[] selectionArgs = { String.valueOf(Task.STATE_FINISH),
						String.valueOf(Task.TYPE_DOWNLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);

					// The engine pauses each task before its delete is added to the batch, as in
					// the upload path.
					mDownloadTask.pauseDownloadTask(task);

					ops.add(ContentProviderOperation
							.newDelete(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "removeDwnloadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "removeDwnloadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mDownloadTask.startDownloadTask();
				}
			}
		}).start();
	}

	/**
	 * Download counterpart of pauseUploadTask. Rows are rewritten with STATE_PAUSE under "tstate <
	 * ? and ttype = ?" bound to STATE_PAUSE and TYPE_DOWNLOAD.
	 */
	void pauseDownloadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				mDownloadTask.stopDownloadTask();

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				selection.append("tstate").append(" < ?")
						.append(" and ").append("ttype")
						.append(" = ?");
				String[] selectionArgs = {
						String.valueOf(Task.STATE_PAUSE),
						String.valueOf(Task.TYPE_DOWNLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);

					mDownloadTask.pauseDownloadTask(task);
					task.state = Task.STATE_PAUSE;

					ops.add(ContentProviderOperation
							.newUpdate(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.withValues(task.toContentValues()).build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "pauseDownloadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "pauseDownloadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mDownloadTask.startDownloadTask();
				}
			}
		}).start();
	}

	/**
	 * Download counterpart of resumeUploadTask. Rows are moved to STATE_WAIT under the
	 * paused-or-cancelled selection with TYPE_DOWNLOAD, and the engine is not stopped first.
	 */
	void resumeDownloadTask(final ArrayList<Task> arrayTask) {
		if (arrayTask == null || arrayTask.size() < 1) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				StringBuffer selection = new StringBuffer();
				selection.append(" (").append("tstate")
						.append(" = ?").append(" or ")
						.append("tstate").append(" = ?")
						.append(" ) ").append(" and ")
						.append("ttype").append(" = ?");
				String[] selectionArgs = {
						String.valueOf(Task.STATE_PAUSE),
						String.valueOf(Task.STATE_CANCEL),
						String.valueOf(Task.TYPE_DOWNLOAD) };

				int length = arrayTask.size();
				for (int i = 0; i < length; i++) {
					Task task = arrayTask.get(i);
					task.state = Task.STATE_WAIT;

					ops.add(ContentProviderOperation
							.newUpdate(
									ContentUris.withAppendedId(
											Task.CONTENT_URI, task.mId))
							.withSelection(selection.toString(), selectionArgs)
							.withValues(task.toContentValues()).build());
				}

				try {
					getContentResolver().applyBatch("com.nornevik.wp.provider", ops);
				} catch (RemoteException e) {
					Log.error(TAG, "resumeDownloadTask", e);
				} catch (OperationApplicationException e) {
					Log.error(TAG, "resumeDownloadTask", e);
				} finally {
					ops.clear();
					arrayTask.clear();
					mDownloadTask.startDownloadTask();
				}
			}
		}).start();
	}

	/**
	 * Direct pass-through for command code 5.
	 */
	void startDownloadTask() {
		mDownloadTask.startDownloadTask();
	}

	/**
	 * Direct pass-through for command code 6; it leaves task rows unchanged.
	 */
	void stopDownloadTask() {
		mDownloadTask.stopDownloadTask();
	}

	/**
	 * This runs before the first onStartCommand, so both engine fields are set before any command
	 * method can use them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mUploadTask = UploadTask.getInstance();
		mDownloadTask = DownloadTask.getInstance();
	}

	/**
	 * Returning null means the service cannot be bound; it is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null intent is ignored. The list commands only spawn a worker thread, so this returns
	 * quickly, while codes 5 and 6 call the engine inline.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.hasExtra(EXTRA_UPLOAD_TYPE)) {
				uploadStartCommand(intent);
			} else if (intent.hasExtra(EXTRA_DOWNLOAD_TYPE)) {
				downloadStartCommand(intent);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	void uploadStartCommand(Intent intent) {
		// A missing or unknown code, such as the default of -1, matches no case and is dropped
		// silently.
		int type = intent.getIntExtra(EXTRA_UPLOAD_TYPE, -1);

		switch (type) {
		case 1: {
			ArrayList<Task> addTask = intent
					.getParcelableArrayListExtra(EXTRA_UPLOAD_FILE);
			addUploadTask(addTask);
			break;
		}

		case 2: {
			ArrayList<Task> removeTask = intent
					.getParcelableArrayListExtra(EXTRA_UPLOAD_FILE);
			removeUploadTask(removeTask);
			break;
		}

		case 3: {
			ArrayList<Task> pauseTask = intent
					.getParcelableArrayListExtra(EXTRA_UPLOAD_FILE);
			pauseUploadTask(pauseTask);
			break;
		}

		case 4: {
			ArrayList<Task> resumeTask = intent
					.getParcelableArrayListExtra(EXTRA_UPLOAD_FILE);
			resumeUploadTask(resumeTask);
			break;
		}

		case 5:
			startUploadTask();
			break;

		case 6:
			stopUploadTask();
			break;
		}
	}

	/**
	 * Mirrors uploadStartCommand for the download keys. Case 2 calls removeDwnloadTask, the name
	 * the code uses.
	 */
	void downloadStartCommand(Intent intent) {
		int type = intent.getIntExtra(EXTRA_DOWNLOAD_TYPE, -1);

		switch (type) {
		case 1: {
			ArrayList<Task> addTask = intent
					.getParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE);
			addDownloadTask(addTask);
			break;
		}

		case 2: {
			ArrayList<Task> removeTask = intent
					.getParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE);
			removeDwnloadTask(removeTask);
			break;
		}

		case 3: {
			ArrayList<Task> pauseTask = intent
					.getParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE);
			pauseDownloadTask(pauseTask);
			break;
		}

		case 4: {
			ArrayList<Task> resumeTask = intent
					.getParcelableArrayListExtra(EXTRA_DOWNLOAD_FILE);
			resumeDownloadTask(resumeTask);
			break;
		}

		case 5:
			startDownloadTask();
			break;

		case 6:
			stopDownloadTask();
			break;
		}
	}
}
