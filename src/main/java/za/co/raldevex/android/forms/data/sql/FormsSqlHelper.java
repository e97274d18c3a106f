/*
 * Creates, upgrades and opens the app's forms SQLite database. It also gives the rest of the
 * package one entry point for form and submission reads and writes. Schema creation and each
 * version step are passed to the per-table classes, and every multi-row write runs inside a
 * transaction. Static helpers build SQL "IN (...)" lists and map row keys to parent keys. They
 * also delete rows whose parent key is no longer live, which the table classes' garbage collectors
 * call with a key map and a list of live parent keys.
 */
package za.co.raldevex.android.forms.data.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.Submission;

/**
 * A helper to make access to the forms sqlite database, easy.
 *
 */
public final class FormsSqlHelper extends SQLiteOpenHelper {

	/**
	 * Each bump needs a matching "oldVersion <" step in onUpgrade; new installs skip those steps
	 * because onCreate builds the latest schema directly.
	 */
	private final static int DATABASE_VERSION = 12;
	private final static String DATABASE_NAME = "DeviceMagicForms";

	public FormsSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds "(1,2,3)" or "('foo','bar')" string for use with "<col> IN ()" queries.
	 *
	 * Returns null if there are no items.
	 */
	static String whereClauseList(Collection<?> items, boolean quoteItems) {
		// Returns null rather than "()" for no items, so callers must check before splicing the
		// result into SQL; garbageCollectRows only calls this with a non-empty set.
		if (items == null || items.size() == 0) {
			return null;
		}
		StringBuilder list = new StringBuilder();
		for (Object o : items) {
			// The first element opens the parenthesis and later ones add a comma: [1, 2, 3]
			// unquoted gives "(1,2,3)", and ["a","b"] quoted gives "('a','b')".
			list.append(list.length() == 0 ? '(' : ',');
			if (quoteItems) {
				list.append('\'');
			}
			// Null elements are written as the text NULL, inside the quotes when quoteItems is
			// set.
			list.append(o == null ? "NULL" : o.toString());
			if (quoteItems) {
				list.append('\'');
			}
		}
		list.append(')');
		return list.toString();
	}

	static String whereClauseList(long[] keys) {
		if (keys == null || keys.length == 0) {
			return null;
		}
		// Boxes each key so the array form can reuse the Collection builder; {4, 7} yields
		// "(4,7)".
		Vector<Long> longs = new Vector<Long>(keys.length);
		for (long key : keys) {
			longs.add(key);
		}
		return whereClauseList(longs, false);
	}

	/**
	 * Builds a foreign key query list from the result set's first column.
	 */
	static String whereClauseKeyListFromFirstColumn(Cursor cursor) {
		StringBuilder list = new StringBuilder();
		// Reads from the cursor's current position onward and leaves the cursor open, so closing
		// it is the caller's job.
		while (cursor.moveToNext()) {
			list.append(list.length() == 0 ? '(' : ',');
			list.append(cursor.getLong(0));
		}
		// An empty builder means no rows were read, which matches whereClauseList returning null
		// for no items.
		if (list.length() == 0) {
			return null;
		}
		list.append(')');
		return list.toString();
	}

