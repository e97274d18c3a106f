/*
 * Stores the reference data of one resource in its own SQLite database, whose name is built from
 * the resource identifier and version, using three tables linked by integer keys: tables, their
 * columns, and the stored row values of each column. Writing replaces all content in one
 * transaction, inserting each table, then its columns with the new table key, then each column's
 * rows with the new column key. Reading goes the other way: rows are grouped by column key, then
 * columns by table key, and finally tables are keyed by identifier, so each level is built from
 * the maps below it. Static methods find, list or delete the database files without opening a
 * helper.
 */
package za.co.raldevex.android.forms.data.sql;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.ReferenceColumn;
import za.co.raldevex.android.forms.data.ReferenceTable;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceException;

public class ReferenceDataSqlHelper extends SQLiteOpenHelper {

    /**
     * Shared start of every reference database name, which lets deleteAllReferenceDatabases find
     * all of them by prefix.
     */
    public static final String REFERENCE_DATABASE_PREFIX = "ResourceReferenceData-";

    /**
     * Schema version given to SQLiteOpenHelper; the resource's own version goes into the file name
     * instead.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each identifier and version pair maps to a separate database file, which SQLiteOpenHelper
     * creates only when it is first opened.
     */
    public ReferenceDataSqlHelper(Resource referenceDataResource, Context context) {
        super(context, databaseName(referenceDataResource), null, DATABASE_VERSION);
    }

    public static boolean databaseExists(Resource referenceDataResource, Context context) {
        // getDatabasePath only resolves the path, so this check neither creates nor opens the
        // database.
        final File file = context.getDatabasePath(databaseName(referenceDataResource));
        return file.exists();
    }

    public static boolean deleteDatabase(Resource referenceDataResource, Context context) {
        final File file = context.getDatabasePath(databaseName(referenceDataResource));
        // A missing file counts as deleted, so false is returned only when an existing file could
        // not be removed.
        return file.exists() ? file.delete() : true;
    }

    public static void deleteAllReferenceDatabases(Context context) {
        Utils.deleteAllAppDatabasesWithPrefix(context, REFERENCE_DATABASE_PREFIX);
    }

    /**
     * Uses the same naming as the constructor, so the added name matches the file on disk.
     */
    public static void addDatabaseNames(Resource referenceDataResource, Collection<String> names) {
        names.add(databaseName(referenceDataResource));
    }

