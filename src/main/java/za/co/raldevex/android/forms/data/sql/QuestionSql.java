/*
 * Stores a form's question tree in three tables: Question, with nesting through ParentQuestionKey
 * and order through FormIndex; QuestionItem, with ordered items; and QuestionAttribute, with free
 * key-value pairs. Writing walks the tree depth-first and inserts each question before its items,
 * attributes and children. Each question is given its new row key, which its items, attributes and
 * children then reference. Reading starts from the top-level rows and recurses through child rows,
 * building each question as a ProtoQuestion before Question.questionFromType creates the typed
 * object. Schema steps and orphan removal run through FormsSqlHelper.
 */
package za.co.raldevex.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.questions.ProtoQuestion;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.questions.QuestionItem;

final class QuestionSql {

	/**
	 * createV11QuestionTableSql gives the final Question layout, so a new database matches one
	 * brought up through the V3, V4, V9 and V11 steps; any new column must be added in both
	 * places.
	 */
	static void createTables(SQLiteDatabase db) {
		db.execSQL(createV11QuestionTableSql());
		db.execSQL(createQuestionItemTableSql());
		db.execSQL(createQuestionAttributeTableSql());
	}

	/**
	 * Initial answers are copied out first because the rebuild below drops the InitialAnswer
	 * column. Only non-null answers are copied, and they land in Answer with SubmissionKey -1.
	 */
	static void updateSchemaToV3(SQLiteDatabase db) {
		// Copy the initial answers into the Answer table.
		db.execSQL("INSERT INTO Answer (SubmissionKey, QuestionKey, Answer, Path)" +
				   " SELECT -1, Key, InitialAnswer, Path FROM Question WHERE InitialAnswer NOTNULL");

		// Upgrade the Question table.
		db.execSQL("ALTER TABLE Question RENAME TO OldQuestion");
		// The new table has no InitialAnswer column. The rename, create, copy and drop sequence
		// keeps every other column and the original Key values, so stored references to question
		// keys stay valid.
		db.execSQL(createV3QuestionTableSql());
		db.execSQL("INSERT INTO Question (Key, FormKey, ParentQuestionKey, Identifier, FormIndex, Path, " +
					"Type, StaticTitle, DynamicTitle, StaticDescription, DynamicDescription, RequiredExpression, " +
					"RelevantExpression, ReadonlyExpression, CalculateExpression, ConstraintExpression, " +
					"ConstraintError, AnswerSummary) " +
					"SELECT Key, FormKey, ParentQuestionKey, Identifier, FormIndex, Path, Type, StaticTitle, " +
					"DynamicTitle, StaticDescription, DynamicDescription, RequiredExpression, " +
					"RelevantExpression, ReadonlyExpression, CalculateExpression, ConstraintExpression, " +
					"ConstraintError, AnswerSummary FROM OldQuestion");
		db.execSQL("DROP TABLE OldQuestion");
	}

	static void updateSchemaToV4(SQLiteDatabase db) {
		// Rows that exist before this step get NULL in IsHidden, which readQuestion reads as not
		// hidden.
		db.execSQL("ALTER TABLE Question ADD COLUMN IsHidden BOOLEAN");
	}

	static void updateSchemaToV9(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Question ADD COLUMN CalculatedInitialAnswer TEXT");
	}

	static void updateSchemaToV11(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Question ADD COLUMN OptionsFilter TEXT");
	}