	static long[] getAllKeys(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = db.query(tableName, new String[] {columnName}, null, null, null, null, null);
		try {
			// An empty table gives null, not an empty array.
			if (!cursor.moveToFirst()) {
				return null;
			}
			// moveToFirst has already placed the cursor on row 0, so each pass reads a row and
			// then advances; getCount sizes the array exactly.
			long[] keys = new long[cursor.getCount()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = cursor.getLong(0);
				cursor.moveToNext();
			}
			return keys;
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Helper used by the resource garbage collectors.
	 */
	static Map<Long, Long> mapPrimaryKeysToForeignKey(SQLiteDatabase db, String tableName,
			String primaryColumnName, String foreignColumnName) {
		Cursor cursor = db.query(tableName, new String[] {primaryColumnName, foreignColumnName},
				null, null, null, null, null);
		try {
			int primaryColumnIndex = cursor.getColumnIndex(primaryColumnName);
			int foreignColumnIndex = cursor.getColumnIndex(foreignColumnName);
			// Holds one entry per row, from the row's primary key to its foreign key;
			// garbageCollectRows pairs this map with the live parent keys.
			Map<Long, Long> map = new HashMap<Long, Long>(cursor.getCount());
			while (cursor.moveToNext()) {
				map.put(cursor.getLong(primaryColumnIndex), cursor.getLong(foreignColumnIndex));
			}
			return map;
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Helper used by the resource garbage collectors.
	 */
	static int garbageCollectRows(SQLiteDatabase db, String tableName,
			Map<Long, Long> primaryKeysToForeignKey, long[] liveForeignKeys) {

		if (primaryKeysToForeignKey == null || primaryKeysToForeignKey.isEmpty()) {
			return 0;
		}

		// Find garbage primary keys.
		Set<Long> liveForeignKeySet = Utils.setFromArray(liveForeignKeys);
		Set<Long> primaryKeysToRemove = new HashSet<Long>();
		// A row is garbage when its foreign key is not among the live keys: with map {10→1, 11→2}
		// and live keys [1], only key 11 is marked.
		for (Long primaryKey : primaryKeysToForeignKey.keySet()) {
			if (!liveForeignKeySet.contains(primaryKeysToForeignKey.get(primaryKey))) {
				primaryKeysToRemove.add(primaryKey);
			}
		}

		// Remove them.
		if (!primaryKeysToRemove.isEmpty()) {
			// Deletes by the column named Key, so the target table must use that name for its
			// primary key; the example above issues "Key IN (11)" and returns 1.
			return db.delete(tableName, "Key IN " + whereClauseList(primaryKeysToRemove, false), null);
		}
		else {
			return 0;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created in one transaction, so a failure leaves no partial schema.
		db.beginTransaction();
		try {
			FormSql.createTables(db);
			QuestionSql.createTables(db);
			SubmissionSql.createTables(db);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps run in version order, and each runs only when the stored version is older than it,
		// so a database at version 9 runs the V10, V11 and V12 steps. One transaction covers them
		// all, so a failing step also undoes the earlier ones.
		db.beginTransaction();
		try {
			if (oldVersion < 2) {
				SubmissionSql.updateSchemaToV2(db);
			}
			if (oldVersion < 3) {
				QuestionSql.updateSchemaToV3(db);
			}
			if (oldVersion < 4) {
				QuestionSql.updateSchemaToV4(db);
			}
			if (oldVersion < 5) {
				FormSql.updateSchemaToV5(db);
			}
			if (oldVersion < 6) {
				SubmissionSql.updateSchemaToV6(db);
			}
			if (oldVersion < 7) {
				SubmissionSql.updateSchemaToV7(db);
			}
			if (oldVersion < 8) {
				SubmissionSql.updateSchemaToV8(db);
			}
			if (oldVersion < 9) {
				QuestionSql.updateSchemaToV9(db);
			}
			if (oldVersion < 10) {
				FormSql.updateSchemaToV10(db);
			}
			if (oldVersion < 11) {
				QuestionSql.updateSchemaToV11(db);
			}
			if (oldVersion < 12) {
				SubmissionSql.updateSchemaToV12(db);
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public FormsSqlGarbageCollector createGarbageCollector() {
		return new FormsSqlGarbageCollector(getWritableDatabase());
	}

	/**
	 * Closes the connection and then deletes the database file itself, returning whether
	 * File.delete succeeded.
	 */
	public boolean reset() {
		SQLiteDatabase db = getWritableDatabase();
		String path = db.getPath();
		db.close();
		return new File(path).delete();
	}

	public long[] getFormKeys() {
		return FormSql.getFormKeys(getReadableDatabase());
	}

	public Form getForm(long formKey, boolean readDefinition) throws FormException {
		return FormSql.getForm(getReadableDatabase(), formKey, readDefinition);
	}

	public void loadFormDefinition(Form form) throws FormException {
		FormSql.loadFormDefinition(getReadableDatabase(), form);
	}

	public long addForm(Form form) throws FormException {
		long rowKey = -1;
		SQLiteDatabase db = getWritableDatabase();
		// endTransaction in the finally block rolls back unless setTransactionSuccessful was
		// reached, so an exception from the insert leaves no partial form rows and propagates to
		// the caller.
		db.beginTransaction();
		try {
			rowKey = FormSql.addForm(db, form);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return rowKey;
	}

	public void markFormForDeletion(Form form) throws FormException {
		FormSql.markFormForDeletion(getWritableDatabase(), form);
	}

	public long[] getSubmissionKeys() {
		return SubmissionSql.getSubmissionKeys(getReadableDatabase());
	}

	public Submission getSubmission(long submissionKey, Context context) throws FormException {
		return SubmissionSql.getSubmission(getReadableDatabase(), submissionKey, context);
	}

	public long addSubmission(Submission submission) throws FormException {
		long rowKey = -1;
		// Uses the same transaction pattern as addForm: a thrown FormException rolls back
		// everything the submission insert wrote.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			rowKey = SubmissionSql.addSubmission(db, submission);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		return rowKey;
	}

	public void updateSubmission(Submission oldSubmission, Submission newSubmission) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		// Whatever updateSubmission writes either commits together or not at all.
		db.beginTransaction();
		try {
			SubmissionSql.updateSubmission(db, oldSubmission, newSubmission);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public void updateSubmissionUploadStatus(Submission submission, Context context) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			SubmissionSql.updateSubmissionUploadStatus(db, submission, context);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	public void deleteSubmission(Submission submission) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			SubmissionSql.deleteSubmission(db, submission);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
}
