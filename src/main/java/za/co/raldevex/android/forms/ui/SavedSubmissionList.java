/*
 * Supplies the list rows for submissions the user saved earlier, sorted by ascending title and
 * filled by mirroring FormStore's saved submissions into the inherited cache. The savedSubmission
 * callbacks pass added, removed and updated submissions to the base list so it follows the store.
 * A tap opens a submission on a background task that makes a clone of it the active submission and
 * then starts FormCompletionActivity. A long press asks for confirmation before deleting the
 * submission, also in the background.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;

/**
 * List/adapter for Submissions the user has previously saved.
 */
public class SavedSubmissionList
    extends FormsListBase<Submission>
{
public SavedSubmissionList(FormsListActivity activity) {
    super(activity);
}

@Override
public void savedSubmissionAdded(Submission s) {
    add(s);
}

@Override
public void savedSubmissionRemoved(Submission s) {
    remove(s);
}

@Override
public void savedSubmissionUpdated(Submission original, Submission updated) {
    update(original, updated);
}

@Override
protected Comparator<Submission> createComparator() {
    return new Submission.AscendingTitleComparator();
}

@Override
protected void mirrorCacheFromFormStore() {
    FormStore.getInstance().mirrorSavedSubmissions(cache, this);
}

@Override
public boolean areAllItemsEnabled() {
    return true;
}

@Override
protected boolean isEnabled(Submission s) {
    return true;
}

@Override
protected void onClick(final Submission s) {
    new OpenSubmissionTask().execute(s);
}

/**
 * Returns true so the long press counts as handled; deletion starts only if the positive button is
 * chosen, and cancelling leaves everything unchanged.
 */
@Override
protected boolean onLongClick(final Submission s) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.saved_submission_delete_confirm_title);
    builder.setMessage(R.string.saved_submission_delete_confirm_message);
    builder.setPositiveButton(R.string.saved_submission_delete, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            new DeleteSubmissionTask().execute(s);
        }

    });
    builder.setNegativeButton(R.string.saved_submission_cancel_delete, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }

    });
    builder.show();
    return true;
}

@Override
protected Drawable getImage(Submission s) {
    // Oneshot forms get their own icon so they can be told apart from other saved submissions.
    int iconId = s.getForm().isOneshot()
        ? R.drawable.saved_list_submission_oneshot
        : R.drawable.saved_list_submission;
    return activity.getResources().getDrawable(iconId);
}

@Override
protected CharSequence getTitle(Submission s) {
    return s.getForm().getTitle();
}

/**
 * Falls back in three steps: the submission's own description if non-empty, else the last update
 * time in the string template, else the form's description. For example, with a last update set
 * and a template containing one %s, that %s becomes the date and time in the locale's short style.
 */
@Override
protected CharSequence getDescription(Submission s) {
    String description = s.getDescription();

    if (TextUtils.isEmpty(description)) {
        Date lastUpdate = s.getLastUpdate();
        if (lastUpdate == null) {
            description = s.getForm().getDescription();
        } else {
            String template =
                    activity.getString(R.string.saved_submission_description_format);
            DateFormat f =
                    DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                   DateFormat.SHORT);
            description = String.format(template, f.format(lastUpdate));
        }
    }

    return description;
}

/**
 * Deletes each submission passed to it through FormStore off the UI thread; the first exception
 * stops the loop, so later submissions stay undeleted, and the failure is reported by a toast.
 */
class DeleteSubmissionTask
    extends AsyncTask<Submission, Void, Boolean>
{

    @Override
    protected Boolean doInBackground(Submission... params) {
        Boolean succeeded;
        try {
            for (Submission s : params) {
                FormStore.getInstance().deleteSavedSubmission(s);
            }
            succeeded = true;
        } catch (Exception e) {
            FormsLog.logError(activity, "DeleteSubmissionTask",
                              "doInBackground", e);
            succeeded = false;
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // Only failure is reported here; nothing is shown on success.
        if ((successful == null) || !successful) {
            Toast.makeText(activity,
                           R.string.saved_submission_delete_failed_toast,
                           Toast.LENGTH_SHORT).show();
        }
    }

}

/**
 * Shows an indeterminate progress dialog, makes a clone of the submission the active one in the
 * background, then dismisses the dialog and either opens FormCompletionActivity or explains the
 * failure.
 */
class OpenSubmissionTask
    extends AsyncTask<Submission, Void, Boolean>
{
    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
        dialog =
                ProgressDialog.show(activity,
                                    null,
                                    activity.getText(R.string.saved_submission_opening_progress_message),
                                    true);
    }

    @Override
    protected Boolean doInBackground(Submission... params) {
        Boolean succeeded;
        try {
            // The listed submission itself is not made active, only its clone; if several
            // submissions are passed, each replaces the previous one and the last becomes active.
            for (Submission s : params) {
                FormStore.getInstance().setActiveSubmission(s.clone(activity));
            }
            succeeded = true;
        } catch (Exception e) {
            FormsLog.logError(activity, "OpenSubmissionTask",
                              "doInBackground", e);
            succeeded = false;
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // The dialog is dismissed before either outcome so it never stays over the next screen or
        // the error alert.
        BaseActivity.dismissDialog(dialog,
                                   "SavedSubmissionList.OpenSubmissionTask",
                                   "onPostExecute");
        dialog = null;

        // A null result is handled the same as failure.
        if ((successful != null) && successful) {
            activity.startActivity(new Intent(activity,
                                              FormCompletionActivity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.saved_submission_opening_failed_title);
            builder.setMessage(R.string.saved_submission_opening_failed_message);
            builder.setPositiveButton(R.string.saved_submission_opening_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }

            });
            builder.show();
        }

    }
}
}
