/*
 * Copies a SQLite database bundled as an app asset into the app's database directory, optionally
 * restoring its bytes with ByteReverser on the way, and wraps it with generic insert, update,
 * delete and query helpers. Call ensureDatabase before the other methods: it copies the asset when
 * the file will not open read-only or the stored install marker does not match databaseVersion.
 * The copy writes that marker only after the new file opens. The helpers get a database from
 * SQLiteOpenHelper, run one statement, close it and return counts, strings, string lists, or
 * ScanRecord and Row objects keyed by the requested field names.
 */
package com.dorrero.android.brandmark.core.backend;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrero.android.brandmark.core.db.records.Row;
import com.dorrero.android.brandmark.core.db.records.ScanRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BrandmarkDatabaseHelper extends SQLiteOpenHelper {

    /**
     * One name serves three roles: the asset to copy, the file under the app's database directory,
     * and the name handed to SQLiteOpenHelper.
     */
    public final static String databaseName = "brandmarkbackendlib.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to decide on onUpgrade or
     * onDowngrade. checkInstallVersion compares it with the preference marker, so raising it
     * forces a fresh copy.
     */
    private final static int databaseVersion = 14;
    /**
     * Key in the private "information" preferences that holds the version of the last copy that
     * opened.
     */
    private final static String databaseCodeKey = "installed";
    private final String tablePrefix = "a";
    private final Context context;

    /**
     * True when the marker matched at construction, or when the last copyDatabase produced a file
     * that opens. ensureDatabase skips copying only while this is true.
     */
    private boolean databaseReady = false;
    /**
     * When true, each chunk read from the asset goes through ByteReverser before it is written.
     */
    private boolean unscrambleOnCopy = false;

    public BrandmarkDatabaseHelper(Context context, boolean unscrambleOnCopy) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
        this.unscrambleOnCopy = unscrambleOnCopy;
        // Only the preference marker is read here; no database file is opened or created until a
        // later call.
        databaseReady = checkInstallVersion();
    }

    /**
     * True only when the stored marker already equals databaseVersion. The marker is written by
     * copyDatabase once a copy opens, so every helper built after an install or version change
     * reports false until then. A non-int marker is removed, and the next construction also
     * returns false.
     */
    private boolean checkInstallVersion() {
        // Without a context no preferences can be read, so the database counts as not installed.
        if (this.context == null)
            return false;
        SharedPreferences sp = this.context.getSharedPreferences("information", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        int code = -1;

        if (sp.contains(databaseCodeKey)) {
            try {
                code = sp.getInt(databaseCodeKey, -1);
            } catch (ClassCastException ex) {
                editor = sp.edit();
                editor.remove(databaseCodeKey);
            }
        }
        if (editor != null) {
            editor.apply();
        }
        return code == databaseVersion;
    }

    /**
     * Reports whether a file exists at the database path and opens read-only, closing it again. It
     * does not look at the tables inside.
     */
    private boolean checkDatabase() {
        SQLiteDatabase checkDB;
        try {
            String myPath = context.getDatabasePath(databaseName).getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            if (checkDB == null) {
                return false;
            }
        } catch (SQLiteException e) {
            return false;
        }
        checkDB.close();
        return true;
    }

    /**
     * Streams the asset in 1024-byte chunks over whatever file is at the database path, replacing
     * its contents.
     */
    private void copyDatabase() throws IOException {
        InputStream myInput = context.getAssets().open(databaseName);
        String outFileName = context.getDatabasePath(databaseName).getPath();
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            // Each chunk is reordered on its own, so the block pattern in ByteReverser starts over
            // at the beginning of every chunk that read returns.
            if (unscrambleOnCopy)
                ByteReverser.reverseBlocks(buffer, length, 5, 10);
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        // databaseReady stays true only if the copied file opens as a database; only then is the
        // install marker written.
        databaseReady = checkDatabase();
        if (databaseReady)
            context.getSharedPreferences("information", Context.MODE_PRIVATE).edit().putInt(databaseCodeKey, databaseVersion).apply();
    }

    /**
     * Creates nothing; the tables come from the copied asset. ensureDatabase calls
     * getReadableDatabase first, which may create an empty file here before copyDatabase
     * overwrites it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Sends a lower version through the same path as an upgrade, instead of the default downgrade
     * behaviour, which throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Drops the listed tables and calls the empty onCreate, leaving those tables gone. The version
     * change also breaks the marker match, so ensureDatabase copies the asset again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS app");
        db.execSQL("DROP TABLE IF EXISTS products");
        db.execSQL("DROP TABLE IF EXISTS ads");
        db.execSQL("DROP TABLE IF EXISTS scans");
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS accuracy");
        db.execSQL("DROP TABLE IF EXISTS quality");
        db.execSQL("DROP TABLE IF EXISTS quality");
        db.execSQL("DROP TABLE IF EXISTS configuration");
        db.execSQL("DROP TABLE IF EXISTS template");
        db.execSQL("DROP TABLE IF EXISTS viphoto");
        onCreate(db);
    }

    /**
     * Deletes the rows whose _id equals row_id and returns how many were removed, 0 when none
     * match.
     */
    public int deleteById(String table, long row_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // It's a good practice to use parameter ?, instead of concatenate string
        int rows = db.delete(table, "_id" + " = ?", new String[]{String.valueOf(row_id)});
        if (db.isOpen()) {
            db.close();
        }
        return rows;
    }

    /**
     * Returns the number of rows whose _id matched row_id and were updated.
     */
    public int updateById(String table, long row_id, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // It's a good practice to use parameter ?, instead of concatenate string
        int rows = db.update(table, values, "_id = ?", new String[]{String.valueOf(row_id)});
        if (db.isOpen()) {
            db.close();
        }
        return rows;
    }

    /**
     * Same as updateById, but the _id value is bound as the given string.
     */
    public int updateByKey(String table, String key, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // It's a good practice to use parameter ?, instead of concatenate string
        int rows = db.update(table, values, "_id = ?", new String[]{key});
        if (db.isOpen()) {
            db.close();
        }
        return rows;
    }

    /**
     * colName is spliced into the clause while colValue is bound. Returns the number of rows
     * deleted.
     */
    public int deleteWhere(String table, String colName, String colValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        // It's a good practice to use parameter ?, instead of concatenate string
        int rows = db.delete(table, colName + " = ?", new String[]{colValue});
        if (db.isOpen()) {
            db.close();
        }
        return rows;
    }

    /**
     * Returns the new row ID from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insert(String tableName, ContentValues values) {
        long res;
        SQLiteDatabase db = this.getWritableDatabase();
        res = db.insert(tableName, null, values);
        if (db.isOpen()) {
            db.close();
        }
        return res;
    }

    /**
     * whereClause is used verbatim as the whole WHERE condition. Returns the field from the first
     * matching row, or null when none matches.
     */
    public String queryValue(String table, String field, String whereClause, int userID) {
        String value = null;
        String selectQuery = "SELECT  " + field + " FROM " + table + " WHERE " + whereClause;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex(field));
            break;
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return value;
    }

    /**
     * Returns the field of every row in the order SQLite yields them, and an empty list for an
     * empty table. The field is located by getColumnIndex, so it must match the result column
     * name.
     */
    public List<String> queryColumn(String table, String field) {
        List<String> values = new ArrayList<>();
        //Select All Query
        String selectQuery = "SELECT  " + field + " FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(field)));
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return values;
    }


    /**
     * Reads only the first row, adding values in the order of fields. A runtime failure, such as a
     * missing table or an unknown column, is swallowed and returns whatever was collected so far,
     * possibly an empty list.
     */
    public List<String> queryFirstRow(String table, List<String> fields) {
        List<String> values = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < fields.size(); ++i) {
                    values.add(cursor.getString(cursor.getColumnIndex(fields.get(i))));
                }
            }
            if (db.isOpen()) {
                db.close();
            }
            cursor.close();
        } catch (RuntimeException ignored) {
        }
        return values;
    }

    /**
     * Joins each matching row into one string, with ";" after every field. For fields [a, b] with
     * values 1 and x the row becomes "1;x;". A null column value appends the text "null".
     */
    public List<String> queryRowsAsStrings(String table, List<String> fields, String whereClause) {
        List<String> values = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + table + " WHERE " + whereClause;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                StringBuilder rowValue = new StringBuilder();
                for (String field : fields) {
                    rowValue.append(cursor.getString(cursor.getColumnIndex(field))).append(";");
                }
                values.add((rowValue.toString()));
            } while (cursor.moveToNext());
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return values;
    }

    /**
     * Binds whereValue as a parameter but reads only the first matching row. It returns that row's
     * fields in the order given, or an empty list when nothing matches.
     */
    public List<String> queryRowsWhere(String table, List<String> fields, String fieldName, String whereValue) {
        List<String> values = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + fieldName + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{whereValue});
        if (cursor.moveToFirst()) {
            for (int i = 0; i < fields.size(); ++i) {
                values.add(cursor.getString(cursor.getColumnIndex(fields.get(i))));
            }
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return values;
    }

    /**
     * Removes all rows and keeps the table and its schema.
     */
    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + table);
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Like queryColumn, but filtered by a clause used verbatim. It collects the field from every
     * matching row.
     */
    public List<String> queryColumnList(String table, String field, String whereClause, int userID) {
        List<String> values = new ArrayList<>();
        String selectQuery = "SELECT  " + field + " FROM " + table + " WHERE " + whereClause;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(field)));
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return values;
    }

    /**
     * Builds one ScanRecord per row, holding only the requested fields as strings; an empty table
     * gives an empty list.
     */
    public List<ScanRecord> queryAllRecords(String table, List<String> fields) {
        List<ScanRecord> records = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ScanRecord record = new ScanRecord();
                for (String field : fields) {
                    record.putValue(field, cursor.getString(cursor.getColumnIndex(field)));
                }
                records.add(record);
            } while (cursor.moveToNext());
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return records;
    }

    /**
     * Like queryAllRecords, but only for rows whose fieldName equals the bound whereValue.
     */
    public List<ScanRecord> queryRecordsWhere(String table, List<String> fields, String fieldName, String whereValue) {
        List<ScanRecord> records = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + fieldName + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{whereValue});
        if (cursor.moveToFirst()) {
            do {
                ScanRecord record = new ScanRecord();
                for (String field : fields) {
                    record.putValue(field, cursor.getString(cursor.getColumnIndex(field)));
                }
                records.add(record);
            } while (cursor.moveToNext());
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return records;
    }

    /**
     * Looks for a table of exactly that name in sqlite_master; views and indexes do not count.
     */
    public boolean tableExists(String table) {
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(table)});
        int size = cursor.getCount();
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return size > 0;
    }

    /**
     * Returns a ScanRecord for the first matching row, or null when no row matches.
     */
    public ScanRecord queryRecord(String table, List<String> fields, String fieldName, String whereValue) {
        ScanRecord record = null;
        String selectQuery = "SELECT  * FROM " + table + " WHERE " + fieldName + " = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{whereValue});
        if (cursor.moveToFirst()) {
            record = new ScanRecord();
            for (String field : fields) {
                record.putValue(field, cursor.getString(cursor.getColumnIndex(field)));
            }
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return record;
    }

    /**
     * Same row walk as queryAllRecords, filling Row objects instead of ScanRecord.
     */
    public List<Row> queryAllEntries(String table, List<String> fields) {
        List<Row> records = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + table;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Row record = new Row();
                for (String field : fields) {
                    record.putValue(field, cursor.getString(cursor.getColumnIndex(field)));
                }
                records.add(record);
            } while (cursor.moveToNext());
        }
        if (db.isOpen()) {
            db.close();
        }
        cursor.close();
        return records;
    }

    /**
     * Copies unless the file opens and the marker matched. getReadableDatabase runs first, so an
     * old file goes through onUpgrade or onDowngrade before being overwritten. An IOException
     * during the copy becomes an Error. A copy that does not open leaves databaseReady false, so
     * the next call copies again.
     */
    public void ensureDatabase() {
        if (checkDatabase() && databaseReady) {
        } else {
            this.getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

}
