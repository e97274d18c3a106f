/*
 * Maps Form objects to and from rows of the SQLite Form table: it creates and migrates the table,
 * inserts, reads and soft-deletes forms, and removes deleted ones. Reading rebuilds a form's basic
 * fields from a row, then adds error text or model details depending on the stored State, and can
 * pull in its questions and initial answers through QuestionSql and SubmissionSql. Writing runs
 * the other way: the row is inserted first so its generated key can be handed to the question and
 * initial-answer writers. Deletion has two phases: forms are flagged IsDeleted, and a where clause
 * built here later removes flagged forms that no submission still references.
 */
package za.co.raldevex.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Date;
import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.questions.Question;

public class FormSql {
    /**
     * Creates the table directly at the version 10 layout, which already has the columns that
     * updateSchemaToV5 and updateSchemaToV10 add, so a new database needs no upgrade steps after
     * this.
     */
    static void createTables(SQLiteDatabase database) {
        database.execSQL(createV10FormTableSql());
    }

    /**
     * Updates the SQL schema for the Form table to version 5.
     * @param database The SQLite database on which the changes must be performed.
     */
    static void updateSchemaToV5(SQLiteDatabase database)
    {
        String sql = "ALTER TABLE Form ADD COLUMN CustomSubmissionURL TEXT";
        database.execSQL(sql);
    }

    /**
     * Updates the SQL schema for the Form table to version 10.
     * @param database The SQLite database on which the changes must be performed.
     */
    static void updateSchemaToV10(SQLiteDatabase database)
    {
        String sql = "ALTER TABLE Form ADD COLUMN ResourceIdentifiers TEXT";
        database.execSQL(sql);
    }

    /**
     * Delegates to FormsSqlHelper.getAllKeys for the Key column of the Form table; the garbage
     * collector uses the result as its set of live form keys.
     */
    static long[] getFormKeys(SQLiteDatabase database) {
        return FormsSqlHelper.getAllKeys(database, "Form", "Key");
    }

    /**
     * Returns null when no row has the key; otherwise returns a Form with its key set. HAS_ERROR
     * restores LastError, and READY restores the model name, namespace and resource identifiers,
     * plus the questions and initial answers only when loadDefinition is true. Any other state
     * leaves just the basic fields.
     */
    static Form getForm(SQLiteDatabase database, long key, boolean loadDefinition) throws FormException {
        Form returnValue = null;
        
        Cursor cursor = database.query("Form", null, "Key=?", new String[] { Long.toString(key) }, null, null, null);
        
        try {
            if (!cursor.moveToFirst()) {
                returnValue = null; // no form with the specified key.
            } else {
                returnValue = readForm(cursor);
                returnValue.setSqlKey(key);
                
                String stateString = cursor.getString(cursor.getColumnIndex("State"));
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // Form.State constant.
                Form.State state = Form.State.valueOf(stateString);
                
                switch (state) {
                case HAS_ERROR:
                    returnValue.setError(cursor.getString(cursor.getColumnIndex("LastError")));
                    break;
                case READY:
                    String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
                    String modelNamespace = cursor.getString(cursor.getColumnIndex("ModelNamespace"));
                    String resourceIdentifiersString = cursor.getString(cursor.getColumnIndex("ResourceIdentifiers"));

                    String[] resourceIdentifiers = null;
                    // addForm stores resource identifiers as one comma-joined string; a null or
                    // empty column gives a null array, and the text x,y splits back into two
                    // identifiers, so identifiers must not themselves contain commas.
                    if (!TextUtils.isEmpty(resourceIdentifiersString)) {
                        resourceIdentifiers = resourceIdentifiersString.split(",");
                    }

                    returnValue.setModel(modelName, modelNamespace, resourceIdentifiers);

                    // When loadDefinition is false the form gets its model but no questions or
                    // initial answers.
                    if (loadDefinition) {
                        loadFormDefinition(database, returnValue);
                    }

                    break;
                }                
            }
        } finally {
            // Closing in finally releases the cursor even when readForm, valueOf or
            // loadFormDefinition throws.
            cursor.close(); 
        }
        
        return returnValue;
    }

    /**
     * The form's SQL key must already be set, because both readers look up rows for this form.
     * Questions are read first, and both results are passed to Form.setQuestions in a single call.
     */
    static void loadFormDefinition(SQLiteDatabase database, Form form) throws FormException {
        long formSqlKey = form.getSqlKey();
        Vector<Question> questions = QuestionSql.readQuestions(database, formSqlKey);
        InitialAnswers initialAnswers = SubmissionSql.readInitialAnswers(database, form);
        
        form.setQuestions(questions, initialAnswers);
    }

