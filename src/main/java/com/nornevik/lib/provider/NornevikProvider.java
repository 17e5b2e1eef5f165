/*
 * Serves four SQLite tables ("fl", "m", "tl", "message") to other components through a
 * ContentProvider under one authority. A static UriMatcher turns each request URI into a match
 * code, and every CRUD method shifts that code right to pick the table name, then runs the SQL on
 * one process-wide connection from getDatabase. Row-ID URIs put "_id=<id>" ahead of the caller's
 * selection. Writes notify observers, and applyBatch runs all its operations inside one
 * transaction on that same connection. Static helpers empty the tables, copy the database file to
 * a per-user backup on external storage, and copy it back; restoring first closes the cached
 * connection.
 */
package com.nornevik.lib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.util.ArrayList;

public class NornevikProvider extends ContentProvider{
    /**
     * Passed to SQLiteOpenHelper, which calls DatabaseHelper.onCreate when the file has no schema
     * yet.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * Every URI registered in sURIMatcher uses this authority, so requests under any other
     * authority match nothing.
     */
    public static final String NORNEVIK_AUTHORITY = "com.nornevik.wp.provider";
    
    /**
     * Match codes carry the table index above bit 12 and the URI kind in the low 12 bits, so
     * "match >> BASE_SHIFT" picks the table. For example, NORNEVIK_TASK_ID is (2 << 12) + 1 = 8193,
     * and 8193 >> 12 = 2, which selects "tl". Offsets within one table must stay below 4096.
     */
    private static final int BASE_SHIFT = 12;
    
    private static final String DATABASE_TABLE_FILE = "fl";
    private static final String DATABASE_TABLE_MEDIA = "m";
    private static final String DATABASE_TABLE_TASK = "tl";
    private static final String DATABASE_TABLE_MESSAGE = "message";
    private static final String DATABASE_NAME = "nornevik.db";
    /**
     * The order must match the table index in each *_BASE constant: 0 is "fl", 1 is "m", 2 is
     * "tl", 3 is "message".
     */
    private static final String[] TABLE_NAMES = {DATABASE_TABLE_FILE, DATABASE_TABLE_MEDIA, DATABASE_TABLE_TASK,DATABASE_TABLE_MESSAGE};
    
    /**
     * Each table gets an offset of 0 for its whole-collection URI and 1 for its single-row URI.
     */
    private static final int NORNEVIK_FILE_BASE = (0 << BASE_SHIFT);
    private static final int NORNEVIK_FILE = NORNEVIK_FILE_BASE + 0;
    private static final int NORNEVIK_FILE_ID = NORNEVIK_FILE_BASE + 1;
    
    private static final int NORNEVIK_MEDIA_BASE = (1 << BASE_SHIFT);
    private static final int NORNEVIK_MEDIA = NORNEVIK_MEDIA_BASE + 0;
    private static final int NORNEVIK_MEDIA_ID = NORNEVIK_MEDIA_BASE + 1;
    
    private static final int NORNEVIK_TASK_BASE = (2 << BASE_SHIFT);
    private static final int NORNEVIK_TASK = NORNEVIK_TASK_BASE + 0;
    private static final int NORNEVIK_TASK_ID = NORNEVIK_TASK_BASE + 1;
    
    private static final int NORNEVIK_MESSAGE_BASE = (3 << BASE_SHIFT);
    private static final int NORNEVIK_MESSAGE = NORNEVIK_MESSAGE_BASE + 0;
    private static final int NORNEVIK_MESSAGE_ID = NORNEVIK_MESSAGE_BASE + 1;
    
