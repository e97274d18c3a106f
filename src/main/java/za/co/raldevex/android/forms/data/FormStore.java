package za.co.raldevex.android.forms.data;

import android.content.Context;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Locator;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.ExternalFileAnswer;
import za.co.raldevex.android.forms.data.answers.InitialAnswers;
import za.co.raldevex.android.forms.data.questions.Question;
import za.co.raldevex.android.forms.data.sql.FormsSqlGarbageCollector;
import za.co.raldevex.android.forms.data.sql.FormsSqlHelper;
import za.co.raldevex.android.forms.net.PullFormTask;
import za.co.raldevex.android.forms.net.PullFormsListTask;
import za.co.raldevex.android.forms.net.PullResourcesListTask;
import za.co.raldevex.android.forms.net.SubmissionUploader;

/**
 * FormStore is the beating heart of forms.
 *
 * All actions that deal with forms and submissions are handled by FormStore, including adding,
 * updating, and removing forms; saving submissions and queuing them for upload (and dealing with
 * successes and failures in both cases); etc. FormStore is also a front for SQLite, and handles
 * loading from and saving to the database.
 *
 * Important: all normal methods that modify in-memory data (such as that in Form, Question,
 * Submission, Answer etc.) should be declared synchronized, as accesses typically happen from
 * multiple threads.
 *
 * FormStore takes responsibility for cleaning up unused data (such as orphaned models, resources,
 * and answer files).
 */
public class FormStore {

	private static FormStore instance;
	private Context context;

	private Vector<Form> liveForms;
	private Vector<Form> deletedForms;
	private Vector<Submission> savedSubmissions;
	private Vector<Submission> uploadQueue;

	private Vector<FormStoreListener> listeners;

	private FormsSqlHelper sqlHelper;
	private Loader loader;
	private Semaphore loadingSemaphore;
	private Submission activeSubmission;

	/**
	 * Asserts that createInstance has already run exactly once.
	 */
	public static FormStore getInstance() {
		Utils.assertTrue(instance != null);
		return instance;
	}

	public static void createInstance(Context context) {
		Utils.assertTrue(instance == null);
		instance = new FormStore(context);
	}

	private FormStore(Context context) {
		Utils.assertTrue(context != null);
		this.context = context;

		liveForms = new Vector<Form>();
		deletedForms = new Vector<Form>();
		savedSubmissions = new Vector<Submission>();
		uploadQueue = new Vector<Submission>();
		listeners = new Vector<FormStoreListener>();

		sqlHelper = new FormsSqlHelper(context);
		// The Loader sets the loader field itself, before its pool thread can clear it.
		// Returns only once the pool thread has entered the synchronized loadCriticalMembers and
		// so holds this object's monitor. Any synchronized call made after construction therefore
		// waits until the form declarations are in memory.
		new Loader().waitForLoadingToStart();
	}

