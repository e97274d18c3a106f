/*
 * Mirrors a single in-progress submission into a private SharedPreferences file so that it can be
 * rebuilt after the app is restarted. autoSave stores the submission's metadata, listens to each
 * answer the submission iterates, and starts a low-priority thread. answerChanged queues changed
 * answers, and the thread writes each one as its path mapped to its savable string. The thread
 * commits once more than three writes are pending, or after three idle seconds with writes
 * pending. abandon stops the thread and clears the file. restore returns the live submission or
 * rebuilds one from the stored form key, metadata and answers. The static instance and store are
 * accessed through synchronized static methods.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.RepeatAnswer;

final class SubmissionAutoSaver implements AnswerListener {

    /*
     * Auto-saves and restores a single in-progress submission. Only one
     * submission is auto-saved at a time, hence the static methods that
     * manage it are 'synchronized'.
     */
    private static final int MAX_PENDING_BEFORE_SAVE = 3;
    /**
     * Seconds the background thread waits for another change before committing writes that are
     * still pending.
     */
    private static final long IDLE_SEC_BEFORE_SAVE = 3;

    /**
     * The one active saver, or null when nothing is being auto-saved; store is created on first
     * use and then shared by every saver.
     */
    private static SubmissionAutoSaver instance;
    private static Store store;

    private Submission submission;
    /**
     * Filled by answerChanged from whatever thread changes an answer and drained by the background
     * thread; it has no capacity limit.
     */
    private BlockingQueue<Answer> dirtyAnswers = new LinkedBlockingQueue<>();
    /**
     * Counts answers put into the editor since the last commit; only the background thread reads
     * or changes it.
     */
    private int answersPendingSave;
    private Thread backgroundThread;

    private SubmissionAutoSaver(Submission submission) {

        this.submission = submission;

        for (Answer answer : submission)
            answer.addListener(this);
    }

    public static synchronized void autoSave(Submission submission, Context context) {
        // Calling again with the submission that is already active does nothing; a different
        // submission replaces the active saver and its stored data.
        if ((instance == null) || (instance.submission != submission)) {

            // Clears the previous submission's entries first, so stored answers from two
            // submissions never mix in the file.
            abandon(context);
            instance = new SubmissionAutoSaver(submission);

            Store preferencesStore = getStore(context);
            preferencesStore.putFormSqlKey(submission.getForm().getSqlKey());
            preferencesStore.putIdToServer(submission.getIdToServer());

            // The submission's own key is stored only when it already has one; restore then
            // reloads that saved submission instead of starting a new one.
            if (submission.hasSqlKey())
                preferencesStore.putSubmissionSqlKey(submission.getSqlKey());

            // These values go into the store's pending editor and reach the file with the
            // background thread's next commit.
            preferencesStore.putState(submission.getState());
            preferencesStore.putLastUpdate(submission.getLastUpdate());
            preferencesStore.putLastError(submission.getLastError());

            instance.startBackgroundSaving(context);

            FormsLog.logInfo("SubmissionAutoSaver", "Auto-save started for '" +
                submission.getForm().getTitle() + "'.");
        }
    }

    public static synchronized void abandon(Context context) {
        if (instance != null) {

            FormsLog.logInfo("SubmissionAutoSaver", "Auto-save stopped for '" +
                instance.submission.getForm().getTitle() + "'.");

            instance.stopBackgroundSaving();
            instance = null;

            getStore(context).wipe();
        }
    }

    /**
     * Also true when no saver is live but the file still holds a form key other than -1, as after
     * a restart.
     */
    public static boolean hasActiveSubmission(Context context) {
        return (instance != null) && (instance.submission != null) ||
               (getStore(context).getFormSqlKey() != -1);
    }

    /**
     * A live saver's submission is returned as is. Otherwise the submission is rebuilt from the
     * file, and when that succeeds, a new saver takes it over and resumes saving.
     */
    public static synchronized Submission restore(Context context) {

        if (instance != null)
            return instance.submission;

        Submission restoredSubmission =
            SubmissionRestorer.restore(getStore(context), context);

        if (restoredSubmission != null) {
            instance = new SubmissionAutoSaver(restoredSubmission);
            instance.startBackgroundSaving(context);
        }

        return restoredSubmission;
    }

    /**
     * A replaced saver ignores changes, and repeat answers are never queued.
     */
    public void answerChanged(Answer answer) {
        if ((instance == this) && !(answer instanceof RepeatAnswer))
            dirtyAnswers.add(answer);
    }

    private static synchronized Store getStore(Context context) {

        if (store == null)
            store = new Store(context);

        return store;
    }

    /**
     * Store access goes through these synchronized methods so it is serialized with autoSave and
     * abandon, and does nothing once no saver is active. An answer is written only by the saver
     * that is still the active one, so a replaced saver's thread can't put its answer into the next
     * submission's store.
     */
    private static synchronized void writeToStore(SubmissionAutoSaver saver, Answer answer) {

        if ((instance == saver) && (store != null))
            store.putAnswer(answer);
    }

    /**
     * Commits only while some saver is active, so nothing is committed after abandon has cleared
     * the store.
     */
    private static synchronized void saveStore() {

        if ((instance != null) && (store != null))
            store.save();
    }

    /**
     * An interrupt ends the loop through InterruptedException. Any other exception is logged. In
     * both cases the thread clears backgroundThread before it exits.
     */
    private void startBackgroundSaving(Context context) {
        assert backgroundThread == null;
        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveInBackground();
                }
                catch (InterruptedException e) {
                    FormsLog.logInfo("SubmissionAutoSaver", "Background auto-saving stopped");
                }
                catch (Exception e) {
                    FormsLog.logErrorLocally("SubmissionAutoSaver", "startBackgroundSaving.run", e);
                }

                backgroundThread = null;
            }
        });

        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        backgroundThread.start();
    }

    /**
     * The interrupt wakes the thread from take or poll, which ends its loop.
     */
    private void stopBackgroundSaving() {
        try {
            if (backgroundThread != null)
                backgroundThread.interrupt();
        }
        catch (Exception e) {
            FormsLog.logErrorLocally("SubmissionAutoSaver", "stopBackgroundSaving", e);
        }

        backgroundThread = null;
    }

    /**
     * With nothing pending, the thread blocks on take. After answer A arrives, one write is
     * pending, and 1 is not more than 3, so nothing is committed; the next wait is a three-second
     * poll. If that poll returns null, the commit is forced and the count resets. If four answers
     * arrive quickly instead, the fourth raises the count to 4, which is more than 3, and triggers
     * a commit.
     */
    private void saveInBackground() throws InterruptedException {

        while (true) {

            writeQueuedDirtyAnswers();

            Answer answer;
            if (answersPendingSave > 0)
                answer = dirtyAnswers.poll(IDLE_SEC_BEFORE_SAVE, TimeUnit.SECONDS);
            else
                answer = dirtyAnswers.take();

            if (answer != null) {
                writeToStore(this, answer);
                ++answersPendingSave;
            }

            saveStore(answer == null);
        }
    }

    /**
     * Writes everything already queued before the thread waits, committing only if the count
     * passes the limit.
     */
    private void writeQueuedDirtyAnswers() throws InterruptedException {
        while (!dirtyAnswers.isEmpty()) {

            Answer answer = dirtyAnswers.take();
            writeToStore(this, answer);
            ++answersPendingSave;
        }

        saveStore(false);
    }

    /**
     * Commits when forced or when more than MAX_PENDING_BEFORE_SAVE writes are pending, then
     * resets the count.
     */
    private void saveStore(boolean forceSave) {
        if (forceSave || (answersPendingSave > MAX_PENDING_BEFORE_SAVE)) {
            saveStore();
            answersPendingSave = 0;
        }
    }

    /**
     * Handles secondary storage of submission.
     */
    private static class Store {

        /**
         * Metadata keys start with "::", which lets getAnswers tell them apart from answer paths
         * in the same file.
         */
        private static final String PREFERENCES_FILE = "FormsAutoSavedSubmission";
        private static final String FORM_SQL_KEY_STORE_KEY = "::FormSqlKey";
        private static final String ID_TO_SERVER_STORE_KEY = "::IdToServer";
        private static final String STATE_STORE_KEY = "::State";
        private static final String LAST_UPDATE_STORE_KEY = "::LastUpdate";
        private static final String LAST_ERROR_STORE_KEY = "::LastError";
        private static final String SUBMISSION_SQL_KEY_STORE_KEY = "::SubmissionSqlKey";

        Store(Context context) {
            preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        }

        /**
         * -1 means no submission is stored.
         */
        long getFormSqlKey() {
            return preferences.getLong(FORM_SQL_KEY_STORE_KEY, -1);
        }

        void putFormSqlKey(long sqlKey) {
            getEditor().putLong(FORM_SQL_KEY_STORE_KEY, sqlKey);
        }

        String getIdToServer() {
            return preferences.getString(ID_TO_SERVER_STORE_KEY, null);
        }

        void putIdToServer(String idToServer) {
            getEditor().putString(ID_TO_SERVER_STORE_KEY, idToServer);
        }

        /**
         * A missing state reads as UNSAVED; State.valueOf throws if the stored name is not one of
         * the enum's names.
         */
        Submission.State getState() {
            return Submission.State.valueOf(preferences.getString(STATE_STORE_KEY,
                Submission.State.UNSAVED.name()));
        }

        void putState(Submission.State state) {
            getEditor().putString(STATE_STORE_KEY, state.name());
        }

        /**
         * -1 stands for a null date, both when it is written and when it is read back.
         */
        Date getLastUpdate() {

            long lastUpdate = preferences.getLong(LAST_UPDATE_STORE_KEY, -1);
            return (lastUpdate == -1) ? null : new Date(lastUpdate);
        }

        void putLastUpdate(Date date) {
            getEditor().putLong(LAST_UPDATE_STORE_KEY, (date == null) ? -1 : date.getTime());
        }

        String getLastError() {
            return preferences.getString(LAST_ERROR_STORE_KEY, null);
        }

        void putLastError(String lastError) {
            getEditor().putString(LAST_ERROR_STORE_KEY, lastError);
        }

        Long getSubmissionSqlKey() {

            long submissionSqlKey = preferences.getLong(SUBMISSION_SQL_KEY_STORE_KEY, -1);
            return (submissionSqlKey == -1) ? null : submissionSqlKey;
        }

        void putSubmissionSqlKey(long sqlKey) {
            getEditor().putLong(SUBMISSION_SQL_KEY_STORE_KEY, sqlKey);
        }

        /**
         * Every entry whose key does not start with "::" is treated as an answer path, and its
         * value is converted to a String.
         */
        Map<String, String> getAnswers() {
            Map<String, ?> contents = preferences.getAll();

            if (contents != null) {
                Map<String, String> answers = new HashMap<>(contents.size());

                for (String key : contents.keySet()) {
                    if (!key.startsWith("::")) {
                        Object value = contents.get(key);
                        answers.put(key, (value == null) ? null : value.toString());
                    }
                }

                return answers;
            }

            return null;
        }

        /**
         * Answers are keyed by path, so saving the same answer again overwrites its earlier value.
         */
        void putAnswer(Answer answer) {
            getEditor().putString(answer.getPath(), answer.getSavableAnswer());
        }

        /**
         * Commits the pending editor synchronously and keeps it, so later puts reuse the same
         * editor; failures are only logged.
         */
        void save() {
            if ((editor != null) && !editor.commit()) {
                FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "save",
                    "Failed to commit  editor.");
            }
        }

        /**
         * Drops pending puts and clears the whole file through a fresh editor.
         */
        void wipe() {
            if (editor != null)
                editor = null;

            if (!preferences.edit().clear().commit()) {
                FormsLog.logErrorLocally("SubmissionAutoSaver.Store", "wipe",
                    "Failed to commit cleared editor.");
            }
        }

        private SharedPreferences.Editor getEditor() {
            if (editor == null)
                editor = preferences.edit();

            return editor;
        }

        private SharedPreferences preferences;
        private SharedPreferences.Editor editor;
    }

    private static class SubmissionRestorer {

        /**
         * Rebuilds in order: form, then submission and metadata, then saved answers. It returns
         * null if the form or the submission cannot be recovered. Answers whose path no longer
         * resolves are skipped.
         */
        static Submission restore(Store store, Context context) {

            Form form = findSavedForm(store);
            if (form == null)
                return null;

            Submission submission = restoreSubmission(form, context, store.getIdToServer());
            if (submission == null)
                return null;

            // Answer re-calculation is disabled while the saved answers are
            // restored and re-enabled once all of them are in place.
            submission.disableAnswerRecalculation();
            Map<String, String> answers = store.getAnswers();
            if (answers != null) {
                for (String path : answers.keySet()) {

                    Answer answer = findAnswerForPath(submission, path);
                    if (answer != null)
                        restoreAnswer(answer, answers.get(path));
                }
            }

            submission.enableAnswerRecalculation();

            return submission;
        }

        /**
         * Checks every 50 ms until the form has finished loading. Any exception, such as an
         * unknown key, is logged and gives null.
         */
        private static Form findSavedForm(Store store) {
            Form form;
            long formSqlKey = store.getFormSqlKey();

            if (formSqlKey == -1)
                return null;

            try {
                form = FormStore.getInstance().getForm(formSqlKey);

                while (form.getState() == Form.State.LOADING)
                    Thread.sleep(50);
            }
            catch (Exception e) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "findSavedForm", e);
                form = null;
            }

            return form;
        }

        /**
         * With a stored submission key, it works on a copy of the saved submission; otherwise it
         * builds a new submission with initial answers under the stored id. The stored state, time
         * and error then overwrite the submission's own values.
         */
        private static Submission restoreSubmission(Form form, Context context, String idToServer) {
            try {
                Long submissionSqlKey = store.getSubmissionSqlKey();
                Submission submission;

                if (submissionSqlKey != null)
                    submission = FormStore.getInstance().getSavedSubmission(submissionSqlKey).clone(context);
                else
                    submission = new Submission(form, context, true, idToServer);

                Submission.State state = store.getState();
                Date lastUpdate = store.getLastUpdate();
                String lastError = store.getLastError();
                submission.updateState(state, lastUpdate, lastError);

                return submission;
            }
            catch (Exception e) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "restoreSubmission", e);
                return null;
            }
        }

        /**
         * Turns a path that cannot be resolved into null after logging it, so restore skips that
         * answer.
         */
        private static Answer findAnswerForPath(Submission submission, String path) {
            Answer answer;
            try {
                answer = submission.getAnswer(path);
            }
            catch (Exception e) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "findAnswerForPath", e);
                answer = null;
            }

            return answer;
        }

        /**
         * A value that cannot be parsed is logged and the answer keeps whatever it had.
         */
        private static void restoreAnswer(Answer answer, String savedAnswer) {
            try {
                answer.parseAnswer(savedAnswer);
            }
            catch (Exception e) {
                FormsLog.logErrorLocally("SubmissionAutoSaver", "restoreAnswer", e);
                return;
            }
        }
    }
}