    /**
     * A path such as "task/42" matches "task/#" because "#" accepts only a numeric segment. A URI
     * that matches nothing yields UriMatcher.NO_MATCH, which is -1.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file", NORNEVIK_FILE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file/#", NORNEVIK_FILE_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "media", NORNEVIK_MEDIA);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "media/#", NORNEVIK_MEDIA_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task", NORNEVIK_TASK);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task/#", NORNEVIK_TASK_ID);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message", NORNEVIK_MESSAGE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message/#", NORNEVIK_MESSAGE_ID);
    }
    /**
     * Opens the database file named by the caller and builds the schema the first time the file is
     * created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
            this.mContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase pSQLiteDatabase) {
            createDatabase(pSQLiteDatabase);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase pSQLiteDatabase, int oldVersion,
                int newVersion) {
            
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            
        }
        
        Context mContext;
    }
    @Override
    public boolean onCreate() {
        return false;
    }
    
    protected void notifyChange() {
        // Signals the shared content URI rather than one table's URI, so observers of
        // NornevikContent.CONTENT_URI hear about every batch.
        getContext().getContentResolver().notifyChange(NornevikContent.CONTENT_URI,
                null);
    }
    @Override
    public ContentProviderResult[] applyBatch( final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // super.applyBatch sends each operation back to this provider's insert, update or delete.
        // Those calls use the same static connection, so they run inside the transaction begun
        // here.
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction in
            // the finally block rolls back the whole batch.
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            notifyChange();
            return results;
        } finally {
            db.endTransaction();
        }
    }
    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection,
            String[] pSelectionArgs, String pSortOrder) {
        Uri notifyUri = NornevikContent.CONTENT_URI;
        Cursor result = null;
        final int match = sURIMatcher.match(pUri);
        // For an unmatched URI, -1 >> 12 stays -1. Only the default branch runs in that case, and
        // it throws before TABLE_NAMES is indexed.
        int baseTable = (match >> BASE_SHIFT); // index into TABLE_NAMES
        
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        
        switch(match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
                result = db.query(TABLE_NAMES[baseTable], pProjection, pSelection, pSelectionArgs,
                        null, null, pSortOrder);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
                // The "#" pattern already ensured the last segment is numeric, so parseId reads it
                // as a long. For "message/7" the id is 7.
                final long id = ContentUris.parseId(pUri);
                String idWhere = String.valueOf(id);
                // With selection "msgid=?", this builds "_id=7 AND (msgid=?)". The id is written
                // in as a literal, so the caller's selection arguments still line up with their
                // own placeholders.
                final String localWhere = whereWithId(idWhere, pSelection);
                result = db.query(TABLE_NAMES[baseTable], pProjection, localWhere, pSelectionArgs,
                        null, null, pSortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + pUri);
        }
        
        // The cursor watches the shared content URI, which applyBatch notifies. The other write
        // methods notify only the request URI.
        if ((result != null) && !isTemporary())
            result.setNotificationUri(context.getContentResolver(), notifyUri);
        return result;
    }
    
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        switch (sURIMatcher.match(uri)) {
            case NORNEVIK_FILE:
                mimeType = "vnd.android.cursor.dir/file";
                break;
            case NORNEVIK_FILE_ID:
                mimeType = "vnd.android.cursor.item/file";
                break;
            case NORNEVIK_MEDIA:
                mimeType = "vnd.android.cursor.dir/media";
                break;
            case NORNEVIK_MEDIA_ID:
                mimeType = "vnd.android.cursor.item/media";
                break;
            case NORNEVIK_TASK:
                    mimeType = "vnd.android.cursor.dir/task";
                    break;
            case NORNEVIK_TASK_ID:
                    mimeType = "vnd.android.cursor.item/task";
                    break;
            case NORNEVIK_MESSAGE:
                mimeType = "vnd.android.cursor.dir/message";
                break;
            case NORNEVIK_MESSAGE_ID:
                mimeType = "vnd.android.cursor.item/message";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimeType;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only collection URIs are accepted. Inserting through a row URI such as "task/3" reaches
        // the default branch and throws.
        final int match = sURIMatcher.match(uri);
        int baseTable = (match >> BASE_SHIFT); // index into TABLE_NAMES
        
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        final long id;
        Uri resultUri = null;
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
            id = db.insert(TABLE_NAMES[baseTable], null, values);
                resultUri = ContentUris.withAppendedId(uri, id);
                // Observers of the request URI are notified here, which includes observers of its
                // descendants when they registered for them. Observers of
                // NornevikContent.CONTENT_URI are not notified.
                context.getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return resultUri;
        
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        final int match = sURIMatcher.match(uri);
        int baseTable = (match >> BASE_SHIFT); // index into TABLE_NAMES
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int count = 0;
        String localwhere;
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
                // SQLiteDatabase.delete removes every row of the table when the where clause is
                // null.
                localwhere = where;
                count = db.delete(TABLE_NAMES[baseTable], localwhere, whereArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
                final long id = ContentUris.parseId(uri);
                String IDstr = String.valueOf(id);
                localwhere = whereWithId(IDstr, where);
                count = db.delete(TABLE_NAMES[baseTable], localwhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Runs even when count is 0, so observers are told about deletes that removed nothing.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        final int match = sURIMatcher.match(uri);
        int baseTable = (match >> BASE_SHIFT); // index into TABLE_NAMES
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int count = 0;
        String localwhere;
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
                // A null where clause updates every row of the table.
                localwhere = where;
                count = db.update(TABLE_NAMES[baseTable], values, localwhere, whereArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
                final long id = ContentUris.parseId(uri);
                String IDstr = String.valueOf(id);
                localwhere = whereWithId(IDstr, where);
                count = db.update(TABLE_NAMES[baseTable], values, localwhere, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As in delete, observers of the request URI are notified whatever the count.
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    private static synchronized void dispose() {
        // Shares the class lock with getDatabase, so a connection cannot be handed out while it is
        // being closed. Clearing the field makes the next getDatabase open a new connection.
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }
    
    private static synchronized SQLiteDatabase getDatabase(Context pContext) {
        
        if (mDatabase != null) {
            return mDatabase;
        } else {
            DatabaseHelper openHelper = new DatabaseHelper(pContext, DATABASE_NAME);
            mDatabase = openHelper.getWritableDatabase();
            return mDatabase;
        }
    }
    
    private static String getDBPath(Context context){
        // Opens the connection if it is not open yet, only to find out where the file lives.
        final SQLiteDatabase db = getDatabase(context);
        return db.getPath();
    }
    /**
     * 清除所有table
     */
    public static void clearDBTable(Context context){
        final SQLiteDatabase db = getDatabase(context);
        // Table names are written out directly here, apart from "message", which comes from its
        // constant.
        db.execSQL("delete from fl");
        db.execSQL("delete from m");
        db.execSQL("delete from "+DATABASE_TABLE_MESSAGE);
        db.execSQL("delete from tl");
        // Resets the AUTOINCREMENT counters kept in sqlite_sequence, so new rows start again from
        // _id 1.
        db.execSQL("update sqlite_sequence set seq=0");
        // The tables already exist, so the CREATE TABLE IF NOT EXISTS steps do nothing. The root
        // row is inserted again into the now empty "fl", leaving it as that table's only row.
        createDatabase(db);
    }
    private static void createDatabase(SQLiteDatabase pSQLiteDatabase){
        // The tables are created before installRootFile runs, because its insert needs the "fl"
        // table.
        createFileTable(pSQLiteDatabase);
        createMediaTable(pSQLiteDatabase);
        createTaskTable(pSQLiteDatabase);
        createMessageTable(pSQLiteDatabase);
        installRootFile(pSQLiteDatabase);
    }
    /**
     * 保存本地kanbox.db文件并以用户名重命名
     * @param context
     * @param userName
     */
    public static void saveDB(Context context,String userName){
        // Without external storage the method returns without copying and without reporting
        // anything.
        if(!Common.isSDCardAvailable()){
            return;
        }
        File dirFile = new File(Const.PATH_DIR_BACKUP);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }
        // Copies the file while the cached connection may still be open.
        File source = new File(getDBPath(context));
        // The backup is named "<userName>_nornevik" in the backup directory. coverDB looks up the
        // same name.
        File dest = new File(Const.PATH_DIR_BACKUP,userName+"_"+"nornevik");
        Common.copy(source, dest);
    }
    
    /**
     * 用以用户名保存的备份文件覆盖本地kanbox.db
     * @param context
     * @param userName
     */
    public static void coverDB(Context context,String userName){
        if(!Common.isSDCardAvailable()){
            return;
        }
        // Reads the name that saveDB writes. If no backup exists for this user, nothing is closed
        // or copied.
        File source = new File(Const.PATH_DIR_BACKUP,userName+"_"+"nornevik");
        if(source.exists()){
            // The path is read before dispose, so getDBPath opens or reuses the connection at this
            // point. The dispose call that follows then closes it.
            File dest = new File(getDBPath(context));
            // Must come before the copy. Closing and clearing the cached connection leaves no open
            // connection on the file, and makes the next getDatabase open the file copied in.
            dispose();
            Common.copy(source, dest);
        }
    }
    
    /**
     * 插入根目录节点
     * @param pSQLiteDatabase
     */
    static void installRootFile(SQLiteDatabase pSQLiteDatabase){
        // The root row takes its fnid from the fingerprint of Const.PHONE_ROOT_DIR and has fpid
        // '0', fname 'root', ftype 1 and zero size and date. The values are built into the SQL
        // text rather than bound.
        final String COMMAND_INSERT_ROOT_NODE = "insert into " + DATABASE_TABLE_FILE
                + " (fnid, fpid, fname, ftype, fgcid, fsize, fdate)"
                + " values "
                + "('"
                + Common.computeFingerprint(Const.PHONE_ROOT_DIR) + "', "
                + "'0', "
                + "'root', "
                + "1, "
                + "'FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF', "
                + "0, "
                + "0)";
        pSQLiteDatabase.execSQL(COMMAND_INSERT_ROOT_NODE);
    }
    
    /**
     * 创建files表
     * @param pSQLiteDatabase
     */
    static void createFileTable(SQLiteDatabase pSQLiteDatabase) {
        // "IF NOT EXISTS" lets clearDBTable run this step again on an existing database without an
        // error.
        final String COMMAND_CREATE_FILE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FILE
                + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "fnid TEXT, "
                + "fpid TEXT, "
                + "fname TEXT, "
                + "fpath TEXT, "
                + "fhost_id INTEGER, "
                + "ftype INT1, "
                + "fgcid CHAR(64), "
                + "fsize INTEGER, "
                + "fdate INTEGER, "
                + "fshare_id INTEGER, "
                + "flan_share_id INTEGER"
                + ")";
        pSQLiteDatabase.execSQL(COMMAND_CREATE_FILE_LIST_TABLE);
        createIndex(DATABASE_TABLE_FILE, "fnid");
        createIndex(DATABASE_TABLE_FILE, "fpid");
        createIndex(DATABASE_TABLE_FILE, "ftype");
        createIndex(DATABASE_TABLE_FILE, "fname");
    }
    static void createMediaTable(SQLiteDatabase pSQLiteDatabase) {
        // Holds media rows. Unlike "fl" and "message", no createIndex calls follow it.
        final String COMMAND_CREATE_MEDIA_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_MEDIA
                + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "mmId INTEGER, "
                + "mdate INTEGER, "
                + "mstate INTEGER, "
                + "mtype INTEGER"
                + ")";
        pSQLiteDatabase.execSQL(COMMAND_CREATE_MEDIA_LIST_TABLE);
    }
    
    static void createMessageTable(SQLiteDatabase pSQLiteDatabase) {
        final String COMMAND_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_MESSAGE
                + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "content TEXT, "
                + "endtime INTEGER, "
                + "flage INTEGER, "
                + "imgurl TEXT, "
                + "msgid INTEGER, "
                + "msgtime INTEGER, "
                + "starttime INTEGER, " 
                + "title TEXT, "
                + "ver INTEGER, "
                + "weburl TEXT"
                + ")";
        pSQLiteDatabase.execSQL(COMMAND_CREATE_MESSAGE_TABLE);
        createIndex(DATABASE_TABLE_MESSAGE, "starttime");
        createIndex(DATABASE_TABLE_MESSAGE, "endtime");
        createIndex(DATABASE_TABLE_MESSAGE, "msgid"); 
    }
    
    static void createTaskTable(SQLiteDatabase pSQLiteDatabase) {
        // This table has no createIndex calls.
        final String COMMAND_CREATE_TASK_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_TASK
                + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "ttype INTEGER, "
                + "tstate INTEGER, "
                + "tnid TEXT, "
                + "tpid TEXT, "
                + "tgcid CHAR(64), "
                + "tshare_id INTEGER, "
                + "tlan_share_id INTEGER, "
                + "thost_id INTEGER, "
                + "tsize INTEGER, "
                + "tname TEXT, "
                + "tpath TEXT, "
                + "server_path TEXT, "
                + "tlastmodifydate TEXT, "
                + "tdate TEXT, "
                + "modify_file INTEGER, "
                + "imageCompress INTEGER, "
                + "imageQuality INTEGER, "
                + "imageSize INTEGER"
                + ")";
        pSQLiteDatabase.execSQL(COMMAND_CREATE_TASK_LIST_TABLE);
    }
    
    /**
     * Builds the text of a CREATE INDEX statement without running it. For ("fl", "fnid") it
     * returns "create index fl_fnid on fl (fnid);".
     */
    static String createIndex(String table, String column) {
        return "create index " + table.toLowerCase() + "_" + column + " on "
                + table + " (" + column + ");";
    }
    
    /**
     * ANDs an extra condition onto an existing clause, wrapping the extra part in parentheses so
     * any OR inside it stays grouped. For example, ("a=1", "b=2 OR c=3") gives "a=1 AND (b=2 OR
     * c=3)". A null addon returns the source clause unchanged.
     */
    private String whereWith(String source, String addon) {
        if (addon == null) {
            return source;
        }
        StringBuilder where = new StringBuilder(source);
        where.append(" AND (");
        where.append(addon);
        where.append(')');
        return where.toString();
    }
    
    private String whereWithId(String id, String addon) {
        // Starts from "_id=<id>" and adds the caller's selection only when one is given. For id
        // "5" and a null addon the result is just "_id=5".
        StringBuilder where = new StringBuilder(256);
        where.append("_id=");
        where.append(id);
        if (addon != null) {
            where.append(" AND (");
            where.append(addon);
            where.append(')');
        }
        return where.toString();
    }
    
    /**
     * The single cached connection. Access goes through the synchronized getDatabase and dispose.
     */
    private static SQLiteDatabase mDatabase;
}