	public boolean isLoading() {
		return loader != null;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Initial loading.
	///////////////////////////////////////////////////////////////////////////////////////////////

	// This is a thin class to avoid lots of cluttering in FormStore. It's nested so that it can
	// freely use members of FormStore.
	private class Loader {
		Loader() {
			// Zero permits, so waitForLoadingToStart blocks until loadingStarted releases one.
			loadingSemaphore = new Semaphore(0);
			// Set before the pool thread starts: loadDelayableMembers clears it when loading ends,
			// which can be before this constructor returns, and isLoading must then report false.
			FormStore.this.loader = this;

			final Loader loader = this;
			FormsApplication.runInThreadPool(new Runnable() {
				public void run() {
					if (loadCriticalMembers(loader))
						loadDelayableMembers();
				}
			});
		}

		void waitForLoadingToStart() {
			// Loading happens in a pool thread. We have to wait until it signals that it has
			// started. Note that we *don't* have to wait for loading to have completed this
			// first stage.
			loadingSemaphore.acquireUninterruptibly();
		}

		void loadingStarted() {
			loadingSemaphore.release();
		}

		// Critical members: the form declarations, loaded before anything else.
		void loadFormDeclarations() throws FormException {
			long[] formKeys = sqlHelper.getFormKeys();
			if (formKeys != null) {
				for (long key : formKeys) {
					Form f = sqlHelper.getForm(key, false);
					Vector<Form> list = f.isDeleted() ? deletedForms : liveForms;
					list.add(f);
				}
			}
		}

		void loadDelayableMembers() {
			ResourceStore.initialize(context);

			loadFormDefinitions(liveForms, true);
			// Deleted forms load without any listener calls.
			loadFormDefinitions(deletedForms, false);
			loadSubmissions();

			// Under the store's lock, as runPendingServerTasks requires: the UI thread may be
			// queueing an upload or updating forms meanwhile.
			synchronized (FormStore.this) {
				FormStore.this.runPendingServerTasks();
			}
			if (FormsApplication.getState() == ApplicationState.ASSIGNED) {
				FormsApplication.queueServerTask(new PullFormsListTask());
				FormsApplication.queueServerTask(new PullResourcesListTask());
			}

			// isLoading reports true until here. If loadCriticalMembers fails, this line is never
			// reached, isLoading stays true and syncWithServer does nothing.
			loader = null; // mark the end for callers
		}

		void loadFormDefinitions(Vector<Form> forms, boolean alertListeners) {
			for (Form f : forms) {
				// Only forms still in the LOADING state need their definitions loaded.
				if (f.getState() == Form.State.LOADING) {
					try {
						sqlHelper.loadFormDefinition(f);
					} catch (Exception e) {
						f.setError(e.getMessage());
					}
					if (alertListeners)
						formDefinitionLoadingComplete(f);
				}
			}
		}

		void loadSubmissions() {
			long[] submissionKeys = sqlHelper.getSubmissionKeys();
			if (submissionKeys != null) {
				for (long key : submissionKeys) {
					try {
						loadSubmission(key);
					} catch (Exception e) {
						FormsLog.logError(context, "FormStore.loader", "loadSubmissions", e);
					}
				}
			}
		}

		void loadSubmission(long key) throws FormException {
			Submission s = sqlHelper.getSubmission(key, context);

			switch (s.getState()) {
			// A submission left UNSAVED when the process ended is saved with the current time on
			// startup.
			case UNSAVED:
				s.updateState(Submission.State.SAVED,
						new Date(), null);
				//Fall through:
			case SAVED:
				FormStore.this.savedSubmissionLoaded(s);
				break;
			// An upload cut off by the process ending, or one that failed, is requeued with its
			// last update time kept. runPendingServerTasks then pushes it again.
			case UPLOADING: //Fall through:
			case UPLOAD_FAILED: //Fall through:
				s.updateState(Submission.State.QUEUED_FOR_UPLOAD,
						s.getLastUpdate(), null);
				//Fall through:
			case QUEUED_FOR_UPLOAD:
				FormStore.this.uploadQueueSubmissionLoaded(s);
				break;
			default:
				Utils.assertError();
			}

			// A oneshot form with a stored submission stays hidden after a restart.
			hideIfOneshot(s.getForm());
		}
	}

	private synchronized boolean loadCriticalMembers(Loader loader) {
		// Released after taking the monitor, not before, so the constructing thread cannot slip a
		// synchronized call in ahead of the declarations being loaded.
		loader.loadingStarted();

		boolean noErrors;
		try {
			loader.loadFormDeclarations();
			noErrors = true;
		} catch (Exception e) {
			FormsLog.logError(context, "FormStore.Loader", "load", e);
			FormsApplication.shutdown();
			noErrors = false;
		}

		return noErrors;
	}

	private synchronized void formDefinitionLoadingComplete(Form form) {
		if (form.needsGeostamping())
			Locator.start(context);

		notifyListenersOfStateChange(form);
	}

	private synchronized void savedSubmissionLoaded(Submission savedSubmission) {
		savedSubmissions.add(savedSubmission);

		for (FormStoreListener l : listeners) {
			l.savedSubmissionAdded(savedSubmission);
		}
	}

	private synchronized void uploadQueueSubmissionLoaded(Submission queuedSubmission) {
		uploadQueue.add(queuedSubmission);

		for (FormStoreListener l : listeners) {
			l.uploadQueueSubmissionAdded(queuedSubmission);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Direct sync methods that don't involve sync with the server.
	///////////////////////////////////////////////////////////////////////////////////////////////

	public synchronized void reset() {
		ResourceStore.getInstance().reset();
		sqlHelper.reset();

		// Listeners are dropped too, so registered views must mirror again after a reset.
		listeners.removeAllElements();
		activeSubmission = null;
		savedSubmissions.removeAllElements();
		uploadQueue.removeAllElements();
		liveForms.removeAllElements();
		deletedForms.removeAllElements();

		ExternalFileAnswer.deleteAllAnswerFiles(context);
	}

	/**
	 * Copying and registering under one lock means the listener sees every change made after the
	 * snapshot, and none twice. Hidden forms are left out, matching the form callbacks, which skip
	 * hidden forms.
	 */
	public synchronized void mirrorForms(Vector<Form> snapshot, FormStoreListener listener) {
		for (Form f : liveForms) {
			if (!f.isHidden())
				snapshot.add(f);
		}

		if (listener != null)
			listeners.add(listener);
	}

	public synchronized void mirrorSavedSubmissions(Vector<Submission> snapshot,
			FormStoreListener listener) {
		for (Submission s : savedSubmissions)
			snapshot.add(s);

		if (listener != null)
			listeners.add(listener);
	}

	public synchronized void mirrorUploadQueue(Vector<Submission> snapshot,
			FormStoreListener listener) {
		for (Submission s : uploadQueue)
			snapshot.add(s);

		if (listener != null)
			listeners.add(listener);
	}

	// Different from mirror methods, this doesn't add anything to listeners, and covers all of store.
	public synchronized void snapshotFormsAndSubmissions(Set<Form> formSnapshot,
			Set<Submission> submissionSnapshot) {
		for (Form f : liveForms)
			formSnapshot.add(f);

		for (Form f : deletedForms)
			formSnapshot.add(f);

		for (Submission s : savedSubmissions)
			submissionSnapshot.add(s);

		for (Submission s : uploadQueue)
			submissionSnapshot.add(s);

		if (activeSubmission != null)
			submissionSnapshot.add(activeSubmission);
	}

	public synchronized boolean removeListener(FormStoreListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Searches live and deleted forms. Forms without an SQL key never match. Throws rather than
	 * returning null.
	 */
	public synchronized Form getForm(long sqlKey) throws FormException {
		for (Form f : liveForms) {
			if (f.hasSqlKey() && sqlKey == f.getSqlKey())
				return f;
		}

		for (Form f : deletedForms) {
			if (f.hasSqlKey() && sqlKey == f.getSqlKey())
				return f;
		}

		throw new FormException("FormStore.getFormBySqlKey no form matches SQL key: " + sqlKey);
	}

	/**
	 * Live forms only. Returns null and logs a warning if there is no match.
	 */
	public synchronized Form findFormById(long identifier) {
		Form targetForm = null;

		for (Form f : liveForms) {
			if (f.getIdentifier() == identifier) {
				targetForm = f;
				break;
			}
		}

		if (targetForm == null)
			FormsLog.logWarning("FormStore", "findFormById",
					"could not find form with id '" + Long.toString(identifier) + "'");

		return targetForm;
	}

	public synchronized Form findFormByNamespace(String namespace) {
		Form targetForm = null;

		for (Form f : liveForms) {
			if (namespace.equals(f.getModelNamespace())) {
				targetForm = f;
				break;
			}
		}

		if (targetForm == null)
			FormsLog.logWarning("FormStore", "findFormByNamespace",
					"could not find form with namespace '" + namespace + "'");

		return targetForm;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Sync methods that involve sync'ing with the server.
	///////////////////////////////////////////////////////////////////////////////////////////////

	public synchronized void syncWithServer() {
		// While loading, loadDelayableMembers runs the pending tasks and pulls both lists itself
		// when it finishes, so nothing is queued here.
		if (!isLoading()) {
			runPendingServerTasks(); // pending work first, then pull
			FormsApplication.queueServerTask(new PullFormsListTask());
			FormsApplication.queueServerTask(new PullResourcesListTask());
		}
	}

	/**
	 * Diffs the server's list against live forms by identifier. Example: live {1 v1, 2 v1} and
	 * server {2 v2, 3 v1} deletes form 1, replaces 2 with its v2 and adds 3. A version change
	 * alone triggers an update. A null or empty list deletes every live form.
	 */
	public synchronized void updateForms(Vector<Form> formDefinitions) {
		if (formDefinitions == null)
			formDefinitions = new Vector<Form>(); // simplifies logic below

		Vector<Form> formsToAdd = new Vector<Form>();
		HashMap<Form, Form> formsToUpdate = new HashMap<Form, Form>();
		for (Form f2 : formDefinitions) {
			boolean found = false;

			for (Form f1 : liveForms) {
				if (f2.getIdentifier() == f1.getIdentifier()) {
					found = true;
					if (!f2.getVersion().equals(f1.getVersion()))
						formsToUpdate.put(f1, f2);
					break;
				}
			}

			if (!found)
				formsToAdd.add(f2);
		}

		Vector<Form> formsToDelete = new Vector<Form>();
		for (Form f1 : liveForms) {
			boolean found = false;

			for (Form f2 : formDefinitions) {
				if (f1.getIdentifier() == f2.getIdentifier()) {
					found = true;
					break;
				}
			}

			if (!found)
				formsToDelete.add(f1);
		}

		// Deletes run before adds, so an updated form's replacement never sits in liveForms beside
		// its old copy.
		for (Form f : formsToDelete)
			deleteForm(f);

		for (Form f1 : formsToUpdate.keySet()) {
			Form f2 = formsToUpdate.get(f1);
			updateForm(f1, f2);
		}

		for (Form f : formsToAdd)
			addForm(f);
	}

	public synchronized void updateFormDefinition(Form form, String modelName, String modelNamespace,
			String[] dependentResources, Vector<Question> htmlQuestions, InitialAnswers initialAnswers)
			throws FormException, ParseException {
		if (form.isDeleted()) //As always, if deleted, we don't care.
			return;

		// Converted before setQuestions consumes them.
		if (initialAnswers != null)
			initialAnswers.convertFromBase64();

		// Work on a copy so the original stays intact. An exception from the model, the questions
		// or the throwaway submission below leaves SQL and the lists unchanged.
		Form updatedForm = form.duplicate();
		updatedForm.setModel(modelName, modelNamespace, dependentResources);
		updatedForm.setQuestions(htmlQuestions, initialAnswers);

		// Build a throwaway submission against the updated form before it replaces the original.
		new Submission(updatedForm, context, true, null);
		updatedForm.clearInMemoryCache();

		ResourceStore.getInstance().clearInMemoryResourceData();

		// SQL errors are thrown here, before any in-memory state or listeners are touched.
		sqlHelper.markFormForDeletion(form);
		sqlHelper.addForm(updatedForm);

		// The old form moves to deletedForms, where getForm and snapshots still find it.
		liveForms.remove(form);
		deletedForms.add(form);

		liveForms.add(updatedForm);

		if (!form.isHidden()) {
			for (FormStoreListener l : listeners)
				l.formUpdated(form, updatedForm);
		}
	}

	public synchronized void formDefinitionUpdateFailed(Form form, String exMessage)
			throws FormException {
		form.setError(exMessage);
		notifyListenersOfStateChange(form);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Other housekeeping.
	///////////////////////////////////////////////////////////////////////////////////////////////

	public FormsSqlGarbageCollector createSqlGarbageCollector() {
		return sqlHelper.createGarbageCollector();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Handling for the active submission (the one currently being filled in).
	// Note: these methods are *not* synchronized.
	///////////////////////////////////////////////////////////////////////////////////////////////

	public boolean hasActiveSubmission() {
		// Also true when only the autosaved copy exists, before getActiveSubmission has restored
		// it.
		return activeSubmission != null || SubmissionAutoSaver.hasActiveSubmission(context);
	}

	public Submission getActiveSubmission() {
		if (activeSubmission == null)
			activeSubmission = SubmissionAutoSaver.restore(context);

		// Start the locator if the active submission needs geostamping.
		if (activeSubmission != null && activeSubmission.getForm().needsGeostamping())
			Locator.start(context);

		return activeSubmission;
	}

	public void setActiveSubmission(Submission newSubmission) // nulls allowed
	{
		if (newSubmission == null)
			clearActiveSubmission();
		else {
			if (newSubmission.getForm().needsGeostamping())
				Locator.start(context);

			activeSubmission = newSubmission;
			SubmissionAutoSaver.autoSave(activeSubmission, context);
		}
	}

	public void clearActiveSubmission() {
		// Abandon the autosave before clearing the field. clearInMemoryCache checks
		// hasActiveSubmission, which would still see the autosave and skip the flush.
		SubmissionAutoSaver.abandon(context);

		activeSubmission = null;
		Locator.stop();

		clearInMemoryCache();
	}

	// Flush the cache only when no submission is active, so live data isn't discarded.
	public synchronized void clearInMemoryCache() {
		if (!hasActiveSubmission()) {
			ResourceStore.getInstance().clearInMemoryResourceData();

			if (liveForms != null) {
				for (Form f : liveForms)
					f.clearInMemoryCache();
			}
			if (deletedForms != null) {
				for (Form f : deletedForms)
					f.clearInMemoryCache();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Handling for filled submissions.
	///////////////////////////////////////////////////////////////////////////////////////////////

	public synchronized Submission getUploadQueueSubmission(long sqlKey) throws FormException {
		for (Submission s : uploadQueue) {
			if (s.getSqlKey() == sqlKey)
				return s;
		}

		throw new FormException("FormStore.getUploadQueueSubmission "
				+ "no submission found in the upload queue matching SQL key: "
				+ Long.toString(sqlKey));
	}

	public synchronized void saveSubmission(Submission submission) throws FormException {
		Utils.assertTrue(submission != null);

		submission.setClean();
		submission.updateState(Submission.State.SAVED, new Date(), null);
		hideIfOneshot(submission.getForm());

		// No SQL key means the submission was never stored, so it is inserted and appended.
		// Otherwise the stored copy is replaced in place and keeps its list position.
		if (!submission.hasSqlKey()) {
			sqlHelper.addSubmission(submission);
			savedSubmissions.add(submission);

			for (FormStoreListener l : listeners)
				l.savedSubmissionAdded(submission);
		} else {
			long sqlKey = submission.getSqlKey();
			int pos = findSavedSubmission(sqlKey);

			// A key with no saved entry means the submission is in the upload queue or gone, and
			// saving it is refused.
			if (pos < 0)
				throw new FormException("FormStore.saveSubmission submission has "
						+ "SQL key " + Long.toString(sqlKey) + ", "
						+ "but no matching saved submission found.");

			Submission o = savedSubmissions.get(pos); // old
			sqlHelper.updateSubmission(o, submission);

			savedSubmissions.set(pos, submission);
			// Old answer files are discarded only after the SQL update has succeeded.
			o.discardAnswerFiles();

			for (FormStoreListener l : listeners) {
				l.savedSubmissionUpdated(o, submission);
			}
		}
	}

	public synchronized Submission getSavedSubmission(long sqlKey) throws FormException {
		int pos = findSavedSubmission(sqlKey);

		if (pos < 0)
			throw new FormException("FormStore.getSavedSubmission "
					+ "can't find submission with SQL key " + Long.toString(sqlKey));

		return savedSubmissions.get(pos);
	}

	public synchronized void deleteSavedSubmission(Submission submission) throws FormException {
		Utils.assertTrue(submission != null && savedSubmissions.contains(submission));

		sqlHelper.deleteSubmission(submission);

		// Answer files are discarded only after the SQL delete has succeeded.
		submission.discardAnswerFiles();

		savedSubmissions.remove(submission);
		// With its saved submission gone, a oneshot form is shown again.
		showIfOneshot(submission.getForm());

		for (FormStoreListener l : listeners)
			l.savedSubmissionRemoved(submission);

		GarbageCollector.collect(context);
	}

	public synchronized void queueForUpload(Submission submission) throws FormException {
		Utils.assertTrue(submission != null);

		submission.setSubmittedAt(new Date());
		submission.setClean();
		submission.updateState(Submission.State.QUEUED_FOR_UPLOAD, new Date(), null);
		hideIfOneshot(submission.getForm());

		if (submission.hasSqlKey()) {
			long sqlKey = submission.getSqlKey();
			int pos = findSavedSubmission(sqlKey);

			if (pos < 0)
				throw new FormException("FormStore.queueForUpload submission has "
						+ "SQL key " + Long.toString(sqlKey) + ", "
						+ "but no matching saved submission found.");

			// The queued submission inherits the description of the saved copy it replaces.
			Submission o = savedSubmissions.remove(pos); // old
			submission.setDescription(o.getDescription());

			sqlHelper.updateSubmission(o, submission);
			o.discardAnswerFiles();

			for (FormStoreListener l : listeners)
				l.savedSubmissionRemoved(o);
		} else {
			// pushSubmission asserts an SQL key, so a new submission is inserted before it is
			// pushed.
			sqlHelper.addSubmission(submission);
		}

		uploadQueue.add(submission);

		for (FormStoreListener l : listeners)
			l.uploadQueueSubmissionAdded(submission);

		pushSubmission(submission);
	}

	public synchronized void retryUpload(Submission submission) throws FormException {
		// A submission already UPLOADING is not pushed a second time.
		if (uploadQueue.contains(submission)
				&& submission.getState() != Submission.State.UPLOADING) {
			pushSubmission(submission);
		}
	}

	public synchronized boolean removeFromUploadQueue(Submission submission) throws FormException {
		boolean removed = false;
		// Returns false and changes nothing while an upload is in progress.
		if (submission.getState() != Submission.State.UPLOADING) {
			submission.setClean();
			submission.updateState(Submission.State.SAVED, new Date(), null);

			long sqlKey = submission.getSqlKey();
			int pos = findInUploadQueue(sqlKey);

			if (pos < 0)
				throw new FormException(
						"FormStore.removeFromUploadQueue submission has SQL key " +
								Long.toString(sqlKey) + ", " +
								"but no matching submission in upload queue found.");

			Submission o = uploadQueue.remove(pos); // old
			submission.setDescription(o.getDescription());

			sqlHelper.updateSubmission(o, submission);

			for (FormStoreListener l : listeners) {
				l.uploadQueueSubmissionRemoved(o);
			}

			savedSubmissions.add(submission);

			for (FormStoreListener l : listeners) {
				l.savedSubmissionAdded(submission);
			}

			removed = true;
		}

		return removed;
	}

	// Persists the submission's upload status.
	public synchronized void submissionUploadStatusChanged(Submission submission)
			throws FormException {
		sqlHelper.updateSubmissionUploadStatus(submission, context);
	}

	public synchronized void submissionUploadSucceeded(Submission submission) {
		try {
			// A failed SQL delete is only logged. The submission still leaves the queue in memory
			// and its answer files are discarded.
			sqlHelper.deleteSubmission(submission);
		} catch (FormException e) {
			FormsLog.logError(context, "FormStore", "submissionUploadSucceeded", e);
		}

		submission.discardAnswerFiles();

		uploadQueue.remove(submission);

		for (FormStoreListener l : listeners)
			l.uploadQueueSubmissionRemoved(submission);

		GarbageCollector.collect(context);
	}

	public synchronized void submissionUploadFailed(Submission submission, String errorMessage) {
		Utils.assertTrue(uploadQueue.contains(submission));

		submission.updateState(Submission.State.UPLOAD_FAILED, null, errorMessage);

		for (FormStoreListener l : listeners) {
			l.uploadQueueSubmissionChanged(submission);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//Helpers.
	///////////////////////////////////////////////////////////////////////////////////////////////

	private void addForm(Form form) {
		// Only for new forms not yet in SQL. On an SQL failure the form is logged and dropped,
		// with no listener call and no download.
		Utils.assertTrue(!form.hasSqlKey());

		try {
			sqlHelper.addForm(form);
		} catch (FormException e) {
			FormsLog.logError(context, "FormStore", "addForm", e);
			return;
		}

		liveForms.add(form);

		if (!form.isHidden()) {
			for (FormStoreListener l : listeners)
				l.formAdded(form);
		}

		pullFormDefinition(form);
	}

	private void updateForm(Form oldForm, Form newForm) {
		// The hidden flag carries over, so a oneshot form hidden by a submission stays hidden in
		// its new version.
		newForm.setHidden(oldForm.isHidden());

		deleteForm(oldForm);
		// Only once the old version is marked deleted, so that the two are never both live.
		if (oldForm.isDeleted())
			addForm(newForm);
	}

	private void deleteForm(Form form) {
		Utils.assertTrue(form.hasSqlKey());

		try {
			sqlHelper.markFormForDeletion(form);
		} catch (FormException e) {
			FormsLog.logError(context, "FormStore", "deleteForm", e);
			return;
		}

		liveForms.remove(form);
		deletedForms.add(form);

		if (!form.isHidden()) {
			for (FormStoreListener l : listeners)
				l.formRemoved(form);
		}

		GarbageCollector.collect(context);
	}

	private synchronized void hideIfOneshot(Form form) {
		// Listeners hear formRemoved before the flag is set. After that, the form callbacks skip
		// this form until showIfOneshot.
		if (form.isOneshot() && !form.isHidden()) {
			for (FormStoreListener l : listeners)
				l.formRemoved(form);

			form.setHidden(true);
		}
	}

	private void showIfOneshot(Form form) {
		// A form deleted since then is shown again only through its live version, if any.
		if (form.isDeleted())
			form = findFormById(form.getIdentifier());

		if (form != null && form.isOneshot() && form.isHidden()) {
			form.setHidden(false);

			for (FormStoreListener l : listeners)
				l.formAdded(form);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Synchronization: Callers are responsible.
	//
	private void runPendingServerTasks() {
		// Forms never downloaded or in error are pulled again. Uploads QUEUED_FOR_UPLOAD or
		// UPLOAD_FAILED are pushed, and those already UPLOADING are left alone.
		for (Form f : liveForms) {
			switch (f.getState()) {
			case NOT_DOWNLOADED:
				//Fall thru:
			case HAS_ERROR:
				pullFormDefinition(f);
			}
		}

		for (Submission s : uploadQueue) {
			switch (s.getState()) {
			case QUEUED_FOR_UPLOAD: // Fall
			case UPLOAD_FAILED:
				pushSubmission(s);
			}
		}
	}

	private void pullFormDefinition(Form form) {
		form.downloadingDefinition();
		FormsApplication.queueServerTask(new PullFormTask(form));
		notifyListenersOfStateChange(form);
	}

	private void pushSubmission(Submission submission) {
		Utils.assertTrue(submission.hasSqlKey());

		// Marked UPLOADING before the upload starts, which stops retryUpload,
		// removeFromUploadQueue and runPendingServerTasks from starting it again.
		submission.updateState(Submission.State.UPLOADING, null, null);
		SubmissionUploader.upload(submission, context);

		for (FormStoreListener l : listeners) {
			l.uploadQueueSubmissionChanged(submission);
		}
	}

	/**
	 * Index in savedSubmissions, or -1 if absent.
	 */
	private int findSavedSubmission(long sqlKey) {
		for (int i = 0; i < savedSubmissions.size(); ++i) {
			if (savedSubmissions.get(i).getSqlKey() == sqlKey)
				return i;
		}

		return -1;
	}

	private int findInUploadQueue(long sqlKey) {
		for (int i = 0; i < uploadQueue.size(); ++i) {
			if (uploadQueue.get(i).getSqlKey() == sqlKey)
				return i;
		}

		return -1;
	}

	/**
	 * Passing the same form as both arguments signals a change in place rather than a replacement.
	 */
	private void notifyListenersOfStateChange(Form form) {
		if (!form.isHidden()) {
			for (FormStoreListener l : listeners)
				l.formUpdated(form, form);
		}
	}

}
