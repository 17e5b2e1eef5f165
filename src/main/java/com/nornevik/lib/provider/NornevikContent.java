/*
 * Maps rows of a content provider into Java objects and back. The abstract base holds the row id
 * and the table URI, and it runs insert, update, count and refresh through the ContentResolver.
 * Each of the four nested subclasses (File, Task, Message, Media) supplies its table path, a
 * column projection and two conversions: toContentValues for writes and restore for reading a
 * cursor row by position. getContent builds a subclass by reflection from a cursor whose column 0
 * is the row id, then hands it to restore. Column names live in nested interfaces that the
 * subclasses implement. Task can also cross a Parcel, written in the same field order its private
 * constructor reads back.
 */
package com.nornevik.lib.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.NornevikType;

public abstract class NornevikContent {


	public static final String AUTHORITY = "com.nornevik.wp.provider";
	public static final String RECORD_ID = "_id";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Table URI that each subclass constructor assigns; getUri, save and the instance update all
	 * build on it, so a new subclass must set it before those calls.
	 */
	public Uri mBaseUri;
	/**
	 * Sentinel id for an instance that has no row yet; isSaved compares mId against it.
	 */
	private static final int NOT_SAVED = -1;
	/**
	 * Row URI cached by getUri on first use.
	 */
	private Uri mUri = null;
	/**
	 * Row id, starting at -1; save sets it from the inserted row's URI, and getContent and restore
	 * set it from cursor column 0.
	 */
	public long mId = NOT_SAVED;

	/**
	 * Projection that asks the provider for a single count(*) value, so count reads one integer
	 * from column 0.
	 */
	private static final String[] COUNT_COLUMNS = { "count(*)" };


	/**
	 * Builds baseUri/mId once and keeps it; a later change to mId does not rebuild the cache, so
	 * call this only once mId holds the row's final id (after save, e.g. ".../file/7").
	 */
	public Uri getUri() {
		if (mUri == null)
			mUri = ContentUris.withAppendedId(mBaseUri, mId);
		return mUri;
	}

	public boolean isSaved() {
		return mId != NOT_SAVED;
	}

