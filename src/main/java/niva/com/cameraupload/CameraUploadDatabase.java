/*
 * Stores the camera-upload app's state in a local SQLite database: source folders, discovered
 * files, allowed Wi-Fi networks and a tree of log entries. openDatabase must be called first,
 * because every query method uses the db field it sets. A file is pending while its date_copy is
 * NULL and counts as copied once date_copy is set, and the count, size, list and delete methods
 * all filter on that split. Log rows form parent and child levels through parent_id, and the
 * summary and delete methods rely on that link. The inner helper creates the schema and upgrades
 * it one version step at a time.
 */
package niva.com.cameraupload;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class CameraUploadDatabase extends Activity {
    static String ENCODED_PART_1 = "rvl86OdM6GSjnQGO9Flp+cJQ9FzZWvq5bNC2hNUOaBhT9JfngbCA+kn4eTqZPe/WrOAerK4wHLfYK8Nqy6ywtLsDdyGifxtJ0bMfyf4";
    static String ENCODED_PART_2 = "BMyU5bmbNmIQJfuMgyyLfKMkGgVZTaUeLFhKW3UWxoQexPggJ7sdGdTbhNvxc8eJ32iZK7FuuHsjie2zwBuWjP4s2gKdJsRUY5wIDAQAB";

    public static  Integer LOG_TYPE_MANUAL= 1;
    public static  Integer LOG_TYPE_WIFI= 2;
    public static  Integer LOG_TYPE_CHARGER= 3;
    public static  Integer LOG_TYPE_4= 4;
    public static  Integer LOG_TYPE_CHECK= 5;
    public static  Integer LOG_TYPE_SUMMARY= 6;
    public static  Integer LOG_TYPE_FILE_LIST= 7;
    public static  Integer LOG_TYPE_PHOTO= 8;
    public static  Integer LOG_TYPE_VIDEO= 9;
    public static  Integer LOG_TYPE_OTHER_FILE= 10;
    public static  Integer LOG_TYPE_SCAN= 11;
    public static  Integer LOG_TYPE_SCAN_RESULT= 12;
    public static  Integer LOG_TYPE_INFO= 13;
    public static  Integer LOG_TYPE_CAMERA= 14;
    public static  Integer NETWORK_TYPE_WIFI= 14;
    public static  Integer NETWORK_TYPE_MOBILE= 15;
    public static  Integer NETWORK_TYPE_UNKNOWN= 16;
    public static  Integer STATE_NONE= -1;
    public static  Integer STATE_DEBUG= -2;
    public static  Integer STATE_OK= 1;
    public static  Integer STATE_WARNING= 2;
    public static  Integer STATE_FAILED= 3;


    private final Context context;
    /**
     * Static, so the first instance that opens the database creates the one helper that every
     * later instance reuses.
     */
    private static DatabaseHelper helper;
    /**
     * Stays null until openDatabase runs, so calling any query method before that throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;
    SharedPreferences prefs;
    boolean debugLogging;


    public CameraUploadDatabase(Context context) {
        this.context = context;

        // при создании класса надо инициализировать Preferences
        prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        // Read only once here, so a later change to the "log" preference has no effect on an
        // instance that already exists.
        debugLogging=prefs.getBoolean("log", false);
    }

    /**
     * Returns a cursor already on its first row, newest _id first, or null when nothing matches,
     * and the caller must close a non-null cursor. The local_time column converts the stored date,
     * which insertLog sets with CURRENT_TIMESTAMP, into device local time.
     */
    public Cursor findLogs(int level, int parent_id) {
        String sql="SELECT *" +
                ",datetime( date" +
                " , 'localtime') local_time" +
                " FROM log WHERE level="+level+" AND parent_id="+parent_id+" ORDER BY _id DESC";

        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
            return result;
        }
        result.close();
        return null;
    }

    public Integer insertLog(Integer log_type,Integer subtype,Integer level,Integer parent_id,String message,Long size,Long duration,Integer files_qty,double speed) {
        // т.к. мы не знаем _id записи при вставке, придется сделать 3-шаговый алгоритм с заменой сообщения
        Integer r = new Random().nextInt();

        // Doubling each quote keeps the text inside the single-quoted SQL literal, so "it's"
        // becomes "it''s". A null message throws here, before anything is written.
        message=message.replace("'", "''");

        String sql = "INSERT INTO log " +
                "(type, subtype, date, level, parent_id, message, size, duration, files_qty, speed) " +
                "VALUES " +
                " (" + log_type+", "+subtype+", CURRENT_TIMESTAMP, "+level+","+parent_id+",'"+message+r+"'"+","+size+","+duration+","+files_qty+","+speed+")";
        db.execSQL(sql);
        // найти запись
        String select="SELECT * FROM log WHERE message = '"+message+r+"'";
        Cursor result = db.rawQuery(select, null);
        // The row is positioned before the UPDATE below removes the suffix, and its _id is read
        // after that.
        result.moveToFirst();
        // изменить
        String upd="UPDATE  log SET message = '"+message+"' WHERE message='"+message+r+"'";
        db.execSQL(upd);
        int id = result.getInt(result.getColumnIndex("_id"));
        result.close();
        return id;
    }



    public void openDatabase() {
        // The helper keeps the context of the instance that created it. Being an inner class, it
        // also reads that instance's debugLogging flag.
        if (helper == null) {
            helper = new DatabaseHelper(context, "CameraUpload.db", null, 3);
        }
        // Creates the file on first use, or runs onUpgrade when the stored version is below 3.
        this.db = helper.getWritableDatabase();

    }

    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Applies exactly one version step. Going from 1 to 2 adds the log table. Going from 2 to
         * 3 rebuilds log, which discards every existing log entry. It also rebuilds folder_list so
         * that it gains a uri column. Any other pair of versions runs onCreate.
         */
        void upgradeStep(SQLiteDatabase db, int oldVersion, int newVersion) {
            //now check oldVersion and newVersion for values, and act accordingly
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "type  INTEGER," +
                        "subtype  INTEGER," +
                        "network_type  INTEGER," +
                        "date  DATETIME," +
                        "level  INTEGER," +
                        "parent_id  INTEGER," +
                        "message  VARCHAR(255)," +
                        "size  INTEGER," +
                        "duration  INTEGER," +
                        "files_qty  INTEGER," +
                        "speed  REAL);");
            } else if (oldVersion == 2 && newVersion == 3) {
                db.execSQL( "DROP TABLE IF EXISTS log" );
                db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "type  INTEGER," +
                        "subtype  INTEGER," +
                        "network_type  INTEGER," +
                        "date  DATETIME," +
                        "level  INTEGER," +
                        "parent_id  INTEGER," +
                        "message  VARCHAR(255)," +
                        "size  INTEGER," +
                        "duration  INTEGER," +
                        "files_qty  INTEGER," +
                        "speed  REAL);");


                // SQLite cannot add a column with this layout in place, so the old table is
                // renamed, recreated, copied over and dropped. Rows that are copied keep their
                // path, name and settings, and their uri stays NULL.
                db.execSQL( "ALTER TABLE folder_list RENAME TO folder_list_old" );

                db.execSQL( "CREATE TABLE folder_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,path  VARCHAR(255) UNIQUE,uri  VARCHAR(255),name  VARCHAR(255),settings  INTEGER);" );

                db.execSQL( "INSERT INTO folder_list (path, name, settings) SELECT path, name, settings FROM folder_list_old" );

                db.execSQL( "DROP TABLE folder_list_old" );






            } else {
                //no specific upgrade path, create the tables
                onCreate( db );
            }
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            // The UNIQUE constraints here are what make insertFolder, addWifi and addFile hit
            // constraint errors on duplicates. file_list treats a file as a duplicate when it has
            // the same file_name and the same date_file_UNIQ.
            String sql = "CREATE TABLE folder_list (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "path  VARCHAR(255) UNIQUE," +
                    "uri  VARCHAR(255)," +
                    "name  VARCHAR(255)," +
                    "settings  INTEGER);";
            db.execSQL(sql);
            sql = "CREATE TABLE file_list (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "path  VARCHAR(255)," +
                    "path_extra  VARCHAR(255)," +
                    "file_name  VARCHAR(255)," +
                    "file_size  INTEGER," +
                    "date_file  DATETIME," +
                    "date_file_UNIQ  DATETIME," +
                    "date_copy  DATETIME," +
                    "settings  INTEGER, " +
                    "UNIQUE(file_name, date_file_UNIQ));";
            db.execSQL(sql);
            sql = "CREATE TABLE wifi_list (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ssid  VARCHAR(255) UNIQUE," +
                    "settings  INTEGER);";
            db.execSQL(sql);
            sql = "CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "type  INTEGER," +
                    "subtype  INTEGER," +
                    "network_type  INTEGER," +
                    "date  DATETIME," +
                    "level  INTEGER," +
                    "parent_id  INTEGER," +
                    "message  VARCHAR(255)," +
                    "size  INTEGER," +
                    "duration  INTEGER," +
                    "files_qty  INTEGER," +
                    "speed  REAL);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // конкретные пути миграции
            if (debugLogging) {
                Log.w("CamUp","Обновление базы данных с версии "
                        + oldVersion + " до версии " + newVersion);
            }

            // сделаем цепочку обновлений по шагам
            while ( oldVersion < newVersion )  {
                upgradeStep( db, oldVersion, oldVersion + 1 );
                oldVersion++;
            }


        }

    }


    public void markFileCopied(int file_id) {
        // Setting date_copy moves the file from the pending set to the copied set.
        String ins="UPDATE  file_list SET date_copy = CURRENT_TIMESTAMP WHERE _id="+file_id ;
        db.execSQL(ins);
    }

    public void updateLogNetworkType(int log_id, Integer rd_type) {
        String ins="UPDATE  log SET network_type = "+rd_type+" WHERE _id="+ log_id;
        db.execSQL(ins);
    }

    public void deleteFolder(Integer fol_id) {
        String sql;

        // get path
        sql="SELECT _id, path FROM folder_list WHERE _id= "+fol_id;
        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
            String path = result.getString(result.getColumnIndex("path"));
            // Only pending files under the folder are removed, so copied files keep counting
            // toward countCopiedFiles. For the path "/sdcard/DCIM" the pattern is
            // "/sdcard/DCIM/%".
            sql="DELETE FROM file_list WHERE path LIKE ? AND date_copy IS NULL";
            db.execSQL(sql, new Object[]{path + "/%"});
        }
        result.close();

        // Runs even when no folder row was found, in which case it deletes nothing.
        sql="DELETE FROM folder_list WHERE _id = "+ fol_id;
        db.execSQL(sql);
    }

    public void insertFolder(String new_item) {
        // The path is stored as both path and name, and settings starts at 0.
        String ins="INSERT INTO folder_list (path,name, settings) VALUES  ( ?,?, 0)";
        try {
            db.execSQL(ins, new Object[]{new_item, new_item});
        }
        catch (SQLiteConstraintException ignored) {
            if (debugLogging) {
                Log.d(CameraUploadUtils.TAG, "DB_main. Duplicate!");
            }
        }
    }

    public void updateFolderUri(String folder, String uri) {
        String ins="UPDATE  folder_list SET uri = ? WHERE path=?";
        db.execSQL(ins, new Object[]{uri, folder});
    }

    public Integer getLogType(Integer log_id) {
        String sql="SELECT type FROM log WHERE  _id="+log_id;
        // Stays -1 when no log row has this id.
        int ret=-1;
        Cursor result = db.rawQuery(sql, null);
        if (result.moveToFirst()) {
            ret=result.getInt(0);
        }
        result.close();
        return ret;
    }

    public ArrayList<String> getFolderPaths() {
        String sql;
        sql = "SELECT path FROM folder_list ";

        Cursor result = db.rawQuery(sql, null);

        ArrayList<String> arrayList = new ArrayList<>();
        if (result.moveToFirst()) {
            do {
                // add the data
                arrayList.add(result.getString(result.getColumnIndex("path")));
            } while (result.moveToNext());
        } else {
            // When no folders are stored, the list holds one placeholder text instead, so callers
            // never receive an empty list.
            arrayList.add(context.getString(R.string.folder_not_selected));
        }
        result.close();
        return arrayList;

    }

    public void deleteWifi(int wifi_id) {
        String sql;
        sql="DELETE FROM wifi_list WHERE _id = "+ wifi_id;
        db.execSQL(sql);
    }

    /**
     * Runs the SQL string built by the caller exactly as given. Any SQLiteException, including a
     * duplicate on UNIQUE(file_name, date_file_UNIQ), is swallowed and only logged when debug
     * logging is on.
     */
    public void addFile(String inserts) {
        if (debugLogging) {
            Log.d(CameraUploadUtils.TAG, "DB_main. addFiles");
        }
        try {
            db.execSQL(inserts);
        }
        catch (SQLiteException e) {
            if (debugLogging) {
                Log.d(CameraUploadUtils.TAG, "DB_main. File Duplicate! Exception=" + e.getMessage());
            }
        }
    }

    public Cursor getFolders() {
        // Every row gets a constant is_check column of 0. Like the other cursor getters, this
        // returns null when there are no rows.
        String sql = "SELECT _id, path, 0 as is_check FROM folder_list ";
        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
            return result;
        }
        result.close();
        return null;
    }


    /**
     * Lists up to 100 of the newest log rows at the given level. summary_subtype is the highest
     * subtype among the row's children; a row whose parent_id is -1 is also counted itself.
     * Filesqty_top counts the children whose type is photo, video or other file (8, 9 or 10).
     */
    public Cursor getLogSummaries(int level) {
        String sql;
        sql="SELECT a.*" +
                ",datetime( a.date" +
                " , 'localtime') local_time" +
                ", (SELECT MAX(subtype) FROM log b " +
                " WHERE b.parent_id=a._id OR (b.parent_id=-1 AND b._id=a._id) " +
                ") summary_subtype"+

                ",(SELECT count(_id) FROM log c WHERE c.parent_id=a._id AND (c.type="+LOG_TYPE_PHOTO +" OR c.type="+LOG_TYPE_VIDEO  +" OR c.type="+LOG_TYPE_OTHER_FILE+") ) Filesqty_top";

        sql=sql+
                " FROM "+"log"+" a WHERE "+"level"+"="+level+
                (prefs.getBoolean("show_file_scan_event", false)? "" : " AND type!= "+LOG_TYPE_SCAN)+
                " ORDER BY "+"_id"+" DESC LIMIT 100";
        Cursor result = db.rawQuery(sql, null);

       if (result.moveToFirst()) {
            return result;
        }
        result.close();
        return null;
    }


    public void addWifi(String ssid) {
        String ins="INSERT INTO wifi_list (ssid) VALUES  ( ?)";
        try {
            db.execSQL(ins, new Object[]{ssid});
        }
        catch (SQLiteConstraintException  e) {
            if (debugLogging) {
                Log.d(CameraUploadUtils.TAG, "addWifi. Duplicate!");
            }
        }
    }

    public Cursor getWifiNetworks() {
        String  sql = "SELECT _id, ssid, 0 as is_check FROM wifi_list ";

        // если программа не куплена, то выдаем первый SSID "наугад"
        Boolean isPurchased = prefs.getBoolean("isPurchased", false);
        if (!isPurchased) {
            // The query has no ORDER BY, so when only one row is returned SQLite decides which one
            // it is.
            sql+=" LIMIT 1";
        }

        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
            return result;
        }
        result.close();
        return null;
    }

    public void deleteLog(int log_id) {
        String sql;
        // 1. удалить все дочерние записи
        sql="DELETE FROM log WHERE parent_id="+ log_id;
        db.execSQL(sql);

        // 2. удалить запись по ID
        sql="DELETE FROM log WHERE _id="+ log_id;
        db.execSQL(sql);
    }

    public boolean wifiExists(String SSID) {
        boolean ret=false;
        String sql = "SELECT count(ssid) count FROM wifi_list WHERE ssid = ? ";
        // String.valueOf turns a null SSID into the text "null", which is then compared as an
        // ordinary value.
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(SSID)});

        if (result.moveToFirst()) {
            if (result.getInt(result.getColumnIndex("count"))>0) {
                ret=true;
            }
        }
        result.close();
        return ret;
    }

    /**
     * Empties the pending set and keeps every copied row.
     */
    public void deleteUncopiedFiles() {
        String sql;
        sql="DELETE FROM file_list WHERE date_copy IS NULL";
        db.execSQL(sql);
    }

    public boolean isFileCopied(String filename) {
        boolean ret=false;
        // The argument is matched against the path column, not file_name.
        String sql="SELECT * FROM file_list WHERE path=? AND date_copy IS NOT NULL";
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(filename)});
        if (result.moveToFirst()) {
            // True only when exactly one copied row has this path, so two or more matching rows
            // give false.
            if (result.getCount() == 1) {
                ret=true;
            }
        }
        result.close();
        return ret;
    }

    public Integer countPendingFiles() {
        int ret=0;
        // count(path) skips rows whose path is NULL.
        String sql = "SELECT count(path) count FROM file_list WHERE date_copy IS NULL ";
        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
                ret = result.getInt(result.getColumnIndex("count"));
        }
        result.close();
        return ret;
    }

    public String getFolderUri(String folder) {
        String sql="SELECT uri FROM folder_list WHERE  path=?";
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(folder)});

        // Returns null both when no folder has this path and when the folder's uri column is NULL.
        if (result.moveToFirst()) {
            String uri = result.getString(0);
            result.close();
            return uri;
        }
        result.close();
        return null;
    }

    public long getPendingFilesSize() {
        long ret=0;
        String sql = "SELECT SUM(file_size) size FROM file_list WHERE date_copy IS NULL ";
        Cursor result = db.rawQuery(sql, null);

        if (result.moveToFirst()) {
            ret = result.getLong(result.getColumnIndex("size"));
        }
        result.close();
        return ret;
    }

    /**
     * Resets every row with this path, so all of them become pending again.
     */
    public void markFileNotCopied(String path) {
        String fix="UPDATE  file_list SET date_copy = NULL WHERE path=?";

        db.execSQL(fix, new Object[]{path});
    }

    public int getFileIdByName(String path) {
        // Only pending rows match. The query has no ORDER BY, so when several rows match, the
        // first row SQLite returns decides the id, and -1 means none matched.
        String sql="SELECT _id FROM file_list WHERE file_name=? AND date_copy IS NULL";
        if (debugLogging) {
            Log.w("CamUp","DB_main, getFileIdByName ");
        }
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(path)});
        if (debugLogging) {
            Log.w("CamUp","DB_main, getFileIdByName . cursor="+result.getCount());
        }

        int ret = -1;
        if (result.moveToFirst()) {
            if (debugLogging) {
                Log.w("CamUp","DB_main, getFileIdByName . id="+result.getInt(0));
            }
            ret = result.getInt(0);
        }
        result.close();
        if (debugLogging) {
            Log.w("CamUp","DB_main, getFileIdByName . return="+ret);
        }

        return ret;
    }

    public Integer countCopiedFiles() {
        String sql;
        Integer ret = 0;
        sql = "SELECT count(path) count FROM file_list WHERE date_copy IS NOT NULL ";
        Cursor result = db.rawQuery(sql, null);


        if (result.moveToFirst()) {
                ret = result.getInt(result.getColumnIndex("count"));
        }
        result.close();
        return ret;
    }

    public void recreateFileTable() {
        String sql;
        // Dropping the table also erases the copied history, so afterwards countCopiedFiles is 0
        // and isFileCopied is false until new rows are added.
        db.execSQL( "DROP TABLE IF EXISTS file_list" );
        sql = "CREATE TABLE file_list (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "path  VARCHAR(255)," +
                "path_extra  VARCHAR(255)," +
                "file_name  VARCHAR(255)," +
                "file_size  INTEGER," +
                "date_file  DATETIME," +
                "date_file_UNIQ  DATETIME," +
                "date_copy  DATETIME," +
                "settings  INTEGER, " +
                "UNIQUE(file_name, date_file_UNIQ));";
        db.execSQL(sql);
    }




    public Cursor getPendingFiles() {
        String sql;

        String preferences_extra=prefs.getString("select_dest_template", "");

        // the subfolder template is passed as a bound strftime format
        String extra=preferences_extra.equals("")?"path_extra":"strftime(?, date_file)";
        // The oldest files come first. The cursor returns null when nothing is pending.
        sql = "SELECT _id, path, file_name, "+extra+" subfolder FROM file_list WHERE date_copy IS NULL ORDER BY date_file ASC";



        Cursor result = db.rawQuery(sql, preferences_extra.equals("") ? null : new String[]{preferences_extra});
        if (result.moveToFirst()) {
            return result;
        }
        result.close();
        return null;
    }

    public void markAllFilesCopied() {
        // There is no WHERE clause, so every file, pending or not, gets the current time as its
        // date_copy.
        String fix="UPDATE  file_list SET date_copy = CURRENT_TIMESTAMP";

        db.execSQL(fix);
    }

    public void recreateLogTable() {
        String sql;
        // Erases every log entry and recreates the same schema as onCreate.
        db.execSQL( "DROP TABLE IF EXISTS log" );
        sql="CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type  INTEGER," +
                "subtype  INTEGER," +
                "network_type  INTEGER," +
                "date  DATETIME," +
                "level  INTEGER," +
                "parent_id  INTEGER," +
                "message  VARCHAR(255)," +
                "size  INTEGER," +
                "duration  INTEGER," +
                "files_qty  INTEGER," +
                "speed  REAL);";
        db.execSQL(sql);
    }
}
