/*
 * Generic single-table data service: subclasses name the table, its columns, its id column and the
 * create statements, and this class does the SQLite work. The constructor builds an open helper
 * that runs createTables when the database file is first created and upgradeTables when the
 * version changes. Each insert, update, delete and query method opens a database handle through
 * the helper, performs one operation on getTableName and closes the handle before returning.
 * Insert and query failures are logged and turned into -1 or null, while update and delete let SQL
 * exceptions reach the caller.
 */
package com.mividex.slotapi.ext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mividex.support.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CoreDBService extends DatabaseBase {
    private static final String logTag = CoreDBService.class.getSimpleName();

    private SQLiteOpenHelper dbHelper;
    /**
     * Schema version handed to the helper at construction; getVersion can be overridden, and
     * raising its value makes the helper run upgradeTables on the next open.
     */
    private int version = 1;

    public abstract String getIdColumn();

    public abstract String getTableName();

    public abstract String[] getColumnNames();

    public abstract String[] getTableNames();

    public abstract String[] getCreateStatements();


    public int getVersion() {
        return version;
    }

    /**
     * Connects the platform's open lifecycle to this class: first creation runs createTables and a
     * version change runs upgradeTables, both on the database the helper passes in.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgradeTables(db, oldVersion, newVersion);
        }
    }

    public static String getDbPath() {
        return null;
    }

    public CoreDBService(Context context) {
        // getDatabaseName and getVersion are called from the constructor, so overrides must not
        // rely on subclass fields, which are not yet assigned at this point.
        dbHelper = new OpenHelper(context, getDatabaseName(), null, getVersion());
    }

    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        String[] columns = getColumnNames();
        // Iterates over a copy of the key set so that removing entries from values does not
        // disturb the loop; keys missing from getColumnNames are removed from the caller's own
        // object.
        for (String one : new ArrayList<String>(values.keySet())) {
            if (!JoinUtils.contains(columns, one)) {
                values.remove(one);
            }
        }

        try {
            // Returns the number of rows changed; SQL errors propagate to the caller after the
            // handle is closed in finally.
            return db.update(getTableName(), values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase result = null;
        try {
            // If the writable database cannot be opened, the failure is logged and a readable
            // handle is returned instead, so a later write on it can fail.
            result = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Logger.warn(logTag, e.getLocalizedMessage());
            result = dbHelper.getReadableDatabase();
        }
        return result;
    }

    public int delete(String whereClause, String[] whereArgs) throws SQLException {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(getTableName(), whereClause, whereArgs);
        } catch (SQLException e) {
            throw e;
        } finally {
            db.close();
        }
    }

    public long insert(ContentValues values) throws SQLException {
        long result = -1;
        SQLiteDatabase db = getWritableDatabase();
        try {
            // insertOrThrow raises on a constraint or SQL error; any exception here is logged and
            // result stays -1, which is how callers detect a failed insert.
            result = db.insertOrThrow(getTableName(), null, values);
        } catch (Exception e) {
            Logger.warn(logTag, e.getLocalizedMessage());
        } finally {
            // Each operation closes the handle it obtained; the helper opens the database again on
            // the next get call.
            db.close();
        }
        return result;
    }

    public long insertRecord(DbRecord record) throws SQLException {
        String[] columns = getColumnNames();
        List<String> cols = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        // Only columns the record actually holds are inserted, each value turned into a string by
        // getString, so a key mapped to null is stored as an empty string; e.g. {media_id=5, x=1}
        // yields columns [media_id] and values ["5"].
        for (int i = 0; i < columns.length; i++) {
            if (record.containsKey(columns[i]))//如果不存在，则不插入
            {
                cols.add(columns[i]);
                vals.add(record.getString(columns[i]));
            }
        }

        String[] _colums = new String[cols.size()];
        String[] _vals = new String[vals.size()];
        return insertValues(cols.toArray(_colums), vals.toArray(_vals));
    }

    public long insertValues(String[] columns, String[] values) throws SQLException {
        // columns and values are paired by index, so values needs at least as many entries as
        // columns.
        ContentValues _values = new ContentValues(columns.length);
        for (int i = 0; i < columns.length; i++) {
            _values.put(columns[i], values[i]);
        }
        return insert(_values);
    }

    protected Map<String, DbRecord> cursorToMap(Cursor c, String key) {
        // A LinkedHashMap keeps the cursor's row order; rows sharing a key value replace the
        // earlier record, and a missing key column files the record under an empty string.
        Map<String, DbRecord> map = new LinkedHashMap<>();
        while (c.moveToNext()) {
            DbRecord record = cursorToRecord(c);
            map.put(record.getString(key), record);
        }
        return map;
    }

    protected Map<String, DbRecord> cursorToMap(Cursor c) {
        return cursorToMap(c, getIdColumn());
    }

    public List<DbRecord> queryList(String selection, String[] selectionArgs) throws SQLException {
        return queryList((String[]) null, selection, selectionArgs);
    }

    public List<DbRecord> queryList(String selection, String[] selectionArgs,
                                    String groupBy, String having, String orderBy) throws SQLException {
        return queryList(null, selection, selectionArgs, groupBy, having, orderBy);
    }

    public List<DbRecord> queryList(boolean distinct, String selection,
                                    String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
        return queryList(distinct, null, selection, selectionArgs, groupBy, having, orderBy);
    }

    public List<DbRecord> queryList(boolean distinct, String[] columns, String selection,
                                    String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
        SQLiteDatabase db = getReadableDatabase();
        List<DbRecord> list = null;
        try {
            // The final null means no row limit; any exception, including one from cursorToList,
            // is logged and the method returns null, while a query with no rows gives an empty
            // list.
            Cursor c = db.query(distinct, getTableName(), columns, selection, selectionArgs,
                    groupBy, having, orderBy, null);
            list = cursorToList(c);
            c.close();
        } catch (Exception e) {
            Logger.warn(logTag, e.getLocalizedMessage());
        }
        db.close();
        return list;
    }

    public List<DbRecord> queryList(String[] columns, String selection,
                                    String[] selectionArgs) throws SQLException {
        return queryList(columns, selection, selectionArgs, null, null, null);
    }

    public List<DbRecord> queryList(String[] columns, String selection,
                                    String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
        return queryList(false, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public DbRecord queryOne(String selection, String[] selectionArgs) throws SQLException {
        return queryOne(null, selection, selectionArgs);
    }

    public DbRecord queryOne(String selection, String[] selectionArgs,
                             String groupBy, String having, String orderBy) throws SQLException {
        return queryOne(null, selection, selectionArgs, groupBy, having, orderBy);
    }

    public DbRecord queryOne(String[] columns, String selection,
                             String[] selectionArgs) throws SQLException {
        return queryOne(columns, selection, selectionArgs, null, null, null);
    }

    public DbRecord queryOne(String[] columns, String selection,
                             String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
        SQLiteDatabase db = getReadableDatabase();
        DbRecord r = null;
        try {
            Cursor c = db.query(getTableName(), columns, selection, selectionArgs,
                    groupBy, having, orderBy);
            // Only the first row is read, so orderBy decides which match is returned; no rows or
            // an error give null.
            r = c.moveToNext() ? cursorToRecord(c) : null;
            c.close();
        } catch (Exception e) {
            Logger.warn(logTag, e.getLocalizedMessage());
        }
        db.close();
        return r;
    }

    /**
     * Every listed table is dropped and recreated whatever the old and new versions are, so stored
     * rows do not survive a version change.
     */
    protected void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        String[] tableNames = getTableNames();
        for (String name : tableNames) {
            db.execSQL("drop table if exists " + name);
        }

        createTables(db);
    }

    protected void createTables(SQLiteDatabase db) {
        String[] createStartements = getCreateStatements();
        for (String one : createStartements) {
            db.execSQL(one);
        }
    }

    public int deleteMatching(DbRecord record) throws SQLException {
        List<String> keys = new ArrayList<String>();
        keys.addAll(record.keySet());

        List<String> guards = new ArrayList<String>(keys.size());
        List<String> args = new ArrayList<String>(guards.size());
        String[] columns = getColumnNames();

        // Only keys that are table columns become conditions, and their values are compared as
        // strings taken from getString.
        for (String key : keys) {

            if (JoinUtils.contains(columns, key)) {
                guards.add(key);
                args.add(record.getString(key));
            }
        }

        //以1=1结尾，使最后一个列也带上"=?"，且没有匹配的列时条件依然有效
        guards.add("1=1");
        // For keys media_id and alias the join gives "media_id=? and alias=? and 1=1" with two
        // arguments; with no matching keys the clause is just "1=1", which matches every row.
        String jointStr = JoinUtils.join(guards.toArray(), "=? and ");
        String[] argsArr = new String[args.size()];
        return delete(jointStr, args.toArray(argsArr));
    }
}