	/**
	 * Creates an empty instance of the given subclass, copies the row id from column 0, then lets
	 * restore fill the other fields. The cursor must already sit on a row, which every caller here
	 * ensures with moveToFirst.
	 */
	public static <T extends NornevikContent> T getContent(Cursor cursor,
			Class<T> klass) {
		try {
			// Reflection needs an accessible no-argument constructor; the public constructors of
			// File, Task, Message and Media also set mBaseUri.
			T content = klass.newInstance();
			content.mId = cursor.getLong(0);
			return content.restore(cursor);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		// On a reflection failure the caller gets null, the same result the lookup helpers give
		// for a missing row.
		return null;
	}

	/**
	 * 子类实现就行了，从cursor中按projection的顺序读出各字段
	 */
	public abstract <T extends NornevikContent> T restore(Cursor cursor);

	/**
	 * 子类实现就行了，把实例中的字段写到contentvalue中，不用写id
	 */
	abstract public ContentValues toContentValues();

	/**
	 * content provider查询用的projection，直接写透传就行了
	 */
	abstract public String[] getContentProjection();

	/**
	 * Inserts this instance as a new row and records the id the provider assigns.
	 */
	public Uri save(Context context) {
		if (isSaved()) {
			// An instance that already has a row is refused, so one object never inserts twice.
			throw new UnsupportedOperationException();
		}
		// toContentValues leaves out _id, so the provider chooses the new row id.
		Uri res = context.getContentResolver().insert(mBaseUri,
				toContentValues());
		// The id is the last path segment of the returned row URI, e.g. ".../task/12" gives mId
		// 12.
		mId = ContentUris.parseId(res);
		return res;
	}

	/**
	 * 更新单行数据
	 * 
	 * @param contentValues
	 *            需要更新的值，可以是不完整的，比如只更新一列的数据，注意，不支持批量更新
	 */
	public int update(Context context, ContentValues contentValues) {
		// The target is the row URI from getUri, which needs a real id, so unsaved instances are
		// rejected.
		if (!isSaved()) {
			throw new UnsupportedOperationException();
		}

		// No selection is passed, so only this one row is changed; the return value is the number
		// of rows the provider reports as updated.
		return context.getContentResolver().update(getUri(), contentValues,
				null, null);
	}

	/**
	 * Updates one row by id without loading it first; the URI is baseUri/id and there is no
	 * selection.
	 */
	public static int update(Context context, Uri baseUri, long id,
			ContentValues contentValues) {
		return context.getContentResolver().update(
				ContentUris.withAppendedId(baseUri, id), contentValues, null,
				null);
	}

	/**
	 * Counts the rows matching the caller's where clause and arguments by asking the provider for
	 * count(*).
	 */
	public static int count(Context context, Uri uri, String wheres,
			String[] args) {
		Cursor cursor = context.getContentResolver().query(uri, COUNT_COLUMNS,
				wheres, args, null);
		try {
			// A cursor with no row counts as 0.
			if (!cursor.moveToFirst())
				return 0;
			return cursor.getInt(0);
		} finally {
			// Closing in finally frees the cursor even if reading the value throws.
			cursor.close();
		}

	}

	/**
	 * Reloads this instance's fields from its own row. It uses the subclass projection so restore
	 * sees columns in the order it expects. When the row is gone the fields stay as they are.
	 */
	public void refresh(Context context) {
		Cursor c = context.getContentResolver().query(getUri(),
				getContentProjection(), null, null, null);

		try {
			if (c.moveToFirst()) {
				// restore also reloads mId from column 0, which equals the current id because the
				// query used this row's URI.
				restore(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Column names of the file table; File's projection lists them in the order its restore reads
	 * them.
	 */
	public interface FileColumns {

		public final static String DBSTR_FNID = "fnid"; // unique id for node
		public final static String DBSTR_FPID = "fpid";
		public final static String DBSTR_FTYPE = "ftype"; // file or folder
		public final static String DBSTR_FNAME = "fname";
		public final static String DBSTR_FPATH = "fpath";
		public final static String DBSTR_FGCID = "fgcid";
		public final static String DBSTR_FSIZE = "fsize";
		public final static String DBSTR_FDATE = "fdate";
		public final static String DBSTR_FSHARE_ID = "fshare_id";
		public final static String DBSTR_FLAN_SHARE_ID = "flan_share_id";
		public final static String DBSTR_FHOST_ID = "fhost_id";

	}

	/**
	 * One row of the "/file" table, with public fields that match its columns one to one.
	 */
	public static final class File extends NornevikContent implements FileColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI
				+ "/file");
		/**
		 * Position matters: index 0 is _id, 1 fnid, 2 fpid and so on up to 11 fhost_id, exactly
		 * the indexes restore reads, so reordering this array means changing restore too.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] {
				RECORD_ID, DBSTR_FNID, DBSTR_FPID, DBSTR_FTYPE, DBSTR_FNAME,
				DBSTR_FPATH, DBSTR_FGCID, DBSTR_FSIZE, DBSTR_FDATE,
				DBSTR_FSHARE_ID, DBSTR_FLAN_SHARE_ID, DBSTR_FHOST_ID };
		
		public String nodeID;
		public String parentNodeID;
		public int fileType;
		public String fileName;
		public String filePath;
		public String gcid;
		public long fileLength;
		public long lastModifyDate;
		public int shareId;
		public int lanShareId;
		public int hostId;
		
		public File() {
			mBaseUri = CONTENT_URI;
		}
		
		@Override
		public ContentValues toContentValues() {
			// _id is left out so inserts get a provider-assigned id; the order of puts does not
			// matter because values are keyed by column name.
			ContentValues values = new ContentValues();
			values.put(DBSTR_FNID, nodeID);
			values.put(DBSTR_FTYPE, fileType);
			values.put(DBSTR_FNAME, fileName);
			values.put(DBSTR_FPATH, filePath);
			values.put(DBSTR_FGCID, gcid);
			values.put(DBSTR_FSIZE, fileLength);
			values.put(DBSTR_FDATE, lastModifyDate);
			values.put(DBSTR_FSHARE_ID, shareId);
			values.put(DBSTR_FLAN_SHARE_ID, lanShareId);
			values.put(DBSTR_FHOST_ID, hostId);
			values.put(DBSTR_FPID, parentNodeID);
			return values;
		}

		@Override
		public File restore(Cursor cursor) {
			// Fields are read by position, so the cursor must come from a query that used
			// CONTENT_PROJECTION.
			mId = cursor.getLong(0);
			nodeID = cursor.getString(1);
			parentNodeID = cursor.getString(2);
			fileType = cursor.getInt(3);
			fileName = cursor.getString(4);
			filePath = cursor.getString(5);
			gcid = cursor.getString(6);
			fileLength = cursor.getLong(7);
			lastModifyDate = cursor.getLong(8);
			shareId = cursor.getInt(9);
			lanShareId = cursor.getInt(10);
			hostId = cursor.getInt(11);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Loads one file row by its provider row id and returns null when no such row exists.
		 */
		public static File restoreFileWithId(Context context, int fid) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, fid);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (!c.moveToFirst())
					return null;
				return getContent(c, File.class);
			} finally {
				// The cursor is closed in finally, after getContent has copied the row into a new
				// object.
				c.close();
			}
		}
		
		/**
		 * Finds a file row by its fnid column rather than by row id and returns it converted to a
		 * FileInfo, or null when no row matches. If several rows share the fnid, only the first
		 * one the provider returns is used.
		 */
		public static FileInfo loadNode(Context context, String nid) {
			StringBuffer selections = new StringBuffer();
			selections.append(DBSTR_FNID);
			selections.append(" = ?");
			// The node id is bound to the "?" placeholder, so its text is passed as a value and
			// not spliced into the SQL.
			String[] selectionArgs = new String[] { nid };

			Cursor c = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION, selections.toString(), selectionArgs,
					null);
			FileInfo mFileInfo;
			try {
				if (!c.moveToFirst())
					return null;

				File sFile = File.getContent(c, File.class);
				mFileInfo = new FileInfo();
				mFileInfo.ConversionsToFileInfo(sFile);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			
			return mFileInfo;
		}
		
		// 查看文件表中是否存在该节点的记录
		public static boolean fileExist(Context context, String fileNid) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			boolean hasData = false;
			selection.append(DBSTR_FNID);
			selection.append(" = ? ");
			String[] selectionArgs = new String[] {
					fileNid
			};

			sCursor = context.getContentResolver()
					.query(CONTENT_URI,
							CONTENT_PROJECTION,
							selection.toString(), selectionArgs, null);
			
			try {
				if (sCursor.getCount() > 0) {
					hasData = true;
				} else {
					hasData = false;
				}
			} finally {
				sCursor.close();
			}
			return hasData;
		}

	}
	
	/**
	 * A transfer task row in the "/task" table. It can also be put into a Parcel so it can travel
	 * between components.
	 */
	public static class Task extends NornevikContent implements TaskColumns, Parcelable {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI
				+ "/task");
		
		/**
		 * Values stored in the ttype column and used as the filter in loadOneRunningTask and
		 * existRunningTask.
		 */
		public static final int TYPE_DOWNLOAD = 0;
		public static final int TYPE_UPLOAD = 1;
		
		/**
		 * Values of the tstate column. Their numeric order matters: loadOneRunningTask treats any
		 * state below STATE_PAUSE (ongoing, wait, retry) as runnable and sorts on this number.
		 */
		public static final int STATE_ONGOING = 0;
		public static final int STATE_WAIT = 1;
		public static final int STATE_RETRY = 2;
		public static final int STATE_PAUSE = 3;
		public static final int STATE_CANCEL = 4;
		public static final int STATE_FINISH = 5;
		
		/**
		 * Column order is the contract with restore, indexes 0 to 18, from _id through imageSize.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] {
				RECORD_ID, DBSTR_TNID, DBSTR_TPID, DBSTR_TTYPE, DBSTR_TNAME,
				DBSTR_TPATH, DBSTR_TGCID, DBSTR_TSIZE, DBSTR_TLASTMODIFYDATE,
				DBSTR_TSHAREID, DBSTR_TLAN_SHAREID, DBSTR_THOSTID, DBSTR_TDATE,
				DBSTR_TSERVER_PATH, DBSTR_TSTATE, DBSTR_TMODIFY_FILE, DBSTR_IMAGE_COMPRESS, DBSTR_IMAGE_QUALITY, DBSTR_IMAGE_SIZE };
		public String nodeID;
		public String parentNodeID;
		public int taskType;
		public String fileName;
		public String filePath;
		public String gcid;
		public long fileLength;
		public long lastModifyDate;
		public int shareId;
		public int lanShareId;
		public int hostId;
		public long dateTime;
		public String serverPath;
		public int state;
		public boolean modifyFile;
		public boolean imageCompress;
		public int imageQuality;
		public int imageSize;
		
		public Task() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DBSTR_TNID, nodeID);
			values.put(DBSTR_TTYPE, taskType);
			values.put(DBSTR_TNAME, fileName);
			values.put(DBSTR_TPATH, filePath);
			values.put(DBSTR_TGCID, gcid);
			values.put(DBSTR_TSIZE, fileLength);
			values.put(DBSTR_TLASTMODIFYDATE, lastModifyDate);
			values.put(DBSTR_TSHAREID, shareId);
			values.put(DBSTR_TLAN_SHAREID, lanShareId);
			values.put(DBSTR_THOSTID, hostId);
			values.put(DBSTR_TPID, parentNodeID);
			values.put(DBSTR_TDATE, dateTime);
			values.put(DBSTR_TSERVER_PATH, serverPath);
			values.put(DBSTR_TSTATE, state);
			// Booleans are stored as 1 or 0; restore treats only 1 as true, so any other stored
			// number reads back as false.
			values.put(DBSTR_TMODIFY_FILE, modifyFile?1:0);
			values.put(DBSTR_IMAGE_COMPRESS, imageCompress?1:0);
			values.put(DBSTR_IMAGE_QUALITY, imageQuality);
			values.put(DBSTR_IMAGE_SIZE, imageSize);
			return values;
		}

		@Override
		public Task restore(Cursor cursor) {
			// Reads by position; the cursor must come from CONTENT_PROJECTION.
			mId = cursor.getLong(0);
			nodeID = cursor.getString(1);
			parentNodeID = cursor.getString(2);
			taskType = cursor.getInt(3);
			fileName = cursor.getString(4);
			filePath = cursor.getString(5);
			gcid = cursor.getString(6);
			fileLength = cursor.getLong(7);
			lastModifyDate = cursor.getLong(8);
			shareId = cursor.getInt(9);
			lanShareId = cursor.getInt(10);
			hostId = cursor.getInt(11);
			dateTime = cursor.getLong(12);
			serverPath = cursor.getString(13);
			state = cursor.getInt(14);
			modifyFile = cursor.getInt(15)==1;
			imageCompress = cursor.getInt(16)==1;
			imageQuality = cursor.getInt(17);
			imageSize = cursor.getInt(18);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
		
		/**
		 * Loads one task by its provider row id, or returns null when the row is missing.
		 */
		public static Task restoreTaskWithId(Context context, int fid) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, fid);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (!c.moveToFirst())
					return null;
				return getContent(c, Task.class);
			} finally {
				c.close();
			}
		}
		
		/**
		 * Picks one task of the given type whose state is ongoing, wait or retry (state < 3).
		 * Sorting by state ascending puts an ongoing task first, then waiting, then retrying. For
		 * example, with rows in states 2 and 1 it returns the state 1 task. Equal states follow
		 * the provider's order, and the result is null when nothing matches.
		 */
		public static Task loadOneRunningTask(Context context, int type) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			// The literal column name here is the same "tstate" that DBSTR_TSTATE holds.
			String sortOrder = "tstate asc ";
			selection.append(DBSTR_TSTATE);
			selection.append(" < ? ");
			selection.append(" and ");
			selection.append(DBSTR_TTYPE);
			selection.append(" = ?");
			// Selection arguments are strings, here "3" for STATE_PAUSE and the type number as
			// text.
			String[] selectionArgs = new String[] {
					Task.STATE_PAUSE+"",
					type+""
			};

			sCursor = context.getContentResolver()
					.query(CONTENT_URI,
							CONTENT_PROJECTION,
							selection.toString(), selectionArgs, sortOrder);
			
			try {
				if (!sCursor.moveToFirst())
					return null;
				
				return Task.getContent(sCursor, Task.class);
			} finally {
				sCursor.close();
			}
			
		}

		/**
		 * Tells whether a task exists for this node id. With containFinish false, finished rows
		 * (state 5) are ignored. For example, when the only row is finished, this gives true with
		 * containFinish true and false otherwise.
		 */
		public static boolean taskExist(Context context, String fileNid, boolean containFinish) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			boolean hasData = false;
			String[] selectionArgs;
			selection.append(DBSTR_TNID);
			selection.append(" = ? ");
			// Each branch builds an argument array whose length matches the number of "?"
			// placeholders in the selection built so far.
			if (!containFinish) {
				selection.append("and ");
				selection.append(DBSTR_TSTATE);
				selection.append(" <> ?");
				selectionArgs = new String[] {
						fileNid,
						Task.STATE_FINISH+""
				};
			} else {
				selectionArgs = new String[] {
						fileNid
				};				
			}
			sCursor = context.getContentResolver()
					.query(CONTENT_URI,
							CONTENT_PROJECTION,
							selection.toString(), selectionArgs, null);
			
			try {
				if (sCursor.getCount() > 0) {
					hasData = true;
				} else {
					hasData = false;
				}
			} finally {
				sCursor.close();
			}
			return hasData;
		}
		
		/**
		 * True when any task of this type is in a state other than finish. Paused and cancelled
		 * tasks therefore count as running here, because only state 5 is excluded.
		 */
		public static boolean existRunningTask(Context context, int taskType) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			boolean hasData = false;
			selection.append(DBSTR_TTYPE);
			selection.append(" = ? and ");
			selection.append(DBSTR_TSTATE);
			selection.append(" <> ?");
			String[] selectionArgs = new String[] {
					taskType+"",
					Task.STATE_FINISH+""
			};

			sCursor = context.getContentResolver()
					.query(CONTENT_URI,
							CONTENT_PROJECTION,
							selection.toString(), selectionArgs, null);
			
			try {
				if (sCursor.getCount() > 0) {
					hasData = true;
				} else {
					hasData = false;
				}
			} finally {
				sCursor.close();
			}
			return hasData;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the read order in Task(Parcel) exactly. mId goes first so the
		 * copy keeps its row identity; the cached mUri is not written and is rebuilt on demand.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mId);
			dest.writeString(nodeID);
			dest.writeString(parentNodeID);
			dest.writeInt(taskType);
			dest.writeString(fileName);
			dest.writeString(filePath);
			dest.writeString(gcid);
			dest.writeLong(fileLength);
			dest.writeLong(lastModifyDate);
			dest.writeInt(shareId);
			dest.writeInt(lanShareId);
			dest.writeInt(hostId);
			dest.writeLong(dateTime);
			dest.writeString(serverPath);
			dest.writeInt(state);
			dest.writeInt(modifyFile?1:0);
			dest.writeInt(imageCompress?1:0);
			dest.writeInt(imageQuality);
			dest.writeInt(imageSize);
		}
		
		/**
		 * The Parcelable contract needs a public static CREATOR to rebuild tasks from a Parcel.
		 */
		public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {

			@Override
			public Task createFromParcel(Parcel in) {
				return new Task(in);
			}

			@Override
			public Task[] newArray(int size) {
				return new Task[size];
			}
		};

		/**
		 * This constructor does not pass through the public one, so it sets mBaseUri itself;
		 * without it getUri and update would have no table URI.
		 */
		private Task(Parcel in) {
			mBaseUri = CONTENT_URI;
			mId = in.readLong();
			nodeID = in.readString();
			parentNodeID = in.readString();
			taskType = in.readInt();
			fileName = in.readString();
			filePath = in.readString();
			gcid = in.readString();
			fileLength = in.readLong();
			lastModifyDate = in.readLong();
			shareId = in.readInt();
			lanShareId = in.readInt();
			hostId = in.readInt();
			dateTime = in.readLong();
			serverPath = in.readString();
			state = in.readInt();
			modifyFile = in.readInt()==1;
			imageCompress = in.readInt()==1;
			imageQuality = in.readInt();
			imageSize = in.readInt();
		}
	}
	
	/**
	 * Column names of the task table; fields declared in an interface are implicitly public,
	 * static and final.
	 */
	public interface TaskColumns {

		final static String DBSTR_TNID = "tnid";
		final static String DBSTR_TPID = "tpid";
		final static String DBSTR_TTYPE = "ttype";
		final static String DBSTR_TNAME = "tname";
		final static String DBSTR_TPATH = "tpath";
		final static String DBSTR_TGCID = "tgcid";
		final static String DBSTR_TSIZE = "tsize";
		final static String DBSTR_TLASTMODIFYDATE = "tlastmodifydate";
		final static String DBSTR_TSHAREID = "tshare_id";
		final static String DBSTR_TLAN_SHAREID = "tlan_share_id";
		final static String DBSTR_THOSTID = "thost_id";
		final static String DBSTR_TDATE = "tdate";
		final static String DBSTR_TSERVER_PATH = "server_path";
		final static String DBSTR_TSTATE = "tstate";
		final static String DBSTR_TMODIFY_FILE = "modify_file";
		final static String DBSTR_IMAGE_COMPRESS = "imageCompress";
		final static String DBSTR_IMAGE_QUALITY = "imageQuality";
		final static String DBSTR_IMAGE_SIZE = "imageSize";
	}
	
	/**
	 * A message row in the "/message" table. It also carries an error number through the
	 * NornevikType methods.
	 */
	public static class Message extends NornevikContent implements MessageColumns, NornevikType {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI
				+ "/message");
		
		/**
		 * Values of the flage column; loadHintMessage picks only rows still at FLAG_WAIT.
		 */
		public static final int FLAG_WAIT = 0;
		public static final int FLAG_SHOW = 1;
		/**
		 * Kept only in memory: it is not in the projection or in toContentValues.
		 */
		private int mErrno;
		
		/**
		 * Column order matches restore indexes 0 to 10.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] {
				RECORD_ID, COLUMNS_VER, COLUMNS_MSG_ID, COLUMNS_TITLE,
				COLUMNS_CONTENT, COLUMNS_WEBURL, COLUMNS_IMGURL, COLUMNS_MSGTIME,
				COLUMNS_STARTTIME, COLUMNS_ENDTIME, COLUMNS_FLAGE };
		public int ver;
		public long msgId;
		public String title;
		public String content;
		public String webUrl;
		public String imgUrl;
		public long msgTime;
		public long startTime;
		public long endTime;
		public int flag;
		
		public Message() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(COLUMNS_VER, ver);
			values.put(COLUMNS_CONTENT, content);
			values.put(COLUMNS_ENDTIME, endTime);
			values.put(COLUMNS_IMGURL, imgUrl);
			values.put(COLUMNS_MSG_ID, msgId);
			values.put(COLUMNS_MSGTIME, msgTime);
			values.put(COLUMNS_STARTTIME, startTime);
			values.put(COLUMNS_TITLE, title);
			values.put(COLUMNS_WEBURL, webUrl);
			values.put(COLUMNS_FLAGE, flag);
			return values;
		}

		@Override
		public Message restore(Cursor cursor) {
			// Positional reads; the cursor must use CONTENT_PROJECTION.
			mId = cursor.getLong(0);
			ver = cursor.getInt(1);
			msgId = cursor.getLong(2);
			title = cursor.getString(3);
			content = cursor.getString(4);
			webUrl = cursor.getString(5);
			imgUrl = cursor.getString(6);
			msgTime = cursor.getLong(7);
			startTime = cursor.getLong(8);
			endTime = cursor.getLong(9);
			flag = cursor.getInt(10);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
		
		/**
		 * Loads a message by provider row id, or returns null when the row is missing.
		 */
		public static Message restoreMessageWithId(Context context, int msgid) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, msgid);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (!c.moveToFirst())
					return null;
				return getContent(c, Message.class);
			} finally {
				c.close();
			}
		}
		
		/**
		 * Looks a message up by its msgid column (not the row id) and returns the first match or
		 * null.
		 */
		public static Message loadMessageByMsgId(Context context, long msgId) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			selection.append(COLUMNS_MSG_ID);
			selection.append(" = ?");

			String[] selectionArgs = new String[] {
					String.valueOf(msgId)
			};

			sCursor = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION,
					selection.toString(), selectionArgs, null);
			
			try {
				if (!sCursor.moveToFirst())
					return null;
				
				return Message.getContent(sCursor, Message.class);
			} finally {
				 sCursor.close();
			}
		}
		
		// 只提取当前有效期内且尚未显示的提醒消息
		public static Message loadHintMessage(Context context) {
			Cursor sCursor;
			StringBuffer selection = new StringBuffer();
			String sortOrder = "starttime asc ";
			selection.append(COLUMNS_STARTTIME);
			selection.append(" < ? ");
			selection.append(" and ");
			selection.append(COLUMNS_ENDTIME);
			selection.append(" > ?");
			selection.append(" and ");
			selection.append(COLUMNS_FLAGE);
			selection.append(" = ?");
			// One timestamp serves both bounds, so the start and end checks use the same instant.
			long curTime = System.currentTimeMillis();

			String[] selectionArgs = new String[] {
					String.valueOf(curTime), String.valueOf(curTime), String.valueOf(Message.FLAG_WAIT)
			};

			sCursor = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION,
					selection.toString(), selectionArgs, sortOrder);
			
			try {
				if (!sCursor.moveToFirst())
					return null;
				
				return Message.getContent(sCursor, Message.class);
			} finally {
				 sCursor.close();
			}
		}
		
		@Override
		public void setErrno(int errno) {
			// Only sets the in-memory value; nothing is written to the provider.
			mErrno = errno;
		}

		@Override
		public int getErrno() {
			return mErrno;
		}
	}
	
	/**
	 * Column names of the message table; "flage" is the column name as stored.
	 */
	public interface MessageColumns {

		final static String COLUMNS_VER = "ver";
		final static String COLUMNS_MSG_ID = "msgid";
		final static String COLUMNS_TITLE = "title";
		final static String COLUMNS_CONTENT = "content";
		final static String COLUMNS_WEBURL = "weburl";
		final static String COLUMNS_IMGURL = "imgurl";
		final static String COLUMNS_MSGTIME = "msgtime";
		final static String COLUMNS_STARTTIME = "starttime";
		final static String COLUMNS_ENDTIME = "endtime";
		final static String COLUMNS_FLAGE = "flage";
	}
	
	/**
	 * Column names of the media table, listed in Media's projection.
	 */
	public interface MediaColumns {
		final static String DBSTR_MMID = "mmId";
		final static String DBSTR_MDATE = "mdate";
		final static String DBSTR_MSTATE = "mstate";
		final static String DBSTR_MTYPE = "mtype";

	}

	/**
	 * One row of the "/media" table, holding an id value, a date, an upload state and a media
	 * type.
	 */
	public static class Media extends NornevikContent implements MediaColumns {
		
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI
				+ "/media");
		
		/**
		 * Values of the mtype column.
		 */
		public static final int TYPE_PHOTO = 0;
		public static final int TYPE_VIDEO = 1;
		/**
		 * Values of the mstate column.
		 */
		public static final int STATE_UNUPLOAD = 0;
		public static final int STATE_UPLOADED = 1;
		
		/**
		 * Order matches restore indexes 0 to 4.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] {
				RECORD_ID, DBSTR_MMID, DBSTR_MDATE, DBSTR_MSTATE, DBSTR_MTYPE };
		public long mmId;
		public long date;
		public int state;
		public int type;
		
		public Media() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DBSTR_MMID, mmId);
			values.put(DBSTR_MDATE, date);
			values.put(DBSTR_MSTATE, state);
			values.put(DBSTR_MTYPE, type);
			return values;
		}

		@Override
		public Media restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mmId = cursor.getLong(1);
			date = cursor.getLong(2);
			state = cursor.getInt(3);
			type = cursor.getInt(4);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
		
		/**
		 * Loads a media row by provider row id, or returns null when no row exists.
		 */
		public static Media restoreMediaWithId(Context context, int mid) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, mid);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (!c.moveToFirst())
					return null;
				return getContent(c, Media.class);
			} finally {
				c.close();
			}
		}
		
	}

}