    /**
     * Example: identifier "abc" with version 3 gives "ResourceReferenceData-abc-v3", so a new
     * version writes to a new file and leaves the old one in place until it is deleted.
     */
    private static String databaseName(Resource referenceDataResource) {
        return REFERENCE_DATABASE_PREFIX
                + referenceDataResource.getIdentifier()
                + "-v"
                + Integer.toString(referenceDataResource.getVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three tables are created in one transaction, so a failure part way through leaves
        // none of them.
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE ReferenceTable ("
                    + "Key                 INTEGER PRIMARY KEY, "
                    + "Identifier          TEXT, "
                    + "Name                TEXT)");
            // ReferenceTableKey ties each column to its parent table row, and Number may be null.
            db.execSQL("CREATE TABLE ReferenceColumn ("
                    + "Key                 INTEGER PRIMARY KEY, "
                    + "ReferenceTableKey   INTEGER REFERENCES ReferenceTable(Key), "
                    + "Identifier          TEXT, "
                    + "Name                TEXT, "
                    + "Number              INTEGER)");
            // RowIndex is the value's position within its column; only non-null values are stored,
            // so indexes can have gaps.
            db.execSQL("CREATE TABLE ReferenceRow ("
                    + "Key                 INTEGER PRIMARY KEY, "
                    + "ReferenceColumnKey  INTEGER REFERENCES ReferenceColumn(Key), "
                    + "RowIndex            INTEGER, "
                    + "RowValue            TEXT)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads everything in one go and closes the database in the finally block, even if reading
     * throws.
     */
    public Map<String, ReferenceTable> readReferenceTablesByIdentifier() {
        final SQLiteDatabase db = getReadableDatabase();
        try {
            return readReferenceTablesByIdentifier(db);
        } finally {
            db.close();
        }
    }

    public void writeReferenceTables(Collection<ReferenceTable> referenceTables)
            throws ResourceException {
        // If any insert throws ResourceException, setTransactionSuccessful is skipped and
        // endTransaction rolls back, so the earlier contents are kept.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            writeReferenceTables(db, referenceTables);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private Map<String, ReferenceTable> readReferenceTablesByIdentifier(SQLiteDatabase db) {
        // Columns, with their rows already attached, are loaded first so that each table can be
        // built in a single pass.
        final Map<Long, Map<String, ReferenceColumn>> columnsByTableKey = readColumnsByTableKey(db);
        final Map<String, ReferenceTable> tablesByIdentifier = new HashMap<String, ReferenceTable>();
        final Cursor cursor = db.query("ReferenceTable", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final long tableKey = cursor.getLong(cursor.getColumnIndex("Key"));
                final String identifier = cursor.getString(cursor.getColumnIndex("Identifier"));
                final String name = cursor.getString(cursor.getColumnIndex("Name"));
                final ReferenceTable table =
                        new ReferenceTable(name, identifier, columnsByTableKey.get(tableKey));
                // If two tables share an identifier, the one read later replaces the earlier one
                // in the map.
                tablesByIdentifier.put(identifier, table);
            }
        } finally {
            cursor.close();
        }
        return tablesByIdentifier;
    }

    private Map<Long, Map<String, ReferenceColumn>> readColumnsByTableKey(SQLiteDatabase db) {
        final Map<Long, Map<Integer, String>> rowsByColumnKey = readRowsByColumnKey(db);
        final Map<Long, Map<String, ReferenceColumn>> columnsByTableKey =
                new HashMap<Long, Map<String, ReferenceColumn>>();
        final Cursor cursor = db.query("ReferenceColumn", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final long columnKey = cursor.getLong(cursor.getColumnIndex("Key"));
                final long tableKey = cursor.getLong(cursor.getColumnIndex("ReferenceTableKey"));
                final String identifier = cursor.getString(cursor.getColumnIndex("Identifier"));
                final String name = cursor.getString(cursor.getColumnIndex("Name"));
                final int numberColumn = cursor.getColumnIndex("Number");
                // Without the isNull check a stored null could not be told apart from a number, so
                // null stays a null Integer.
                final Integer number =
                        cursor.isNull(numberColumn) ? null : cursor.getInt(numberColumn);
                Map<String, ReferenceColumn> columnsByIdentifier =
                        columnsByTableKey.get(tableKey);
                // The per-table map is created only when the first column of that table is met.
                if (columnsByIdentifier == null) {
                    columnsByIdentifier = new HashMap<String, ReferenceColumn>();
                    columnsByTableKey.put(tableKey, columnsByIdentifier);
                }
                // Columns are keyed by identifier within their table, and a column with no stored
                // rows gets a null row map from the lookup.
                columnsByIdentifier.put(identifier,
                        new ReferenceColumn(name,
                                number,
                                identifier,
                                rowsByColumnKey.get(columnKey)));
            }
        } finally {
            cursor.close();
        }
        return columnsByTableKey;
    }

    /**
     * Lint would suggest a SparseArray for the integer keys, but a plain Map is kept to match the
     * type ReferenceColumn receives.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, Map<Integer, String>> readRowsByColumnKey(SQLiteDatabase db) {
        final Map<Long, Map<Integer, String>> rowsByColumnKey =
                new HashMap<Long, Map<Integer, String>>();
        final Cursor cursor = db.query("ReferenceRow", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                final long columnKey = cursor.getLong(cursor.getColumnIndex("ReferenceColumnKey"));
                final int rowIndex = cursor.getInt(cursor.getColumnIndex("RowIndex"));
                final String rowValue = cursor.getString(cursor.getColumnIndex("RowValue"));
                Map<Integer, String> rows = rowsByColumnKey.get(columnKey);
                if (rows == null) {
                    rows = new HashMap<Integer, String>();
                    rowsByColumnKey.put(columnKey, rows);
                }
                // The row index is the map key, so if the same column has the same index twice,
                // the value read later wins.
                rows.put(rowIndex, rowValue);
            }
        } finally {
            cursor.close();
        }
        return rowsByColumnKey;
    }

    private void writeReferenceTables(SQLiteDatabase db, Collection<ReferenceTable> tables)
            throws ResourceException {
        // All old content is cleared first, so afterwards the database holds only the given
        // tables, under newly assigned keys.
        db.delete("ReferenceTable", null, null);
        db.delete("ReferenceColumn", null, null);
        db.delete("ReferenceRow", null, null);
        for (ReferenceTable t : tables) {
            final ContentValues values = new ContentValues();
            values.put("Identifier", t.getIdentifier());
            values.put("Name", t.getName());
            // insert returns -1 on failure, and the exception then makes the caller's transaction
            // roll back.
            final long tableKey = db.insert("ReferenceTable", null, values);
            if (tableKey == -1) {
                throw new ResourceException("Failed to write reference table data to SQL database");
            }
            writeReferenceColumns(db, t, tableKey);
        }
    }

    private void writeReferenceColumns(SQLiteDatabase db, ReferenceTable table, long tableKey)
            throws ResourceException {
        for (ReferenceColumn c : table.getColumns()) {
            final ContentValues values = new ContentValues();
            // The key just returned for the parent table links each column row to it.
            values.put("ReferenceTableKey", tableKey);
            values.put("Identifier", c.getIdentifier());
            values.put("Name", c.getName());
            values.put("Number", c.getNumber());
            final long columnKey = db.insert("ReferenceColumn", null, values);
            if (columnKey == -1) {
                throw new ResourceException("Failed to write reference column data to SQL database");
            }
            writeReferenceRows(db, c, columnKey);
        }
    }

    /**
     * Row values are fetched by index from 0 up to and including getMaxRowIndex, and each one is
     * stored under the new column key.
     */
    private void writeReferenceRows(SQLiteDatabase db, ReferenceColumn column, long columnKey)
            throws ResourceException {
        // Only rows that have a value are stored
        for (int i = 0; i <= column.getMaxRowIndex(); i++) {
            final String value = column.getRowValue(i);
            // Example: a max row index of 4 with values only at 0 and 3 stores two rows, and on
            // reading the other indexes are simply missing from the map.
            if (value != null) {
                final ContentValues values = new ContentValues();
                values.put("ReferenceColumnKey", columnKey);
                values.put("RowIndex", i);
                values.put("RowValue", value);
                if (db.insert("ReferenceRow", null, values) == -1) {
                    throw new ResourceException("Failed to write reference row data to SQL database");
                }
            }
        }
    }
}
