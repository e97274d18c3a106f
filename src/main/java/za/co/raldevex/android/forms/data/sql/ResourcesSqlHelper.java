/*
 * Keeps one SQLite table of known resources, holding server id, identifier, version, content
 * hashes, MIME types and description. updateResource finds the existing row by identifier and then
 * inserts or updates it within one transaction, storing the resulting row key on the Resource.
 * getResources reads every row back into Resource objects that carry their keys.
 * deleteRemovedResources removes rows whose identifiers are not in a given live list, and reset
 * deletes the whole database file.
 */
package za.co.raldevex.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Collection;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceException;

public final class ResourcesSqlHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DeviceMagicResources";

    private static final int DATABASE_VERSION = 1;

    public ResourcesSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating the table inside a transaction means a failed statement leaves no partial
        // schema.
        db.beginTransaction();
        try {
            createResourceTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The database is opened only to learn its file path and then closed before the file is
     * deleted; false means File.delete could not remove it.
     */
    public boolean reset() {
        final SQLiteDatabase db = getWritableDatabase();
        final String dbPath = db.getPath();
        db.close();
        final File file = new File(dbPath);
        return file.delete();
    }

    public Resource[] getResources() {
        final SQLiteDatabase db = getWritableDatabase();
        final Cursor cursor = db.query("Resource", null, null, null, null, null, null);
        try {
            // An empty table returns a zero-length array without sizing anything from the cursor.
            if (!cursor.moveToFirst()) {
                return new Resource[0];
            }
            // The cursor starts on the first row and moves on after each read, so exactly getCount
            // rows fill the array in query order.
            final Resource[] resources = new Resource[cursor.getCount()];
            for (int i = 0; i < resources.length; i++) {
                resources[i] = readResource(cursor);
                cursor.moveToNext();
            }
            return resources;
        } finally {
            cursor.close();
        }
    }

    public void updateResource(Resource resource) throws ResourceException {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The lookup and the write share one transaction; -1 means no row has this identifier,
            // which selects an insert.
            final long key = findResourceKey(db, resource);
            addOrUpdateResource(db, resource, key);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteRemovedResources(Collection<String> liveResourceIdentifiers) {
        // A null or empty live list means nothing is live, so every resource row is deleted.
        if (liveResourceIdentifiers == null || liveResourceIdentifiers.isEmpty()) {
            // A where clause of "1" deletes every row and reports the count
            final int deleted = getWritableDatabase().delete("Resource", "1", null);
            if (deleted > 0) {
                FormsLog.logInfo("ResourceSql",
                        "All resources ("
                        + Integer.toString(deleted)
                        + " in total) deleted.");
            }
            return;
        }
        // Example: with live identifiers a and b and stored rows a, b and c, only c is deleted and
        // a count of 1 is logged.
        final String identifierList =
                FormsSqlHelper.whereClauseList(liveResourceIdentifiers, true);
        final int deleted = getWritableDatabase().delete("Resource",
                "Identifier NOT IN " + identifierList,
                null);
        if (deleted > 0) {
            FormsLog.logInfo("ResourceSql",
                    "Resources not in live resource list ("
                    + Integer.toString(deleted)
                    + " in total) deleted.");
        }
    }

    private Resource readResource(Cursor cursor) {
        // Every column is looked up by name, so the column order in the table does not matter.
        final long sqlKey = cursor.getLong(cursor.getColumnIndex("Key"));
        final long serverId =
                cursor.getLong(cursor.getColumnIndex("ServerId"));
        final String identifier =
                cursor.getString(cursor.getColumnIndex("Identifier"));
        final int version = cursor.getInt(cursor.getColumnIndex("Version"));
        final String contentMD5 =
                cursor.getString(cursor.getColumnIndex("ContentMD5"));
        final String mimeType =
                cursor.getString(cursor.getColumnIndex("MimeType"));
        final String generatedContentMD5 = cursor.getString(
                cursor.getColumnIndex("GeneratedContentMD5"));
        final String generatedMimeType =
                cursor.getString(cursor.getColumnIndex("GeneratedMimeType"));
        final String description =
                cursor.getString(cursor.getColumnIndex("Description"));
        final Resource resource = new Resource(serverId,
                identifier,
                version,
                contentMD5,
                mimeType,
                generatedContentMD5,
                generatedMimeType,
                description);
        // The constructor takes no row key, so it is set afterwards to mark the resource as
        // already stored.
        resource.setSqlKey(sqlKey);
        return resource;
    }

    /**
     * Only the first matching row's key is used if several rows share the identifier.
     */
    private long findResourceKey(SQLiteDatabase db, Resource resource) {
        final Cursor cursor = db.query("Resource",
                new String[] { "Key" },
                "Identifier=?",
                new String[] {
                    resource.getIdentifier()
                },
                null,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("Key"));
            }
            // -1 is the same sentinel that addOrUpdateResource tests to choose an insert.
            return -1;
        } finally {
            cursor.close();
        }
    }

    private void addOrUpdateResource(SQLiteDatabase db, Resource resource, long sqlKey)
            throws ResourceException {
        final ContentValues values = new ContentValues();
        values.put("ServerId", resource.getServerId());
        values.put("Identifier", resource.getIdentifier());
        values.put("Version", resource.getVersion());
        values.put("ContentMD5", resource.getContentMD5());
        values.put("MimeType", resource.getMimeType());
        values.put("GeneratedContentMD5", resource.getGeneratedContentMD5());
        values.put("GeneratedMimeType", resource.getGeneratedMimeType());
        values.put("Description", resource.getDescription());
        // No existing row was found, so a new one is inserted and SQLite assigns its key.
        if (sqlKey == -1) {
            final long key = db.insert("Resource", null, values);
            if (key == -1) {
                throw new ResourceException("Failed inserting resource with identifier "
                        + resource.getIdentifier()
                        + " into SQL table");
            }
            // Storing the new key on the resource makes it report a key from now on.
            resource.setSqlKey(key);
        } else {
            final int rowsUpdated = db.update("Resource",
                    values,
                    "Key=?",
                    new String[] {
                        Long.toString(sqlKey)
                    });
            // The update matches on the primary key, so any count other than one is treated as a
            // failure, and the thrown exception rolls back the transaction.
            if (rowsUpdated != 1) {
                throw new ResourceException("Failed updating resource with identifier "
                        + resource.getIdentifier()
                        + " into SQL table");
            }
            resource.setSqlKey(sqlKey);
        }
    }

    /**
     * Because Key is INTEGER PRIMARY KEY, it is an alias for the rowid, so SQLite fills it in on
     * insert.
     */
    private void createResourceTable(SQLiteDatabase db) {
        final String command =
                "CREATE TABLE Resource ("
                        + "Key                  INTEGER PRIMARY KEY, "
                        + "ServerId             INTEGER, "
                        + "Identifier           TEXT, "
                        + "Version              INTEGER, "
                        + "ContentMD5           TEXT, "
                        + "MimeType             TEXT, "
                        + "GeneratedContentMD5  TEXT, "
                        + "GeneratedMimeType    TEXT, "
                        + "Description          TEXT)";
        db.execSQL(command);
    }
}