    /**
     * Only a form that has never been stored may be inserted, hence the assertion that it has no
     * SQL key yet. The new row key is both stored on the form and returned.
     */
    static long addForm(SQLiteDatabase database, Form form) throws FormException {
        Utils.assertTrue(!form.hasSqlKey());
        
        ContentValues contentValues = new ContentValues();
        
        contentValues.put("Identifier", form.getIdentifier());
        contentValues.put("Title", form.getTitle());
        contentValues.put("Version", form.getVersion());
        contentValues.put("Description", form.getDescription());
        contentValues.put("ModelName", form.getModelName());
        contentValues.put("ModelNamespace", form.getModelNamespace());
        contentValues.put("IsDeleted", form.isDeleted() ? 1 : 0);
        contentValues.put("IsOneshot", form.isOneshot() ? 1 : 0);
        contentValues.put("State", form.getState().name());
        
        Date lastUpdate = form.getLastUpdate();
        // LastUpdate is stored as milliseconds since the epoch, or as SQL NULL when absent;
        // readForm converts it back to a Date.
        contentValues.put("LastUpdate", lastUpdate != null ? lastUpdate.getTime() : null);
        
        contentValues.put("LastError", form.getLastError());
        contentValues.put("CustomSubmissionURL", form.getCustomSubmissionURL());

        String[] dependentResources = form.getDependentResources();
        boolean hasDependentResources = dependentResources != null && dependentResources.length > 0;
        // A null or empty array is stored as NULL rather than an empty string; for example, the
        // identifiers x and y are stored as x,y.
        contentValues.put("ResourceIdentifiers", hasDependentResources ? TextUtils.join(",", dependentResources) : null);

        long key = database.insert("Form", null, contentValues);
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so that case
        // is turned into a FormException here.
        if (key == -1) {
            throw new FormException("Failed to write form to SQL Form table");
        }
        form.setSqlKey(key);

        // only write questions and initial answers for forms that have a definition.
        if (form.hasDefinition()) {
            // Questions and initial answers are written after the insert because they are keyed by
            // the new form row key.
            QuestionSql.writeQuestions(database, key, form.iterator());
            SubmissionSql.writeInitialAnswers(database, form);
        }
                
        FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle()
                + "' added to SQLite. Key is " + Long.toString(key));
        
        return key;
    }

    /**
     * Soft delete that only sets IsDeleted to 1, in the row and on the object; the row stays until
     * garbageCollectForms removes it.
     */
    static void markFormForDeletion(SQLiteDatabase database, Form form) throws FormException {
        Utils.assertTrue(form.hasSqlKey());
        
        ContentValues values = new ContentValues();
        values.put("IsDeleted", 1);
        
        String stringKey = Long.toString(form.getSqlKey());
        
        int rowsChanged = database.update("Form", values, "Key=?", new String[] { stringKey });
        
        // Zero changed rows means no row has this key; because Key is the primary key, more than
        // one row cannot match, which the assertion below checks.
        if (rowsChanged == 0) {
            throw new FormException("Failed to mark form as deleted - no form for key " + stringKey);
        }
        
        Utils.assertTrue(rowsChanged == 1);
        
        form.setDeleted();
        
        FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle()
                + "' and key " + stringKey + " marked for deletion.");
    }

    /**
     * Builds the clause that garbageCollectForms deletes by. With no submissions at all, every
     * flagged form qualifies. With submissions for form keys 3 and 7, those two keys are excluded
     * through the list text that FormsSqlHelper.whereClauseList builds.
     */
    static String getFormsGarbageCollectionWhereClause(SQLiteDatabase database) {
        String whereClause;
        
        long[] usedFormKeys = SubmissionSql.getFormKeysOfSubmissions(database);

        if (usedFormKeys == null || usedFormKeys.length == 0) {
            // every form marked for deletion can be garbage collected
            // because there are no submissions to forms marked for deletion in the system.
            whereClause = "IsDeleted=1";
        } else {
            // a form marked for deletion cannot be garbage collected
            // as long as there are submissions from that form in the system.
            
            String inList = FormsSqlHelper.whereClauseList(usedFormKeys);

            whereClause = "IsDeleted=1 AND Key NOT IN " + inList;
        } 
        
        return whereClause;
    }
    
    /**
     * The clause already contains its values, so no selection arguments are passed; a log line is
     * written only when at least one row was removed.
     */
    static void garbageCollectForms(SQLiteDatabase database, String whereClause) {
        int deletedCount = database.delete("Form", whereClause, null);
        
        if (deletedCount != 0) {
            FormsLog.logInfo("FormSql", Integer.toString(deletedCount) + " deleted forms garbage collected.");            
        }
    }
    
    /**
     * Booleans are kept as the integers 1 and 0 and State as the enum constant name, matching how
     * addForm writes the row and how getForm and readForm read it.
     */
    private static String createV10FormTableSql() {
        return "CREATE TABLE Form ("
        + "Key                 INTEGER PRIMARY KEY, "
        + "Identifier          INTEGER, "
        + "Title               TEXT, "
        + "Version             TEXT, "
        + "Description         TEXT, "
        + "ModelName           TEXT, "
        + "ModelNamespace      TEXT, "
        + "IsDeleted           BOOLEAN, "
        + "IsOneshot           BOOLEAN, "
        + "State               TEXT, "
        + "LastUpdate          TIMESTAMP, "
        + "LastError           TEXT, "
        + "CustomSubmissionURL TEXT, " 
        + "ResourceIdentifiers TEXT"
        + ")";
    }
    
    /**
     * Builds a Form from the current cursor row using only its basic columns; getForm adds the
     * key, state-specific fields and definition afterwards. The cursor must already be positioned
     * on a row.
     */
    private static Form readForm(Cursor cursor) throws FormException {
        long identifier = cursor.getLong(cursor.getColumnIndex("Identifier"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String version = cursor.getString(cursor.getColumnIndex("Version"));
        String description = cursor.getString(cursor.getColumnIndex("Description"));
        boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0 ? true : false;
        boolean isOneshot = cursor.getInt(cursor.getColumnIndex("IsOneshot")) != 0 ? true : false;
        
        Date lastUpdate = null;
        int iLastUpdate = cursor.getColumnIndex("LastUpdate");
        // A NULL LastUpdate column yields a null Date, mirroring how addForm writes a missing
        // date, instead of being read as a number.
        if (cursor.isNull(iLastUpdate)) {
            lastUpdate = null;
        } else {
            long lLastUpdate = cursor.getLong(iLastUpdate);
            lastUpdate = new Date(lLastUpdate);
        }
        
        String customSubmissionURL = cursor.getString(cursor.getColumnIndex("CustomSubmissionURL"));
        
        return new Form(identifier, title, version, description, isDeleted, isOneshot, false, lastUpdate, customSubmissionURL);
    }
    
}
