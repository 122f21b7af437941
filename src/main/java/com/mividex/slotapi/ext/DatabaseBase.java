/*
 * Shared base for the table services: it names the default database file and converts between
 * DbRecord maps, ContentValues and cursor rows, while subclasses supply the readable and writable
 * database handles.
 */
package com.mividex.slotapi.ext;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DatabaseBase {

    protected  abstract SQLiteDatabase getReadableDatabase();

    protected abstract SQLiteDatabase getWritableDatabase();

    private static final String DB_NAME = "core.db";

    protected  String getDatabaseName()
    {
        return DB_NAME;
    }

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A null record gives null; keys absent from the record are still put, as empty strings,
     * because getString maps a missing value to "".
     */
    public static ContentValues selectValues(DbRecord record,String... keys)
    {
        ContentValues values = null;
        if (record!=null)
        {
            values = new ContentValues();
            for(String key:keys)
            {
                values.put(key,record.getString(key));
            }
        }
        return values;
    }


    /**
     * Keys absent from values are stored with a null value rather than skipped; a null values
     * argument gives null.
     */
    public static DbRecord selectRecord(ContentValues values,String... keys)
    {
        DbRecord record = null;
        if (values!=null)
        {
            record = new DbRecord();
            for(String key:keys)
            {
                record.put(key,values.get(key));
            }
        }
        return record;
    }

    public static DbRecord toRecord(ContentValues values)
    {
        DbRecord record = null;
        if (values!=null)
        {
            record = new DbRecord();
            Set<Map.Entry<String,Object>> valueSet = values.valueSet();
            for(Map.Entry<String,Object> entry:valueSet)
            {
                record.put(entry.getKey(),entry.getValue());
            }
        }
        return record;
    }

    /**
     * Every value is written in its string form, so numbers and other objects lose their type in
     * the resulting ContentValues.
     */
    public static ContentValues toContentValues(DbRecord record)
    {
        ContentValues values=null;

        if(record!=null)
        {
            values=new ContentValues();
            Set<String> keys=record.keySet();
            for(String key:keys)
            {
                values.put(key,record.getString(key));
            }
        }
        return values;

    }

    /**
     * Reads from the cursor's current position to its end and leaves the cursor open for the
     * caller to close.
     */
    public List<DbRecord> cursorToList (Cursor cursor)
    {
        List<DbRecord> list = new ArrayList<>();
        while (cursor.moveToNext())
        {
            DbRecord ar = cursorToRecord(cursor);
            list.add(ar);
        }
        return list;
    }

    /**
     * Each column is read with getString, so a record built here holds string values keyed by
     * column name.
     */
    public DbRecord cursorToRecord(Cursor cursor)
    {
        DbRecord DbRecord = new DbRecord();
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            DbRecord.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return DbRecord;
    }

}
