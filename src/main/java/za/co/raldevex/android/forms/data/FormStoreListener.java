/*
 * Callbacks that FormStore makes while holding its own lock, after each change to its forms, saved
 * submissions or upload queue.
 */
package za.co.raldevex.android.forms.data;

public interface FormStoreListener
{
	public void formAdded       ( Form form );
	/**
	 * Also fired with the same form as both arguments when only the form's state changes.
	 */
	public void formUpdated     ( Form originalForm, Form updatedForm );
	/**
	 * Also fired when a one-shot form is hidden after a submission, not only on deletion.
	 */
	public void formRemoved     ( Form form );
	
	public void savedSubmissionAdded      ( Submission submission );
	public void savedSubmissionUpdated    ( Submission oldSubmission, Submission updatedSubmission );
	public void savedSubmissionRemoved    ( Submission submission );

	public void uploadQueueSubmissionAdded    ( Submission queuedSubmission );
	public void uploadQueueSubmissionChanged  ( Submission queuedSubmission );
	public void uploadQueueSubmissionRemoved  ( Submission queuedSubmission );
}
