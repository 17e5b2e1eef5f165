/*
 * Moves account data from an older storage layout into the current one, but only while the current
 * user info shows no login. PushSharePreference reads the old "nornevik" preferences file. If all
 * six credential keys exist, it fills the UserInfo singleton, saves it, copies the traffic
 * counters and deletes the credential keys. If that leaves the user logged in, MediaDBHelper opens
 * the old m.db and every row in the uploaded state is batch-inserted into the current media
 * provider.
 */
package com.nornevik.wp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.provider.NornevikContent;

import java.util.ArrayList;

public class NornevikCompatibility {

    /**
     * Returns at once when already logged in. The second login check, after getUserInfo, decides
     * whether media rows are migrated too.
     */
    public static void checkoldAccountInfo() {
        if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
            return;
        }

        PushSharePreference sPushSharePreference = new PushSharePreference(Nornevik.getInstance()
                .getApplicationContext(), "nornevik");

        sPushSharePreference.getUserInfo();
        if (AppInitializer.getInstance().getUserInfoPreference().getUserInfo().isLogin()) {
            MediaDBHelper shelper = new MediaDBHelper(Nornevik.getInstance().getApplicationContext());
            SQLiteDatabase db = shelper.getReadableDatabase();
            // Reads only rows marked STATE_UPLOADED, and each one becomes one insert operation.
            String sql = "select mmId, mdate, mtype from m where mstate=" + NornevikContent.Media.STATE_UPLOADED;
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                while (cursor.moveToNext()) {
                    NornevikContent.Media sMedia = new NornevikContent.Media();
                    sMedia.mmId = cursor.getLong(0);
                    sMedia.date = cursor.getLong(1);
                    sMedia.type = cursor.getInt(2);
                    sMedia.state = NornevikContent.Media.STATE_UPLOADED;

                    ops.add(ContentProviderOperation.newInsert(NornevikContent.Media.CONTENT_URI)
                            .withValues(sMedia.toContentValues()).build());
                }

                // The whole batch is applied in one call to the provider authority. Any failure is
                // swallowed, and the old database is only read, so it stays unchanged.
                try {
                    Nornevik.getInstance().getApplicationContext().getContentResolver()
                            .applyBatch("com.nornevik.wp.provider",
                                    ops);
                } catch (Exception e) {
                }

                cursor.close();
            }

            db.close();
        }

    }

    /**
     * Thin wrapper over one private SharedPreferences file named at construction. Its getters
     * return -1, 0, null or false when a key is missing.
     */
    static class PushSharePreference {
        private Context ctx;

        private String fileName;

        public PushSharePreference(Context ctx, String fileName) {
            this.ctx = ctx;
            this.fileName = fileName;

        }

        public void removeSharePreferences(String key) {
            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePre.edit();
            editor.remove(key);
            editor.commit();
        }

        public Integer getIntValueByKey(String key) {
            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            return sharePre.getInt(key, -1);
        }

        public Long getLongValueByKey(String key) {
            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            return sharePre.getLong(key, 0l);
        }

        public String getStringValueByKey(String key) {
            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            return sharePre.getString(key, null);
        }

        public Boolean getBooleanValueByKey(String key) {

            return getBooleanValueByKey(key, false);
        }

        public Boolean getBooleanValueByKey(String key, boolean defaultValue) {

            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);

            return sharePre.getBoolean(key, defaultValue);
        }

        public void clearSharePreferences() {
            SharedPreferences sharePre = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharePre.edit();
            editor.clear();
            editor.commit();
        }

        /**
         * Does nothing unless all six keys are present, so a partial old record is never migrated.
         * Otherwise it copies the fields into UserInfo, saves them, migrates traffic, then removes
         * the credential keys so a later launch finds nothing to migrate.
         */
        public void getUserInfo() {

            if (getStringValueByKey("userName") == null
                    || getStringValueByKey("uid") == null
                    || getStringValueByKey("password") == null
                    || getStringValueByKey("upUrl") == null
                    || getStringValueByKey("upgradeUrl") == null
                    || getStringValueByKey("sid") == null) {
                return;
            }

            UserInfo userInfo = UserInfo.getInstances();
            userInfo.setErrno(0);// 设置errno为0，表示当前为登录状态
            userInfo.setUsername(getStringValueByKey("userName"));
            userInfo.setSid(getStringValueByKey("sid"));
            userInfo.setUid(getStringValueByKey("uid"));
            userInfo.setUpUrl(getStringValueByKey("upUrl"));
            userInfo.setUpgradeUrl(getStringValueByKey("upgradeUrl"));
            userInfo.setUserPassword(getStringValueByKey("password"));
            AppInitializer.getInstance().getUserInfoPreference().save();

            // 获取流量信息
            getTrafficInfo();
            // 清空userinfo
            clearUserInfo();

        }

        /**
         * Removes only the six credential keys; the traffic keys stay in the file.
         */
        private void clearUserInfo() {
            removeSharePreferences("userName");
            removeSharePreferences("uid");
            removeSharePreferences("sid");
            removeSharePreferences("upUrl");
            removeSharePreferences("upgradeUrl");
            removeSharePreferences("password");
        }

        /**
         * A missing traffic key reads as 0. setTrafficStart runs before save so the saved
         * preference includes it.
         */
        private void getTrafficInfo() {
            AppInitializer.getInstance().getNornevikPreference()
                    .setTrafficTotal(getLongValueByKey("traffic_total"));

            AppInitializer.getInstance().getNornevikPreference()
                    .setTrafficMonth(getLongValueByKey("traffic_month"));

            AppInitializer.getInstance().getNornevikPreference().setTrafficStart();
            AppInitializer.getInstance().getNornevikPreference().save();
        }

    }

    /**
     * Opens the old media database with schema version 1. An upgrade drops the table and recreates
     * it empty, losing all rows.
     */
    static class MediaDBHelper extends SQLiteOpenHelper {

        private static final int VERSION = 1;

        public static final String DATABASE_NAME = "m.db";

        public static final String TABLE_NAME = "m";
        public static final String DBSTR_MID = "mid";

        public static final String DBSTR_MMID = "mmId";
        public static final String DBSTR_MDATE = "mdate";
        public static final String DBSTR_MSTATE = "mstate";
        public static final String DBSTR_MTYPE = "mtype";

        /**
         * mid is the row key; mmId, mdate, mstate and mtype are the columns the migration query
         * reads or filters on.
         */
        public static final String COMMAND_CREATE_MEDIA_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + DBSTR_MID
                + " INTEGER PRIMARY KEY, " + DBSTR_MMID + " INTEGER, " + DBSTR_MDATE + " INTEGER, " + DBSTR_MSTATE
                + " INTEGER, " + DBSTR_MTYPE + " INTEGER)";

        public static final String COMMAND_DROP_MEDIA_LIST_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public MediaDBHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(COMMAND_CREATE_MEDIA_LIST_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(COMMAND_DROP_MEDIA_LIST_TABLE);

            onCreate(db);
        }

    }

}
