/*
 * Lists upload-queue submissions on top of FormsListBase, sorted oldest first by
 * Submission.AscendingDateComparator. FormStore fills the cache through mirrorUploadQueue, and the
 * uploadQueueSubmission* methods forward additions, removals and changes to the base add, remove
 * and update. A tap retries the upload. A long press on a row that is not uploading asks for
 * confirmation, then removes it on a background thread via RemoveFromQueue and shows a toast on
 * failure. Row icons and descriptions depend on the submission state.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Comparator;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;

public class UploadQueueList extends FormsListBase<Submission> {
    public UploadQueueList(FormsListActivity activityIn) {
        super(activityIn);
    }

    public void uploadQueueSubmissionAdded(Submission submission) {
        add(submission);
    }

    public void uploadQueueSubmissionRemoved(Submission submission) {
        remove(submission);
    }

    public void uploadQueueSubmissionChanged(Submission submission) {
        // The same object stands for both the old and the new entry.
        update(submission, submission);
    }

    protected Comparator<Submission> createComparator() {
        return new Submission.AscendingDateComparator();
    }

    protected void mirrorCacheFromFormStore() {
        FormStore.getInstance().mirrorUploadQueue(cache, this);
    }

    /**
     * Rows that are uploading are disabled.
     */
    protected boolean isEnabled(Submission submission) {
        return submission.getState() != Submission.State.UPLOADING;
    }

    /**
     * A FormException is only logged; the user sees no message.
     */
    protected void onClick(final Submission submission) {
        try {
            FormStore.getInstance().retryUpload(submission);
        } catch (FormException e) {
            FormsLog.logError(activity, "UploadQueueList", "onClick", e);
        }
    }

    /**
     * Returns false for an uploading row so the long press is not consumed; otherwise it shows the
     * dialog and returns true at once, before the user answers.
     */
    protected boolean onLongClick(final Submission submission) {
        if (submission.getState() == Submission.State.UPLOADING) {
            return false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.upload_queue_remove_confirm_title);
            builder.setMessage(R.string.upload_queue_remove_confirm_message);

            builder.setPositiveButton(
                R.string.upload_queue_remove,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        DialogInterface dialog, int whichButton) {
                        // Removal runs off the UI thread through the AsyncTask.
                        new RemoveFromQueue().execute(submission);
                    }
                });

            builder.setNegativeButton(
                R.string.upload_queue_cancel_remove,
                new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog's own dismissal.
                    public void onClick(
                        DialogInterface dialog, int whichButton) {
                    }
                });

            builder.show();

            return true;
        }
    }

    /**
     * States other than the three queue states get no icon.
     */
    protected Drawable getImage(Submission submission) {
        int id;
        switch (submission.getState()) {
        case QUEUED_FOR_UPLOAD:
            id = R.drawable.upload_list_queued;
            break;

        case UPLOADING:
            id = R.drawable.upload_list_uploading;
            break;

        case UPLOAD_FAILED:
            id = R.drawable.upload_list_error;
            break;

        default:
            return null;
        }

        return activity.getResources().getDrawable(id);
    }

    protected CharSequence getTitle(Submission submission) {
        return submission.getForm().getTitle();
    }

    /**
     * Mirrors getImage: only the three queue states have a description, others give null.
     */
    protected CharSequence getDescription(Submission submission) {
        int id;
        switch (submission.getState()) {
        case QUEUED_FOR_UPLOAD:
            id = R.string.submission_queued_for_upload_description;
            break;

        case UPLOADING:
            id = R.string.submission_uploading_description;
            break;

        case UPLOAD_FAILED:
            id = R.string.submission_upload_failed_description;
            break;

        default:
            return null;
        }

        return activity.getResources().getText(id);
    }

    /**
     * Uses only the first argument; no argument or any exception yields false. onPostExecute runs
     * on the UI thread, so the failure toast is shown there.
     */
    class RemoveFromQueue extends AsyncTask<Submission, Void, Boolean> {
        protected Boolean doInBackground(Submission... arguments) {
            try {
                if (0 < arguments.length) {
                    Submission submission = arguments[0];
                    return FormStore.getInstance().
                        removeFromUploadQueue(submission);
                }
            } catch (Exception e) {
                FormsLog.logError(activity, "RemoveFromQueue",
                                  "doInBackground", e);
            }

            return false;
        }

        protected void onPostExecute(Boolean result) {
            // A null result is treated as failure, like false.
            if (result == null || !result) {
                Toast.makeText(activity,
                               R.string.upload_queue_remove_failed_toast,
                               Toast.LENGTH_SHORT).show();
            }
        }
    }
}