	static long[] getQuestionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Question", "Key");
	}

	static Vector<Question> readQuestions(SQLiteDatabase db, long formSqlKey) throws FormException {
		// Selects only top-level questions, since children are reached through readQuestion's
		// recursion. FormIndex is one counter for the whole form, so sorting by it keeps siblings
		// in the order they were written.
		Cursor cursor = db.query("Question", null, "FormKey=? AND ParentQuestionKey IS NULL",
				new String[] {Long.toString(formSqlKey)}, null, null, "FormIndex ASC");
		try {
			Vector<Question> questions = new Vector<Question>(cursor.getCount());
			while (cursor.moveToNext()) {
				questions.add(readQuestion(db, cursor));
			}
			return questions;
		}
		finally {
			cursor.close();
		}
	}

	static void writeQuestions(SQLiteDatabase db, long formSqlKey, Iterator<Question> iterator) throws FormException {
		if (iterator != null) {
			// A null parent key stores top-level rows with a NULL ParentQuestionKey, which is what
			// readQuestions selects; numbering starts at 0.
			final Long parentSqlKey = null;
			final int indexInForm = 0;
			writeQuestions(db, formSqlKey, parentSqlKey, indexInForm, iterator);
		}
	}

	static Map<Long, Long> mapQuestionKeysToFormKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapPrimaryKeysToForeignKey(db, "Question", "Key", "FormKey");
	}

	static Map<Long, Long> mapItemKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapPrimaryKeysToForeignKey(db, "QuestionItem", "Key", "QuestionKey");
	}

	static Map<Long, Long> mapAttributeKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapPrimaryKeysToForeignKey(db, "QuestionAttribute", "Key", "QuestionKey");
	}

	static void garbageCollectQuestions(SQLiteDatabase db, Map<Long, Long> questionKeysToFormKey, long[] liveFormKeys) {
		// Deletes Question rows whose FormKey is not in liveFormKeys and logs only when something
		// was removed; the item and attribute collectors below apply the same rule against live
		// question keys.
		int deletes = FormsSqlHelper.garbageCollectRows(db, "Question", questionKeysToFormKey, liveFormKeys);
		if (deletes != 0) {
			FormsLog.logInfo("QuestionSql", Integer.toString(deletes) + " questions garbage collected.");
		}
	}

	static void garbageCollectItems(SQLiteDatabase db, Map<Long, Long> itemKeysToQuestionKey, long[] liveQuestionKeys) {
		int deletes = FormsSqlHelper.garbageCollectRows(db, "QuestionItem", itemKeysToQuestionKey, liveQuestionKeys);
		if (deletes != 0) {
			FormsLog.logInfo("QuestionSql", Integer.toString(deletes) + " questions items garbage collected.");
		}
	}

	static void garbageCollectAttributes(SQLiteDatabase db, Map<Long, Long> attributeKeysToQuestionKey, long[] liveQuestionKeys) {
		int deletes = FormsSqlHelper.garbageCollectRows(db, "QuestionAttribute", attributeKeysToQuestionKey, liveQuestionKeys);
		if (deletes != 0) {
			FormsLog.logInfo("QuestionSql", Integer.toString(deletes) + " questions attributes garbage collected.");
		}
	}

	private static String createV3QuestionTableSql() {
		return  "CREATE TABLE Question(" +
					"Key                  INTEGER PRIMARY KEY, " +
					"FormKey              INTEGER REFERENCES Form(Key), " +
					"ParentQuestionKey    INTEGER REFERENCES Question(Key), " +
					"Identifier           TEXT, " +
					"FormIndex            INTEGER, " +
					"Path                 TEXT, " +
					"Type                 TEXT, " +
					"StaticTitle          TEXT, " +
					"DynamicTitle         TEXT, " +
					"StaticDescription    TEXT, " +
					"DynamicDescription   TEXT, " +
					"RequiredExpression   TEXT, " +
					"RelevantExpression   TEXT, " +
					"ReadonlyExpression   TEXT, " +
					"CalculateExpression  TEXT, " +
					"ConstraintExpression TEXT, " +
					"ConstraintError      TEXT, " +
					"AnswerSummary        TEXT" +
				")";
	}

	private static String createV11QuestionTableSql() {
		return  "CREATE TABLE Question(" +
					"Key                     INTEGER PRIMARY KEY, " +
					"FormKey                 INTEGER REFERENCES Form(Key), " +
					"ParentQuestionKey       INTEGER REFERENCES Question(Key), " +
					"Identifier              TEXT, " +
					"FormIndex               INTEGER, " +
					"Path                    TEXT, " +
					"Type                    TEXT, " +
					"StaticTitle             TEXT, " +
					"DynamicTitle            TEXT, " +
					"StaticDescription       TEXT, " +
					"DynamicDescription      TEXT, " +
					"RequiredExpression      TEXT, " +
					"RelevantExpression      TEXT, " +
					"ReadonlyExpression      TEXT, " +
					"CalculateExpression     TEXT, " +
					"ConstraintExpression    TEXT, " +
					"ConstraintError         TEXT, " +
					"AnswerSummary           TEXT, " +
					"CalculatedInitialAnswer TEXT, " +
					"OptionsFilter           TEXT, " +
					"IsHidden                BOOLEAN" +
				")";

	}

	private static String createQuestionItemTableSql() {
		return "CREATE TABLE QuestionItem(Key         INTEGER PRIMARY KEY, QuestionKey INTEGER REFERENCES Question(Key), ItemIndex   INTEGER, Label       TEXT, Value       TEXT)";
	}

	private static String createQuestionAttributeTableSql() {
		return
			"CREATE TABLE QuestionAttribute(" +
				"Key            INTEGER PRIMARY KEY, " +
				"QuestionKey    INTEGER REFERENCES Question(Key), " +
				"AttributeKey   TEXT, " +
				"AttributeValue TEXT" +
			")";
	}

	private static Question readQuestion(SQLiteDatabase db, Cursor cursor) throws FormException {

		// Fills a ProtoQuestion column by column and adds its items, attributes and child
		// questions before the concrete Question is created, so the new question is built with its
		// full contents.
		String identifier = cursor.getString(cursor.getColumnIndex("Identifier"));
		String path = cursor.getString(cursor.getColumnIndex("Path"));
		ProtoQuestion proto = new ProtoQuestion(identifier, path);

		proto.setStaticTitle(cursor.getString(cursor.getColumnIndex("StaticTitle")));
		proto.setDynamicTitle(cursor.getString(cursor.getColumnIndex("DynamicTitle")));
		proto.setStaticDescription(cursor.getString(cursor.getColumnIndex("StaticDescription")));
		proto.setDynamicDescription(cursor.getString(cursor.getColumnIndex("DynamicDescription")));

		proto.setRequired(cursor.getString(cursor.getColumnIndex("RequiredExpression")));
		proto.setRelevant(cursor.getString(cursor.getColumnIndex("RelevantExpression")));
		proto.setReadonly(cursor.getString(cursor.getColumnIndex("ReadonlyExpression")));
		proto.setCalculated(cursor.getString(cursor.getColumnIndex("CalculateExpression")));
		proto.setConstraint(cursor.getString(cursor.getColumnIndex("ConstraintExpression")));
		proto.setConstraintError(cursor.getString(cursor.getColumnIndex("ConstraintError")));
		proto.setAnswerSummary(cursor.getString(cursor.getColumnIndex("AnswerSummary")));
		proto.setCalculatedInitialAnswer(cursor.getString(cursor.getColumnIndex("CalculatedInitialAnswer")));
		proto.setOptionsFilter(cursor.getString(cursor.getColumnIndex("OptionsFilter")));

		int isHiddenIndex = cursor.getColumnIndex("IsHidden");
		// NULL, as left in rows from before the IsHidden column, counts as false; any non-zero
		// integer counts as true.
		proto.setHidden(!cursor.isNull(isHiddenIndex) && cursor.getInt(isHiddenIndex) != 0);

		long key = cursor.getLong(cursor.getColumnIndex("Key"));
		readItems(db, proto, key);
		readExtraAttributes(db, proto, key);
		// Recurses through readChildQuestions, which opens a nested cursor while this one is still
		// open, so cursor depth follows the depth of the stored tree.
		readChildQuestions(db, proto, key);

		String type = cursor.getString(cursor.getColumnIndex("Type"));
		// Type holds the enum constant name that writeQuestion stored; Enum.valueOf throws
		// IllegalArgumentException for a name with no matching constant.
		Question question = Question.questionFromType(Question.Type.valueOf(type), proto);
		question.setSqlKey(key);
		return question;
	}

	private static int writeQuestions(SQLiteDatabase db, long formSqlKey, Long parentSqlKey,
			int indexInForm, Iterator<Question> iterator) throws FormException {

		// Each question takes the next FormIndex before its children do, so numbering is
		// depth-first pre-order across the whole form: top-level A with children B and C, then
		// top-level D, gives A=0, B=1, C=2, D=3.
		while (iterator.hasNext()) {
			Question question = iterator.next();
			// The question must not yet carry a SQL key. It receives its new row key right after
			// insertion, and that key then serves as the parent key for its items, attributes and
			// children.
			Utils.assertTrue(!question.hasSqlKey());
			long sqlKey = writeQuestion(db, formSqlKey, parentSqlKey, indexInForm++, question);
			// SQLiteDatabase.insert returns -1 on failure; throwing here stops the walk before any
			// item, attribute or child is written against an invalid key.
			if (sqlKey == -1) {
				throw new FormException("Failed to write question to SQL Question table");
			}
			question.setSqlKey(sqlKey);
			writeItems(db, sqlKey, question.getStaticItems());
			writeAttributes(db, sqlKey, question.getExtraAttributes());
			Iterator<Question> childIterator = question.getChildren();
			if (childIterator != null) {
				// The recursion returns the next unused index, so numbering continues after the
				// subtree instead of restarting.
				indexInForm = writeQuestions(db, formSqlKey, sqlKey, indexInForm, childIterator);
			}
		}

		return indexInForm;
	}

	private static long writeQuestion(SQLiteDatabase db, long formSqlKey, Long parentSqlKey,
			int indexInForm, Question question) {

		ContentValues cv = new ContentValues();
		cv.put("FormKey", formSqlKey);
		// A null parentSqlKey stores SQL NULL, which marks a top-level question.
		cv.put("ParentQuestionKey", parentSqlKey);
		cv.put("Identifier", question.getIdentifier());
		cv.put("FormIndex", indexInForm);
		cv.put("Path", question.getPath());
		cv.put("Type", question.getType().name());
		cv.put("StaticTitle", question.getStaticTitle());
		cv.put("DynamicTitle", question.getDynamicTitleExpression());
		cv.put("StaticDescription", question.getStaticDescription());
		cv.put("DynamicDescription", question.getDynamicDescriptionExpression());
		cv.put("RequiredExpression", question.getRequiredExpression());
		cv.put("RelevantExpression", question.getRelevantExpression());
		cv.put("ReadonlyExpression", question.getReadonlyExpression());
		cv.put("CalculateExpression", question.getCalculatedExpression());
		cv.put("ConstraintExpression", question.getConstraintExpression());
		cv.put("ConstraintError", question.getConstraintError());
		cv.put("AnswerSummary", question.getAnswerSummaryExpression());
		cv.put("CalculatedInitialAnswer", question.getCalculatedInitialAnswerExpression());
		cv.put("OptionsFilter", question.getOptionsFilterExpression());
		// readQuestion decodes this column by testing for a non-zero integer.
		cv.put("IsHidden", question.isHidden());

		return db.insert("Question", null, cv);
	}

	private static void readItems(SQLiteDatabase db, ProtoQuestion proto, long questionSqlKey) {
		// Items come back in ItemIndex order, which is the order writeItems assigned.
		Cursor cursor = db.query("QuestionItem", null, "QuestionKey=?",
				new String[] {Long.toString(questionSqlKey)}, null, null, "ItemIndex ASC");
		try {
			while (cursor.moveToNext()) {
				String label = cursor.getString(cursor.getColumnIndex("Label"));
				String value = cursor.getString(cursor.getColumnIndex("Value"));
				proto.addItem(new QuestionItem(label, value));
			}
		}
		finally {
			cursor.close();
		}
	}

	private static void writeItems(SQLiteDatabase db, long questionSqlKey, Iterator<QuestionItem> iterator) throws FormException {
		if (iterator != null) {
			// ItemIndex counts from 0 in iteration order so that readItems can restore the
			// sequence; a null iterator writes nothing, and a failed insert throws.
			int index = 0;
			while (iterator.hasNext()) {
				QuestionItem item = iterator.next();
				ContentValues cv = new ContentValues();
				cv.put("QuestionKey", questionSqlKey);
				cv.put("ItemIndex", index++);
				cv.put("Label", item.getLabel());
				cv.put("Value", item.getValue());
				if (db.insert("QuestionItem", null, cv) == -1) {
					throw new FormException("Failed to write item to SQL QuestionItem table");
				}
			}
		}
	}

	private static void readExtraAttributes(SQLiteDatabase db, ProtoQuestion proto, long questionSqlKey) {
		// There is no ORDER BY here: attributes are stored without a sequence and are added to the
		// proto in whatever order the query returns them.
		Cursor cursor = db.query("QuestionAttribute", null, "QuestionKey=?",
				new String[] {Long.toString(questionSqlKey)}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex("AttributeKey"));
				String value = cursor.getString(cursor.getColumnIndex("AttributeValue"));
				proto.addExtraAttribute(key, value);
			}
		}
		finally {
			cursor.close();
		}
	}

	private static void writeAttributes(SQLiteDatabase db, long questionSqlKey, HashMap<String, String> attributes) throws FormException {
		// A null or empty map writes nothing; otherwise one row is inserted per entry, and a
		// failed insert throws FormException.
		if (attributes != null && attributes.size() != 0) {
			for (String key : attributes.keySet()) {
				ContentValues cv = new ContentValues();
				cv.put("QuestionKey", questionSqlKey);
				cv.put("AttributeKey", key);
				cv.put("AttributeValue", attributes.get(key));
				if (db.insert("QuestionAttribute", null, cv) == -1) {
					throw new FormException("Failed to write attribute to SQL QuestionAttribute table");
				}
			}
		}
	}

	private static void readChildQuestions(SQLiteDatabase db, ProtoQuestion protoQuestion, long parentQuestionSqlKey) throws FormException {
		// Selects the direct children of one parent in FormIndex order; each child is read with
		// readQuestion, which recurses into that child's own children.
		Cursor cursor = db.query("Question", null, "ParentQuestionKey=?",
				new String[] {Long.toString(parentQuestionSqlKey)}, null, null, "FormIndex ASC");
		try {
			while (cursor.moveToNext()) {
				Question question = readQuestion(db, cursor);
				protoQuestion.addChild(question);
			}
		}
		finally {
			cursor.close();
		}
	}
}
