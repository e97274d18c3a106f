package za.co.raldevex.android.forms.data.sql;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import za.co.raldevex.android.forms.FormsLog;

/**
 * Does an amortized garbage collection of the forms-related tables in the sqlite database.
 * Amortization allows the instantiator to decide how much work to perform in a single call.
 *
 */
public final class FormsSqlGarbageCollector {
    /**
     * Each instance makes a single pass through State in declaration order. The state is never set
     * back to the first step.
     */
    private SQLiteDatabase database;
    
    private State state;
    
    // timing of the current advance() call
    private long startMillis;
    private long maxStepRunTimeMillis;
    
    // enumerateSubmissionForms() response target referenced by removeForms().
    private String formsRemovalWhereClause;
    
    // enumerateQuestions() response target referenced by removeQuestions()
    private Map<Long, Long> questionKeysToFormKey;
    
    // enumerateLiveForms() response target referenced by removeQuestions()
    private long[] liveFormKeys;
    
    // enumerateQuestionItems() response target referenced by removeQuestionItems()
    private Map<Long, Long> itemKeysToQuestionKey;
    
    // enumerateQuestionAttributes() response target referenced by removeQuestionAttributes()
    private Map<Long, Long> attributeKeysToQuestionKey;
    
    // enumerateLiveQuestions() response target referenced by removeQuestionItems() and removeQuestionAttributes()
    // and removeAnswers()
    private long[] liveQuestionKeys;
    
    // enumerateAnswers() response target referenced by removeAnswers()
    private Map<Long, Long> answerKeysToSubmissionKey;
    
    // enumerateInitialAnswers() response target referenced by removeAnswers()
    private Map<Long, Long> initialAnswerKeysToQuestionKey;
    
    // enumerateLiveSubmissions() response target referenced by removeAnswers()
    private long[] liveSubmissionKeys;
    
    FormsSqlGarbageCollector(SQLiteDatabase database) {
        this.database = database;
        
        // Intermediate results live in fields so that a pass can be split across several advance
        // calls.
        this.state = State.ENUMERATE_SUBMISSION_FORMS;
    }
    
