/*
 * Stores form submissions in SQLite and reads them back. Each submission is one Submission row,
 * each answered and relevant question is one Answer row carrying its SubmissionKey, and each
 * answer's attributes are AnswerAttribute rows carrying its AnswerKey. A form's initial answers
 * share the Answer table but use SubmissionKey -1 and are found through the form's question keys.
 * Writing walks a submission's answers recursively, and reading hands each stored path and value
 * back to a new Submission. An update deletes the old rows and inserts fresh ones, and the schema
 * upgrade steps rebuild tables by rename, create, copy and drop.
 */
package za.co.raldevex.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;
import za.co.raldevex.android.forms.data.questions.Question;

/**
 * Package-private static methods used by {@link FormsSqlHelper} to provide SQL access to the
 * Submission, initial answer, Answer and AnswerAttribute parts of the forms schema. Answers
 * inside repeat groups are stored as flat rows of the Answer table.
 */
final class SubmissionSql {

	/**
	 * Builds the newest table shapes directly, so a fresh database needs none of the
	 * updateSchemaTo steps.
	 */
	static void createTables(SQLiteDatabase db) {
		db.execSQL(createV12SubmissionTableSql());
		db.execSQL(createV2AnswerTableSql());
		db.execSQL(createAnswerAttributeTableSql());
	}
	
	static void updateSchemaToV2(SQLiteDatabase db) {
		// Rebuilds Answer to add the Path column: rename the old table, create the new one, copy
		// the rows, then drop the old table.
		db.execSQL("ALTER TABLE Answer RENAME TO OldAnswer");
		db.execSQL(createV2AnswerTableSql());
		// The inner JOIN fills Path from the matching Question row and skips any old answer whose
		// QuestionKey has no Question row, so those answers are not carried over.
		db.execSQL("INSERT INTO Answer "
					+ "(Key, SubmissionKey, QuestionKey, Answer, Path) "
				+ "SELECT "
					+ "OldAnswer.Key, SubmissionKey, QuestionKey, Answer, Question.Path "
				+ "FROM OldAnswer "
				+ "JOIN Question ON OldAnswer.QuestionKey = Question.Key");
		db.execSQL("DROP TABLE OldAnswer");
	}
	
	static void updateSchemaToV6(SQLiteDatabase db) {
		// Uses the same rebuild pattern; only the listed columns are copied, and any other new
		// column starts as NULL in the copied rows.
		db.execSQL("ALTER TABLE Submission RENAME TO OldSubmission");
		db.execSQL(createV6SubmissionTableSql());
		db.execSQL("INSERT INTO Submission "
					+ "(Key, FormKey, State, LastUpdate, LastError) "
				+ "SELECT "
					+ "Key, FormKey, State, LastUpdate, LastError "
				+ "FROM OldSubmission");
		db.execSQL("DROP TABLE OldSubmission");
	}
	
	static void updateSchemaToV7(SQLiteDatabase db) {
		// Only adds the attribute table, so existing Submission and Answer rows are untouched.
		db.execSQL(createAnswerAttributeTableSql());
	}
	
	static void updateSchemaToV8(SQLiteDatabase db) {
		// Rebuild that adds Description; Description is not in the copy list, so every migrated
		// submission gets a NULL description.
		db.execSQL("ALTER TABLE Submission RENAME TO OldSubmission");
		db.execSQL(createV8SubmissionTableSql());
		db.execSQL("INSERT INTO Submission "
						+ "(Key, FormKey, State, LastUpdate, LastError, IdToServer, IsUploaded) "
					+ "SELECT "
						+ "Key, FormKey, State, LastUpdate, LastError, IdToServer, IsUploaded "
					+ "FROM OldSubmission");
		db.execSQL("DROP TABLE OldSubmission");
	}
	
	static void updateSchemaToV12(SQLiteDatabase db) {
		// Existing rows get NULL here, which readSubmission treats as no submission time.
		db.execSQL("ALTER TABLE Submission ADD COLUMN SubmittedAt TIMESTAMP");
	}
	
