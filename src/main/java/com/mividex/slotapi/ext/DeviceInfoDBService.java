/*
 * Device-table service built on CoreDBService: it supplies the t_device_info schema and column
 * list and adds address-keyed operations. saveDevice stamps the current time into the record-date
 * column and then inserts or updates depending on whether a row with that address exists, and
 * getLatest uses that stamp to pick the most recent row. The schema puts no unique constraint on
 * the address, so lookups by address take the first row the query returns.
 */
package com.mividex.slotapi.ext;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

/**
 * 对设备表操作的数据服务
 */
public class DeviceInfoDBService extends CoreDBService {
    public static final String TAG = DeviceInfoDBService.class.getSimpleName();

    /**
     * 数据库名称
     */
    public static final String DB_NAME2 = "dev.db";
    public static final String TABLE_NAME = "t_device_info";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MEDIA_ID = "media_id";
    public static final String COLUMN_AUTH_CODE = "auth_code";
    public static final String COLUMN_RECORD_DATE = "recorde_date";
    public static final String COLUMN_ADDRESS = "adress";
    public static final String COLUMN_ALIAS = "alias";

    public DeviceInfoDBService(Context context) {
        super(context);
    }

    public DbRecord findByAddress(String adress) {
        return queryOne(COLUMN_ADDRESS + "=?", new String[]{adress});
    }

    @Override
    public String[] getCreateStatements() {
        // The record date is an integer column holding milliseconds, and media_id is the only
        // not-null data column, so an insert without it fails and insert reports -1.
        return new String[]{String.format(
                "create table if not exists %s(%s integer primary key autoincrement,%s text not null,%s text default '',%s integer,%s text,%s text)",
                getTableName(), COLUMN_ID, COLUMN_MEDIA_ID, COLUMN_AUTH_CODE,
                COLUMN_RECORD_DATE, COLUMN_ADDRESS, COLUMN_ALIAS)};
    }

    @Override
    public String[] getTableNames() {
        return new String[]{TABLE_NAME};
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * 保存设备信息
     */
    public boolean saveDevice(ContentValues values) {
        boolean result = true;
        if (values.containsKey(COLUMN_ADDRESS)) {
            // The timestamp is put into the caller's ContentValues, which update may also strip of
            // keys that are not table columns.
            values.put(COLUMN_RECORD_DATE, Long.valueOf(System.currentTimeMillis()));
            // If a row with this address exists, every row with that address is updated; otherwise
            // a new row is inserted. Insert signals failure with -1 and update with 0 rows
            // changed.
            if (queryOne(COLUMN_ADDRESS + "=?", new String[]{values.getAsString(COLUMN_ADDRESS)}) == null) {

                if (insert(values) <= -1) {
                    result = false;
                }

            } else {
                if (update(values, COLUMN_ADDRESS + "=?", new String[]{values.getAsString(COLUMN_ADDRESS)}) <= 0) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String getIdColumn() {
        return COLUMN_ID;
    }

    /**
     * 根据内容删除记录
     * <p>
     * 需要values中包含adress
     */
    public boolean removeByAddress(ContentValues values) {
        boolean result = true;
        if (values.containsKey(COLUMN_ADDRESS)) {
            // Succeeds only when at least one row with the given address was deleted.
            if (delete(COLUMN_ADDRESS + "=?", new String[]{values.getAsString(COLUMN_ADDRESS)}) <= 0) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String[] getColumnNames() {
        return new String[]{COLUMN_ID, COLUMN_MEDIA_ID, COLUMN_AUTH_CODE, COLUMN_RECORD_DATE,
                COLUMN_ADDRESS, COLUMN_ALIAS};
    }

    /**
     * 获取最近打开的设备
     */
    public DbRecord getLatest() {
        // Reads every row ordered by record date, newest first, and keeps the first; null when the
        // query fails or the table is empty.
        List<DbRecord> recordRecordList = queryList(false, null,
                null, null, null, COLUMN_RECORD_DATE + " desc");

        return (recordRecordList != null && recordRecordList.size() > 0) ? recordRecordList.get(0) : null;
    }

    /**
     * 获取所有的设备信息
     */
    public List<DbRecord> getAll() {
        return queryList(null, null);
    }
}