    /**
     * Performs collection steps until the step time has expired.
     * @return true when the collection has finished, false when the step time ran out first.
     */
    public boolean advance(long startMillis, long maxStepRunTimeMillis) {
        this.startMillis = startMillis;
        this.maxStepRunTimeMillis = maxStepRunTimeMillis;

        // Enumeration and removal are separate states so that each one counts as a single unit of
        // work.
        while (!stepTimeHasExpired()) {
            // enumerate:
            // 1. all form keys that have submissions.
            // 2. all question keys.
            // 3. all question item keys.
            // 4. all answer keys.
            // 
            // *Then delete the difference between the live values and the enumerated values*
            switch (this.state) {
            case ENUMERATE_SUBMISSION_FORMS:
                enumerateSubmissionForms();
                this.state = State.REMOVE_FORMS;
                break;
                
            case REMOVE_FORMS:
                // Forms must be removed before live forms are enumerated. That way the questions
                // of forms deleted here are treated as orphans in the same pass.
                removeForms();
                this.state = State.ENUMERATE_QUESTIONS;
                break;
                
            case ENUMERATE_QUESTIONS:
                // Questions are enumerated before live forms. A form added in between then has no
                // questions in the map, instead of questions whose form key is missing from the
                // live list.
                enumerateQuestions();
                this.state = State.ENUMERATE_LIVE_FORMS;
                break;
                
            case ENUMERATE_LIVE_FORMS:
                enumerateLiveForms();
                this.state = State.REMOVE_QUESTIONS;
                break;
                
            case REMOVE_QUESTIONS:
                // Questions are removed before live questions are enumerated, so that items,
                // attributes and initial answers of removed questions are also collected.
                removeQuestions();
                this.state = State.ENUMERATE_QUESTION_ITEMS;
                break;
                
            case ENUMERATE_QUESTION_ITEMS:
                // Items and attributes are enumerated before live questions for the same reason as
                // questions before live forms.
                enumerateQuestionItems();
                this.state = State.ENUMERATE_QUESTION_ATTRIBUTES;
                break;
                
            case ENUMERATE_QUESTION_ATTRIBUTES:
                enumerateQuestionAttributes();
                this.state = State.ENUMERATE_ANSWERS;
                break;
                
            case ENUMERATE_LIVE_QUESTIONS:
                enumerateLiveQuestions();
                this.state = State.REMOVE_QUESTION_ITEMS;
                break;
                
            case REMOVE_QUESTION_ITEMS:
                removeQuestionItems();
                this.state = State.REMOVE_QUESTION_ATTRIBUTES;
                break;
                
            case REMOVE_QUESTION_ATTRIBUTES:
                removeQuestionAttributes();
                this.state = State.ENUMERATE_LIVE_SUBMISSIONS;
                break; 
                
            case ENUMERATE_ANSWERS:
                // Answers and initial answers follow the question attributes and are enumerated
                // before live questions and live submissions, so a form or submission added in
                // between is not mistaken for an orphan.
                enumerateAnswers();
                this.state = State.ENUMERATE_INITIAL_ANSWERS;
                break;
                
            case ENUMERATE_INITIAL_ANSWERS:
                enumerateInitialAnswers();
                this.state = State.ENUMERATE_LIVE_QUESTIONS;
                break;
                
            case ENUMERATE_LIVE_SUBMISSIONS:
                enumerateLiveSubmissions();
                this.state = State.REMOVE_ANSWERS;
                break;
                
            case REMOVE_ANSWERS:
                removeAnswers();
                // Finishes without checking the time again, because this is the last step.
                return true;
                
            default:
                // Cannot be reached while every State constant has a case above.
                FormsLog.logErrorLocally("FormsSqlGarbageCollector", "advance", "Unrecognized state: " + this.state);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Collects the forms that have submissions.
     * This allows us to know which forms cannot be collected because they have submissions.
     */
    private void enumerateSubmissionForms() {
        this.formsRemovalWhereClause = FormSql.getFormsGarbageCollectionWhereClause(this.database);
    }
        
    private void removeForms() {
        FormSql.garbageCollectForms(this.database, this.formsRemovalWhereClause);
        this.formsRemovalWhereClause = null; // help GC along.
    }
    
    private void enumerateQuestions() {
        this.questionKeysToFormKey = QuestionSql.mapQuestionKeysToFormKey(this.database);
    }
    
    private void enumerateLiveForms() {
        this.liveFormKeys = FormSql.getFormKeys(this.database);
    }
        
    private void removeQuestions() {
        // liveQuestionKeys is not involved here. It is filled and used later.
        QuestionSql.garbageCollectQuestions(this.database, this.questionKeysToFormKey, this.liveFormKeys);
        this.questionKeysToFormKey = null; // help GC along.
        this.liveFormKeys = null; // help GC along.
    }
    
    private void enumerateQuestionItems() {
        this.itemKeysToQuestionKey = QuestionSql.mapItemKeysToQuestionKey(this.database);
    }
    
    private void enumerateQuestionAttributes() {
        this.attributeKeysToQuestionKey = QuestionSql.mapAttributeKeysToQuestionKey(this.database);
    }
    
    private void enumerateLiveQuestions() {
        this.liveQuestionKeys = QuestionSql.getQuestionKeys(this.database);
    }
    
    private void removeQuestionItems() {
        // liveQuestionKeys is kept here because removeQuestionAttributes and removeAnswers still
        // need it.
        QuestionSql.garbageCollectItems(this.database, this.itemKeysToQuestionKey, this.liveQuestionKeys); 
        this.itemKeysToQuestionKey = null; // help the GC along.
    }
    
    private void removeQuestionAttributes() {
        QuestionSql.garbageCollectAttributes(this.database, this.attributeKeysToQuestionKey, this.liveQuestionKeys);
        this.attributeKeysToQuestionKey = null; // help the GC along 
    }
    
    private void enumerateAnswers() {
        this.answerKeysToSubmissionKey = SubmissionSql.mapAnswerKeysToSubmissionKey(this.database);
    }
    
    private void enumerateInitialAnswers() {
        this.initialAnswerKeysToQuestionKey = SubmissionSql.mapInitialAnswerKeysToQuestionKey(this.database);
    }
    
    private void enumerateLiveSubmissions() {
        this.liveSubmissionKeys = SubmissionSql.getSubmissionKeys(this.database);
    }
    
    private void removeAnswers() {
        // Answers are checked against live submissions, and initial answers against live
        // questions.
        SubmissionSql.garbageCollectAnswers(
                this.database,
                this.answerKeysToSubmissionKey,
                this.liveSubmissionKeys,
                this.initialAnswerKeysToQuestionKey,
                this.liveQuestionKeys);
        
        this.answerKeysToSubmissionKey = null; // help the GC along
        this.initialAnswerKeysToQuestionKey = null; // help the GC along
        this.liveSubmissionKeys = null; // help the GC along
        this.liveQuestionKeys = null; // help the GC along
    }
    
    private boolean stepTimeHasExpired() {
        long stepTimeMillis = System.currentTimeMillis() - this.startMillis;
        // Uses >=, so a maximum of 0 means advance performs no step at all.
        return stepTimeMillis >= this.maxStepRunTimeMillis;
    }
    
    enum State {
        ENUMERATE_SUBMISSION_FORMS,
        REMOVE_FORMS,
        ENUMERATE_QUESTIONS,
        ENUMERATE_LIVE_FORMS,
        REMOVE_QUESTIONS,
        ENUMERATE_QUESTION_ITEMS,
        ENUMERATE_QUESTION_ATTRIBUTES,
        ENUMERATE_LIVE_QUESTIONS,
        REMOVE_QUESTION_ITEMS,
        REMOVE_QUESTION_ATTRIBUTES,
        ENUMERATE_ANSWERS,
        ENUMERATE_INITIAL_ANSWERS,
        ENUMERATE_LIVE_SUBMISSIONS,
        REMOVE_ANSWERS,
    }
    
}