	static long[] getSubmissionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Submission", "Key");
	}

	static long[] getFormKeysOfSubmissions(SQLiteDatabase db) {
		// Stays null when the table is empty, so callers get null rather than a zero-length array.
		long[] keys = null;
		
		Cursor cursor = db.query(
				"Submission", new String[] {"FormKey"}, 
				null, null, null, null, null);
		try {
			if (cursor.moveToFirst() == false) {
				return keys;
			}
			
			// One entry per Submission row, in cursor order, with repeats kept: three submissions
			// of form 5 and one of form 7 give {5, 5, 5, 7}.
			keys = new long[cursor.getCount()];			
			for (int i = 0; i < keys.length; ++i) {
				keys[i] = cursor.getLong(0);	// FormKey is column 0
				cursor.moveToNext();
			}
		}
		finally {
			cursor.close();
		}

		return keys;
	}

	static Submission getSubmission(
			SQLiteDatabase db, long submissionKey, Context context) throws FormException {
		Submission submission = null;
		
		// A null column list selects every column; readSubmission then finds each column by name.
		Cursor cursor = db.query(
				"Submission", null,
				"Key=?", new String[] {Long.toString(submissionKey)}, 
				null, null, null);
		try {
			// Returns null when no row has this key, skipping the answer load below.
			if (cursor.moveToFirst() == false) {
				return submission;
			}
			
			submission = readSubmission(cursor, context);
		}
		finally {
			cursor.close();
		}
		
		// The key is set before readAnswers, which asserts it and queries Answer rows by it.
		submission.setSqlKey(submissionKey);
		readAnswers(db, submission);
		// Turn on answer recalculation only now that the stored answers have been set.
		submission.enableAnswerRecalculation();
		
		return submission;
	}
	
	static InitialAnswers readInitialAnswers(SQLiteDatabase db, Form form) {
		InitialAnswers initialAnswers = null;
		
		// Initial-answer rows hold no FormKey, so this form's question keys are collected first to
		// select them.
		Cursor keyCursor = db.query(
				"Question", new String[] {"Key"}, "FormKey=?",
				new String[] {Long.toString(form.getSqlKey())}, 
				null, null, null);
		String questionKeyList;
		try {
			questionKeyList = FormsSqlHelper.whereClauseKeyListFromFirstColumn(keyCursor);
			// A form with no questions gives null rather than an empty InitialAnswers.
			if (TextUtils.isEmpty(questionKeyList)) {
				return null;
			}			
		}
		finally {
			keyCursor.close();
		}

		initialAnswers = new InitialAnswers(form.getModelName(), form.isOneshot());
		
		// The helper's key list is appended straight after IN, so it must already be a complete
		// SQL list.
		String where = "SubmissionKey = -1 AND QuestionKey IN " + questionKeyList;
		Cursor answerCursor = db.query(
				"Answer", new String[] {"Answer", "Path"},
				where, null, 
				null, null, null);	
		try {
			while (answerCursor.moveToNext()) {
				String path = answerCursor.getString(answerCursor.getColumnIndex("Path"));
				String value = answerCursor.getString(answerCursor.getColumnIndex("Answer"));
				initialAnswers.add(path, value);
			}
		}
		finally {
			answerCursor.close();
		}

		return initialAnswers;
	}
	
	/**
	 * Only inserts one row per path; it removes no initial-answer rows written earlier for the
	 * form.
	 */
	static void writeInitialAnswers(SQLiteDatabase db, Form form) throws FormException {
		InitialAnswers initialAnswers = form.getInitialAnswers();
		if (initialAnswers == null) {
			return;
		}
		
		HashMap<String, String> answers = initialAnswers.getAnswers();
		
		for (String path : answers.keySet()) {
			// Each path must resolve to a question that already has a SQL key, so the form's
			// questions must be stored before this runs.
			Question question = form.getQuestion(path);
			
			Long questionSqlKey = question.getSqlKey();
			Utils.assertTrue(questionSqlKey != null);

			ContentValues values = new ContentValues();
			// -1 marks the row as an initial answer rather than an answer belonging to a
			// submission.
			values.put("SubmissionKey", -1L);
			values.put("QuestionKey", questionSqlKey);
			values.put("Answer", answers.get(path));
			values.put("Path", path);

			long id = db.insert("Answer", null, values);
			if (id == -1) {
				throw new FormException("Failed to write initial answer to SQL Answer table");
			}
		}
	}

	static long addSubmission(SQLiteDatabase db, Submission submission) throws FormException {
		// Preconditions: the form is already stored and this submission is not.
		Utils.assertTrue(submission.getForm().hasSqlKey());
		Utils.assertTrue(!submission.hasSqlKey());

		ContentValues values = new ContentValues();
		values.put("FormKey", submission.getForm().getSqlKey());
		values.put("State", submission.getState().name());
		values.put("Description", submission.getDescription());
		Date lastUpdate = submission.getLastUpdate();
		// Dates are stored as epoch milliseconds from getTime, and null stays NULL; readSubmission
		// rebuilds them with new Date(long).
		values.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
		values.put("LastError", submission.getLastError());
		values.put("IdToServer", submission.getIdToServer());
		// The boolean is stored as 1 or 0, and readSubmission reads any nonzero value as true.
		values.put("IsUploaded", submission.isUploaded() ? 1 : 0);
		Date submittedAt = submission.getSubmittedAt();
		values.put("SubmittedAt", submittedAt != null ? submittedAt.getTime() : null);
	
		long submissionKey = db.insert("Submission", null, values);
		if (submissionKey == -1) {
			throw new FormException("Failed to write submission to SQL Submission table");
		}
		// Setting the key here lets callers see it. writeAnswers gets the key passed in directly.
		submission.setSqlKey(submissionKey);

		// Answers are written after the Submission row exists, so each answer can carry its key.
		writeAnswers(db, submissionKey, submission.iterator());
		
		String logName = "SubmissionSql";
		String logMsg = "Submission for form with title '" + submission.getForm().getTitle()
				+ "' added. Key is " + Long.toString(submissionKey);
		FormsLog.logInfo(logName, logMsg);
		
		return submissionKey;
	}
	
	static void updateSubmission(SQLiteDatabase db, Submission oldSubmission, 
			Submission newSubmission) throws FormException {
		// Both objects must describe the same stored row, because the delete below uses the old
		// object's key.
		Utils.assertTrue(oldSubmission.hasSqlKey() && newSubmission.hasSqlKey());
		Utils.assertTrue(oldSubmission.getSqlKey().equals(newSubmission.getSqlKey()));

		// An update is a full delete followed by a fresh insert. The submission and every answer
		// get new keys, so callers must read keys from newSubmission afterwards.
		deleteSubmission(db, oldSubmission);
		
		// Clearing the keys is needed because addSubmission and writeAnswers assert that nothing
		// they write has a key yet.
		newSubmission.clearSqlKey();
		for (Answer answer : newSubmission) {
			answer.clearSqlKey();
		}
		
		addSubmission(db, newSubmission);
	}
	
	/**
	 * Changes only the IsUploaded column. Unlike deleteSubmission, a missing row is logged rather
	 * than thrown.
	 */
	static void updateSubmissionUploadStatus(SQLiteDatabase db, Submission submission, Context context) {
		Utils.assertTrue(submission.hasSqlKey());
		
		String key = submission.getSqlKey().toString();
		ContentValues updateValues = new ContentValues();
		updateValues.put("IsUploaded", submission.isUploaded() ? 1 : 0);

		// Key is the primary key, so at most one row can match.
		int numRows = db.update("Submission", updateValues, "Key=?", new String[] {key});
		if (numRows == 0) {
			FormsLog.logError(context, "SubmissionSql", "updateSubmissionUploadStatus", 
					"Failed to update submission upload status - no submission for key " + key);
		}
		else {
			Utils.assertTrue(numRows == 1);
			String logName = "SubmissionSql";
			String logMsg = "Submission with key " + key + " for form with title '" 
					+ submission.getForm().getTitle()
					+ "' upload status changed to " + (submission.isUploaded() ? "true" : "false");
			FormsLog.logInfo(logName, logMsg);
		}
	}

	static void deleteSubmission(SQLiteDatabase db, Submission submission) throws FormException {
		Utils.assertTrue(submission.hasSqlKey());
		long key = submission.getSqlKey();
		
		// Answers and their attributes go first. If no Submission row matches, the exception below
		// is thrown after those answer rows are already gone.
		deleteAnswers(db, key);
		
		String keyString = Long.toString(key);
		int numRows = db.delete("Submission", "Key=?", new String[] {keyString});
		if (numRows == 0) {
			throw new FormException("Failed to delete submission - no submission for key " + keyString);
		}
		
		Utils.assertTrue(numRows == 1);
		String logName = "SubmissionSql";
		String logMsg = "Submission with key " + keyString + " for form with title '" 
				+ submission.getForm().getTitle() + "' deleted.";
		FormsLog.logInfo(logName, logMsg);		
	}

	/**
	 * Covers every Answer row, so initial answers appear with value -1.
	 */
	static Map<Long, Long> mapAnswerKeysToSubmissionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapPrimaryKeysToForeignKey(db, "Answer", "Key", "SubmissionKey");
	}

	/**
	 * Maps answer key to question key for initial answers only, meaning rows with SubmissionKey
	 * -1; garbageCollectAnswers uses it to check those rows against live questions.
	 */
	static Map<Long, Long> mapInitialAnswerKeysToQuestionKey(SQLiteDatabase db) {
		Map<Long, Long> answerKeysToQuestionKeys = null;
		
		Cursor cursor = db.query(
				"Answer", new String[] {"Key", "QuestionKey"}, 
				"SubmissionKey=-1", null,
				null, null, null);
		try {
			int columnIndexKey = cursor.getColumnIndex("Key");
			int columnIndexQuestionKey = cursor.getColumnIndex("QuestionKey");
			
			answerKeysToQuestionKeys = new HashMap<Long, Long>(cursor.getCount());
			while (cursor.moveToNext()) {
				answerKeysToQuestionKeys.put(cursor.getLong(columnIndexKey), 
						cursor.getLong(columnIndexQuestionKey));
			}
		}
		finally {
			cursor.close();
		}
		
		return answerKeysToQuestionKeys;
	}

	static void garbageCollectAnswers(
			SQLiteDatabase db,
			Map<Long, Long> submissionAnswerKeysToSubmissionKey, long[] liveSubmissionKeys,
			Map<Long, Long> initialAnswerKeysToQuestionKey, long[] liveQuestionKeys) {
		Set<Long> liveSubmissions = Utils.setFromArray(liveSubmissionKeys);
		Set<Long> liveQuestions = Utils.setFromArray(liveQuestionKeys);
		Set<Long> keysToDelete = new HashSet<Long>();

		// Delete submission answers that reference a non-existent submission and initial
		// answers (submission key -1) that reference a non-existent question.
		
		for (Long answerKey : submissionAnswerKeysToSubmissionKey.keySet()) {
			// A -1 value here means an initial answer, which is judged by its question instead of
			// by a submission.
			long submissionKey = submissionAnswerKeysToSubmissionKey.get(answerKey);
			
			if (submissionKey == -1) {
				// The question key comes from the second map, which holds only initial-answer
				// rows.
				Long questionKey = initialAnswerKeysToQuestionKey.get(answerKey);
				
				if (!liveQuestions.contains(questionKey)) {
					keysToDelete.add(answerKey);
				}
			}
			else if (!liveSubmissions.contains(submissionKey)) {
				keysToDelete.add(answerKey);
			}
		}
		
		// Nothing is orphaned, so no delete statement is issued.
		if (keysToDelete.isEmpty()) {
			return;
		}
		
		// All orphaned answers are removed in one statement using an IN list built from the
		// collected keys.
		String where = "Key IN " + FormsSqlHelper.whereClauseList(keysToDelete, false);
		int numRows = db.delete("Answer", where, null);
		if (numRows != 0) {
			FormsLog.logInfo("SubmissionSql", Integer.toString(numRows) + " answers garbage collected.");
		}
	}
	
	/**
	 * Submission shape used only by the V6 upgrade. The V8 shape adds Description and the V12
	 * shape adds SubmittedAt; createTables uses the V12 shape.
	 */
	private static String createV6SubmissionTableSql() {
		return "CREATE TABLE Submission("
			+ "Key        INTEGER PRIMARY KEY, "
			+ "FormKey    INTEGER REFERENCES Form(Key), "
			+ "State      TEXT, "
			+ "LastUpdate TIMESTAMP, "
			+ "LastError  TEXT, "
			+ "IdToServer TEXT, "
			+ "IsUploaded BOOLEAN)";
	}

	private static String createV8SubmissionTableSql() {
		return "CREATE TABLE Submission("
			+ "Key         INTEGER PRIMARY KEY, "
			+ "FormKey     INTEGER REFERENCES Form(Key), "
			+ "State       TEXT, "
			+ "Description TEXT, "
			+ "LastUpdate  TIMESTAMP, "
			+ "LastError   TEXT, "
			+ "IdToServer  TEXT, "
			+ "IsUploaded  BOOLEAN)";	
	}

	private static String createV12SubmissionTableSql() {
		return "CREATE TABLE Submission("
			+ "Key         INTEGER PRIMARY KEY, "
			+ "FormKey     INTEGER REFERENCES Form(Key), "
			+ "State       TEXT, "
			+ "Description TEXT, "
			+ "LastUpdate  TIMESTAMP, "
			+ "LastError   TEXT, "
			+ "IdToServer  TEXT, "
			+ "IsUploaded  BOOLEAN, "
			+ "SubmittedAt TIMESTAMP)";	
	}
	
	/**
	 * Path keeps each answer's position, including inside repeat groups, because all answers are
	 * stored as flat rows.
	 */
	private static String createV2AnswerTableSql() {
		return "CREATE TABLE Answer("
			+ "Key           INTEGER PRIMARY KEY, "
			+ "SubmissionKey INTEGER REFERENCES Submission(Key), "
			+ "QuestionKey   INTEGER REFERENCES Question(Key), "
			+ "Answer        TEXT, "
			+ "Path          TEXT)";	
	}
	
	/**
	 * One row per attribute name and value, linked to its answer by AnswerKey.
	 */
	private static String createAnswerAttributeTableSql() {
		return "CREATE TABLE AnswerAttribute("
			+ "Key            INTEGER PRIMARY KEY, "
			+ "AnswerKey      INTEGER REFERENCES Answer(Key), "
			+ "AttributeKey   TEXT, "
			+ "AttributeValue TEXT)";
	}
	
	private static Submission readSubmission(Cursor cursor, Context context) throws FormException {
		long formKey = cursor.getLong(cursor.getColumnIndex("FormKey"));
		// The form is fetched from the FormStore instance by the row's FormKey, so the form must
		// be available there before any submission is read.
		Form form = FormStore.getInstance().getForm(formKey);

		Submission submission;
		try {
			String idToServer = cursor.getString(cursor.getColumnIndex("IdToServer"));
			// A ParseException from building the submission is wrapped in a FormException.
			submission = new Submission(form, context, false, idToServer);
		}
		catch (ParseException e) {
			throw new FormException(
					"SubmissionSql.getSubmission parser failure creating submission", e);
		}
		
		submission.setDescription(cursor.getString(cursor.getColumnIndex("Description")));

		String stateString = cursor.getString(cursor.getColumnIndex("State"));
		// valueOf needs the exact name written by addSubmission through name(); any other stored
		// text throws IllegalArgumentException.
		Submission.State state = Submission.State.valueOf(stateString);
		int columnIndex = cursor.getColumnIndex("LastUpdate");
		Date date;
		// The NULL check keeps a missing time as null instead of building a Date from whatever
		// getLong returns for NULL.
		if (cursor.isNull(columnIndex)) {
			date = null;
		}
		else {
			date = new Date(cursor.getLong(columnIndex));
		}
		String error = cursor.getString(cursor.getColumnIndex("LastError"));
		submission.updateState(state, date, error);

		// Any nonzero value means uploaded, matching the 1 or 0 written by addSubmission.
		boolean isUploaded = (cursor.getInt(cursor.getColumnIndex("IsUploaded")) != 0);
		submission.setUploaded(isUploaded);
		
		columnIndex = cursor.getColumnIndex("SubmittedAt");
		if (!cursor.isNull(columnIndex)) {
			submission.setSubmittedAt(new Date(cursor.getLong(columnIndex)));
		}
		
		return submission;		
	}

	private static void readAnswers(SQLiteDatabase db, Submission submission) throws FormException {
		Utils.assertTrue(submission.hasSqlKey());
		
		Cursor cursor = db.query(
				"Answer", null, "SubmissionKey=?",
				new String[] {Long.toString(submission.getSqlKey())}, 
				null, null, null);
		try {
			// Rows are applied one at a time with no ORDER BY, so Submission.setAnswer must cope
			// with any row order.
			while (cursor.moveToNext()) {
				readAnswer(db, cursor, submission);
			}
		}
		finally {
			cursor.close();
		}
	}
	
	private static void readAnswer(SQLiteDatabase db, Cursor answerCursor, Submission submission) 
			throws FormException {
		long sqlKey = answerCursor.getLong(answerCursor.getColumnIndex("Key"));
		String path = answerCursor.getString(answerCursor.getColumnIndex("Path"));
		String answerValue = answerCursor.getString(answerCursor.getColumnIndex("Answer"));
		
		// Attributes are read before the answer is set so they go in with it; the map is null when
		// the answer has none.
		HashMap<String, String> attributes = readAttributes(db, sqlKey);
		try {
			submission.setAnswer(path, answerValue, sqlKey, attributes);
		}
		catch (Exception e) {
			throw new FormException(
					"SubmissionSql.readAnswer failed to set answer to value '" 
					+ answerValue + "' for path '" + path + "'", e);
		}
	}
	
	private static void writeAnswers(
			SQLiteDatabase db, long submissionKey, Iterator<Answer> answerIter) 
			throws FormException {
		while (answerIter.hasNext()) {
			Answer answer = answerIter.next();
			Utils.assertTrue(!answer.hasSqlKey());
			
			// Unanswered or irrelevant answers get no row, so they are absent when the submission
			// is read back.
			if (!answer.hasAnswer() || !answer.isRelevant()) {
				continue;
			}
			
			// A repeat group gets no row of its own. Its child answers are written recursively
			// under the same submission key, so the group ends up as flat rows told apart by Path.
			if (answer instanceof RepeatAnswer) {
				writeAnswers(
						db, submissionKey, 
						((RepeatAnswer) answer).iterator());
				continue;
			}
			
			Question q = answer.getQuestion();
			Utils.assertTrue(q.hasSqlKey());
			ContentValues values = new ContentValues();
			values.put("SubmissionKey", submissionKey);
			values.put("QuestionKey", q.getSqlKey());
			values.put("Answer", answer.getSavableAnswer());
			values.put("Path", answer.getPath());
			
			// insert returns -1 on failure. Rows written before the failure stay in place unless
			// the caller rolls back.
			long answerKey = db.insert("Answer", null, values);
			if (answerKey == -1) {
				throw new FormException("Failed to write answer to SQL Answer table");
			}
			// The new key is stored on the answer and also used to link the answer's attributes
			// below.
			answer.setSqlKey(answerKey);
			
			writeAttributes(db, answerKey, answer.getAttributes());
		}
	}
	
	private static HashMap<String, String> readAttributes(SQLiteDatabase db, long answerKey) {
		HashMap<String, String> attributes = null;
		
		Cursor cursor = db.query(
				"AnswerAttribute", null, "AnswerKey=?",
				new String[] {Long.toString(answerKey)}, 
				null, null, null);
		try {
			// Returns null rather than an empty map when the answer has no attributes.
			if (cursor.getCount() == 0) {
				return attributes;
			}
			attributes = new HashMap<String, String>();
			
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex("AttributeKey"));
				String value = cursor.getString(cursor.getColumnIndex("AttributeValue"));
				attributes.put(key, value);
			}
		}
		finally {
			cursor.close();
		}
				
		return attributes;
	}
	
	private static void writeAttributes(
			SQLiteDatabase db, long answerKey, HashMap<String, String> attributes) 
			throws FormException {
		// A null or empty map writes nothing.
		if (attributes == null || attributes.isEmpty()) {
			return;
		}
		
		for (String key : attributes.keySet()) {
			ContentValues values = new ContentValues();
			values.put("AnswerKey", answerKey);
			values.put("AttributeKey", key);
			values.put("AttributeValue", attributes.get(key));
			
			long id = db.insert("AnswerAttribute", null, values);
			if (id == -1) {
				throw new FormException("Failed to write attribute to SQL AnswerAttribute table");
			}				
		}
	}

	/**
	 * Collects the answer keys first, so one IN list can remove both the answers and their
	 * attributes, which are matched by AnswerKey.
	 */
	private static void deleteAnswers(SQLiteDatabase db, long submissionKey) {
		String keyList;
		Cursor cursor = db.query(
				"Answer", new String[] {"Key"}, "SubmissionKey=?",
				new String[] {Long.toString(submissionKey)},
				null, null, null);
		try {
			keyList = FormsSqlHelper.whereClauseKeyListFromFirstColumn(cursor);
			// A submission with no answers needs no deletes.
			if (TextUtils.isEmpty(keyList)) {
				return;
			}
		}
		finally {
			cursor.close();
		}

		// Both deletes use the same key list, so their order does not change which rows are
		// removed.
		db.delete("Answer", "Key IN " + keyList, null);
		db.delete("AnswerAttribute", "AnswerKey IN " + keyList, null);
	}
}
