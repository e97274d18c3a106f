/*
 * Shows one Submission's questions for editing and lets the user submit, save or discard it.
 * onCreate reuses the FormStore's active submission if there is one; otherwise it builds a new
 * submission from the form key in the intent and makes that active. It then creates one
 * QuestionController per answer, directly for small forms or through AddQuestionsTask, which
 * onResume starts, for large ones. Answers report changes to answerChanged, which refreshes every
 * controller and, once a failed submit has turned validation on, schedules a delayed revalidation.
 * Submit, save and discard each end by clearing the active submission and finishing, and onDestroy
 * tears down controllers under the activity lock that the loading loop also takes.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;

/**
 * Activity to edit and complete a form.
 */
public class FormCompletionActivity extends QuestionsActivity implements AnswerListener
{
    /**
     * answerChanged keeps at most one delayed revalidation pending, so several answer changes
     * within this window lead to a single updateValidation pass.
     */
    private static final long VALIDATION_UPDATE_DELAY_MILLIS = 40;

    /**
     * Carries the form's SQL key as a long. parseIntentData treats the default of -1, meaning no
     * extra was supplied, as a failure, and FormList sets this extra when a form is clicked.
     */
    public static final String INTENT_EXTRA_FORM_SQL_KEY =
        "za.co.raldevex.android.forms.ui.FormCompletionActivity.formSqlKey";

    // Theme components.
    private ThemeChangeReceiver themeReceiver;
    /**
     * These views are looked up after setContentView and restyled by updateTheme whenever the
     * theme receiver fires.
     */
    private View containerView;
    private ImageView logoImage;

    // Form components.
    private Submission submission;
    /**
     * Set by addQuestions only for large forms, and executed by onResume while still PENDING. It
     * is nulled when it finishes or in onDestroy, and its callbacks check that null to stop adding
     * views.
     */
    private AddQuestionsTask addQuestionsTask;
    /**
     * Set to true after the first failed submit and never reset in this class, so from then on
     * every answer change leads to a revalidation.
     */
    private boolean validating;
    /**
     * True while a delayed revalidation runs on the handler; it stops a second one being posted
     * until the first runs.
     */
    private boolean validationUpdateQueued;

    // UI helpers.
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created on the UI thread in onCreate, so the delayed validation runnables it posts run
        // on the UI thread.
        handler = new Handler();

        // Find the current submission. If this activity gets destroyed then
        // we may already have set the active submission. Otherwise we'll
        // need to load it from the intent data.
        Submission activeSubmission =
            FormStore.getInstance().getActiveSubmission();
        if (activeSubmission != null)
        {
            submission = activeSubmission;
        }
        else if (!parseIntentData())
        {
            // With no submission the activity closes at once. The return skips the layout and
            // controller setup, all of which dereference submission.
            finish();
            return;
        }
        Utils.assertTrue(submission != null);

        // Set the activity title based on the form title.
        setTitle(submission.getForm().getTitle());

        // Load UI views.
        setContentView(R.layout.form_completion);
        containerView =
            findViewById(R.id.FormCompletionContainerView);
        logoImage =
            (ImageView)findViewById(R.id.FormCompletionLogo);
        // topOfQuestionsMarkerView and scrollView are fields of QuestionsActivity. They can only
        // be looked up after setContentView has inflated the layout.
        topOfQuestionsMarkerView = findViewById(R.id.TopOfFormMarkerView);
        scrollView =
            (ScrollView)findViewById(R.id.FormCompletionScrollView);

        // Must follow setContentView, because addQuestions looks up the questions layout. For
        // large forms it only creates the task, which onResume then starts.
        addQuestions();
        configureButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver exists only while the activity is resumed. onPause unregisters and nulls
        // it, so each resume registers a fresh one.
        if (themeReceiver == null)
        {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // Applied on every resume, because theme broadcasts sent while the activity was paused
        // were not received.
        updateTheme();

        // Only a PENDING task is executed, because an AsyncTask can run once. Calling execute
        // again on a later resume, while the task is RUNNING or FINISHED, would throw
        // IllegalStateException.
        if (addQuestionsTask != null &&
            addQuestionsTask.getStatus() == AsyncTask.Status.PENDING)
        {
            addQuestionsTask.execute();
        }
    }

    @Override
    protected void onPause()
    {
        if (themeReceiver != null)
        {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // If we are in the process of adding questions then cancel that task,
        // by setting the reference null and as soon as we're notified the
        // onPostExecute method won't do anything.
        if (addQuestionsTask != null)
        {
            // cancel(true) may also interrupt the background thread. The loop checks both
            // isCancelled and the nulled field under the activity lock.
            addQuestionsTask.cancel(true);
            addQuestionsTask = null;
        }

        super.onDestroy();

        // Remove listeners, destroy controllers and null obj refs. Synchronized with the
        // AddQuestionsTask loop, so no controller is added while the list is walked or after it is
        // nulled.
        synchronized (this)
        {
            if (controllers != null)
            {
                for (QuestionController c : controllers)
                {
                    // Each answer drops this activity as a listener before its controller is
                    // destroyed, so later answer changes no longer reach answerChanged.
                    c.getAnswer().removeListener(this);
                    c.destroy();
                }
            }
            controllers = null;
            submission = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.form_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here report true; any other item takes the superclass's result.
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.SubmitFormMenuItem:
                submitSubmission();
                break;
            case R.id.SaveFormMenuItem:
                saveSubmission();
                break;
            case R.id.DiscardFormMenuItem:
                discardSubmission();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed()
    {
        // Back never finishes directly. It goes through discardSubmission, which asks for
        // confirmation when the submission is dirty.
        discardSubmission();
    }

    @Override
    public void answerChanged(final Answer answer)
    {
        // The work is moved onto the UI thread because it touches views. controllers is checked
        // again inside the runnable, since onDestroy may have nulled it before the runnable runs.
        BaseActivity.queueOnUiThread(new Runnable()
        {
            public void run()
            {
                if (controllers != null)
                {
                    // Update appearance in all cases.
                    for (QuestionController c : controllers)
                    {
                        c.updateAppearance();
                    }

                    // Update validation status if necessary.
                    if (validating && !validationUpdateQueued)
                    {
                        // postDelayed returns true when the runnable is queued, so the flag stays
                        // set until the runnable clears it. For example, three changes 10 ms apart
                        // post one runnable, and validation runs once, about 40 ms after the first
                        // change.
                        validationUpdateQueued =
                            handler.postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                validationUpdateQueued = false;
                                // Passing false means live revalidation only refreshes each
                                // controller's validity and never moves focus while the user is
                                // typing.
                                updateValidation(false);
                            }
                        },
                        VALIDATION_UPDATE_DELAY_MILLIS);
                    }
                }
            }
        });
    }

    /**
     * Package-private so ThemeChangeReceiver can call it when a theme broadcast arrives.
     */
    void updateTheme()
    {
        Theme.configureBackground(this, containerView);
        Theme.configureLogo(this, logoImage);
    }

    private ProgressDialog showLoadProgressDialog()
    {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum is the answer count, which is the number of question views AddQuestionsTask
        // will add one by one.
        dialog.setMax(submission.getAnswerCount());
        // Not cancelable, so the user cannot reach a half-built form. AddQuestionsTask dismisses
        // the dialog in onPostExecute or onCancelled.
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getText(
            R.string.form_completion_load_progress_title));
        dialog.setMessage(getResources().getText(
            R.string.form_completion_load_progress_message));
        dialog.show();
        return dialog;
    }

    /**
     * Calls updateValidation on every controller, since the call is the left operand of && and is
     * never skipped. A true result marks an invalid answer. If controllers 2 and 5 both return
     * true, only controller 2 is focused when scrolling is requested.
     */
    private void updateValidation(boolean scrollToFirstInvalidAnswer)
    {
        QuestionController firstInvalid = null;
        if (controllers != null)
        {
            for (QuestionController c : controllers)
            {
                if (c.updateValidation() && firstInvalid == null)
                {
                    firstInvalid = c;
                }
            }
        }
        if (scrollToFirstInvalidAnswer && firstInvalid != null)
        {
            firstInvalid.requestViewFocus();
        }
    }

    private void submitSubmission()
    {
        // Ask the user if this is what they really want to do.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_submit_confirm_title);
        builder.setMessage(R.string.form_completion_submit_confirm_message);

        builder.setPositiveButton(
            R.string.form_completion_submit, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Validation runs on the UI thread when the user confirms. Only a submission that
                // passes is queued for upload, on a background thread.
                if (submission.validate())
                {
                    new QueueSubmissionUploadTask().execute();
                }
                else
                {
                    submitValidationFailed();
                }
            }
        });
        builder.setNegativeButton(
            R.string.form_completion_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }

    /**
     * Queues the submission with FormStore off the UI thread. It returns any FormException instead
     * of throwing it, so onPostExecute can report the error back on the UI thread.
     */
    class QueueSubmissionUploadTask extends AsyncTask<Void, Void, FormException>
    {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = showUploadQueueProgressDialog();
        }

        @Override
        protected FormException doInBackground(Void... params)
        {
            try
            {
                FormStore.getInstance().queueForUpload(submission);
                return null;
            }
            catch (FormException fe)
            {
                return fe;
            }
        }

        @Override
        protected void onPostExecute(FormException exceptionDuringQueue)
        {
            // The dialog is dismissed before either outcome. Success clears the active submission
            // and finishes; failure keeps the activity open and shows an error dialog.
            BaseActivity.dismissDialog(
                dialog, "FormCompletionActivity.QueueSubmissionUploadTask", "onPostExecute");
            dialog = null;
            if (exceptionDuringQueue == null)
            {
                clearActiveSubmissionAndFinish();
            }
            else
            {
                showUploadQueueFailure(exceptionDuringQueue);
            }
        }
    }

    private ProgressDialog showUploadQueueProgressDialog()
    {
        CharSequence title = getResources().getText(
            R.string.form_completion_submit_progress_title);
        CharSequence message = getResources().getText(
            R.string.form_completion_submit_progress_message);
        // Indeterminate and not cancelable: a spinner the user cannot dismiss while the queueing
        // runs.
        return ProgressDialog.show(this, title, message, true, false);
    }

    private void showUploadQueueFailure(FormException exceptionDuringQueue)
    {
        // Logs the error, then offers a choice. Abandon clears the active submission and finishes
        // without a queued upload; Go back returns to the form, where the user can submit again.
        FormsLog.logError(this, "FormCompletionActivity", "showUploadQueueFailure",
            exceptionDuringQueue);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_submit_error_title);
        builder.setMessage(R.string.form_completion_submit_error_message);
        builder.setPositiveButton(
            R.string.form_completion_abandon, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                clearActiveSubmissionAndFinish();
            }
        });
        builder.setNegativeButton(
            R.string.form_completion_go_back, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }

    private void submitValidationFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_validation_error_title);
        builder.setMessage(R.string.form_completion_validation_error_message);
        builder.setNegativeButton(
            R.string.form_completion_go_back, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();

        // Keep answer state updated so that the validity of answers is updated
        // as they are corrected.
        validating = true;
        // Passing true moves focus to the first invalid answer, so the user lands on what needs
        // correcting.
        updateValidation(true);
    }

    private void saveSubmission()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_save_confirm_title);
        builder.setMessage(R.string.form_completion_save_confirm_message);

        // Prompt for optional save description.
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, because the dialog takes the view through setView.
        View dialogView = inflater.inflate(R.layout.save_form_dialog_view, null);
        builder.setView(dialogView);
        final EditText descriptionEditText = (EditText)dialogView.findViewById(
            R.id.SavedSubmissionDescription);
        // Prefilled with the current description, so saving again starts from the text entered
        // last time.
        descriptionEditText.setText(submission.getDescription());

        builder.setPositiveButton(
            R.string.form_completion_save, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The description is stored on the submission before the save task starts, so
                // FormStore saves it along with the answers.
                submission.setDescription(descriptionEditText.getText().toString());
                new SaveSubmissionTask().execute();
            }
        });
        builder.setNegativeButton(
            R.string.form_completion_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }

    /**
     * Follows the same pattern as QueueSubmissionUploadTask but calls FormStore.saveSubmission.
     * Success likewise clears the active submission and finishes the activity.
     */
    class SaveSubmissionTask extends AsyncTask<Void, Void, FormException>
    {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = showSaveProgressDialog();
        }

        @Override
        protected FormException doInBackground(Void... params)
        {
            try
            {
                FormStore.getInstance().saveSubmission(submission);
                return null;
            }
            catch (FormException fe)
            {
                return fe;
            }
        }

        @Override
        protected void onPostExecute(FormException exceptionDuringSave)
        {
            BaseActivity.dismissDialog(dialog, "FormCompletionActivity.SaveSubmissionTask", "onPostExecute");
            dialog = null;
            if (exceptionDuringSave == null)
            {
                clearActiveSubmissionAndFinish();
            }
            else
            {
                showSaveFailure(exceptionDuringSave);
            }
        }
    }

    private ProgressDialog showSaveProgressDialog()
    {
        CharSequence title = getResources().getText(
            R.string.form_completion_save_progress_title);
        CharSequence text = getResources().getText(
            R.string.form_completion_save_progress_message);
        return ProgressDialog.show(this, title, text, true, false);
    }

    private void showSaveFailure(FormException exceptionDuringSave)
    {
        // Abandon closes the form through clearActiveSubmissionAndFinish. Go back leaves the form
        // open, so the user can try saving again.
        FormsLog.logError(this, "FormCompletionActivity", "showSaveFailure", exceptionDuringSave);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_completion_save_error_title);
        builder.setMessage(R.string.form_completion_save_error_message);
        builder.setPositiveButton(
            R.string.form_completion_abandon, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                clearActiveSubmissionAndFinish();
            }
        });
        builder.setNegativeButton(
            R.string.form_completion_go_back, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        builder.show();
    }

    private void discardSubmission()
    {
        // If the form is unaltered then there is no point asking the user
        // if they want to discard it - just return back to the form list
        // screen. Remove any associated answer files first.
        if (!submission.isDirty())
        {
            // Both branches discard the answer files before clearing the active submission, so
            // nothing is left behind once the activity finishes.
            submission.discardAnswerFiles();
            clearActiveSubmissionAndFinish();
        }
        else
        {
            // Ask the user if this is what they really want to do.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.form_completion_discard_confirm_title);
            builder.setMessage(R.string.form_completion_discard_confirm_message);

            builder.setPositiveButton(
                R.string.form_completion_discard, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    submission.discardAnswerFiles();
                    clearActiveSubmissionAndFinish();
                }
            });
            builder.setNegativeButton(
                R.string.form_completion_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            builder.show();
        }
    }

    private void clearActiveSubmissionAndFinish()
    {
        // Clearing the active submission before finish means the next FormCompletionActivity
        // builds a new submission from its intent, instead of picking this one up in onCreate.
        FormStore.getInstance().clearActiveSubmission();
        finish();
    }

    private boolean parseIntentData()
    {
        boolean success = false;
        // A missing extra yields the default of -1, which is never a valid key in this check.
        long formSqlKey = getIntent().getLongExtra(INTENT_EXTRA_FORM_SQL_KEY, -1);

        if (formSqlKey == -1)
        {
            FormsLog.logError(this, "FormCompletionActivity", "parseIntentData",
                "neither form or submission SQL key supplied");
        }
        else
        {
            try
            {
                Form form = FormStore.getInstance().getForm(formSqlKey);
                submission = new Submission(form, this, true, null);
                // Made active so that, if this activity is recreated, onCreate picks the
                // submission up instead of building another from the intent.
                FormStore.getInstance().setActiveSubmission(submission);
                success = true;
            }
            catch (Exception e)
            {
                // Any exception from the form lookup or from the Submission constructor is logged
                // and leaves success false, so onCreate finishes the activity.
                FormsLog.logError(this, "FormCompletionActivity", "parseIntentData", e);
            }
        }
        return success;
    }

    /**
     * Forms with fewer answers get their views built synchronously in onCreate. For example, 24
     * answers load immediately, while 25 go through AddQuestionsTask with a progress dialog.
     */
    private static final int TOO_MANY_ANSWERS_TO_ADD_IMMEDIATELY = 25;

    private void addQuestions()
    {
        // Create and show question views as we create all the controllers or show a progress
        // dialog until they may be shown.
        int answerCount = submission.getAnswerCount();
        controllers = new Vector<QuestionController>(answerCount);
        if (answerCount < TOO_MANY_ANSWERS_TO_ADD_IMMEDIATELY)
        {
            LinearLayout parent = (LinearLayout)findViewById(R.id.FormCompletionQuestionsView);
            for (Answer a : submission)
            {
                controllers.add(a.createController());
                parent.addView(controllers.lastElement().createView(this));
                // The listener is added only after the answer's controller and view exist, so
                // answerChanged never sees a half-built list.
                a.addListener(this);
            }
        }
        else
        {
            // Start asynchronous task to add questions.
            addQuestionsTask = new AddQuestionsTask();
        }
    }

    /**
     * Creates one controller per answer on a background thread. Each publishProgress leads to
     * onProgressUpdate on the UI thread, which builds the view for the next controller still
     * without one. onPostExecute adds any views still missing and only then registers this
     * activity with every answer.
     */
    class AddQuestionsTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog dialog;
        private LinearLayout parentLayout;

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread, so showing the dialog and looking up the layout
            // are allowed here.
            dialog = showLoadProgressDialog();
            parentLayout =
                (LinearLayout)findViewById(R.id.FormCompletionQuestionsView);
        }

        @Override
        protected Void doInBackground(Void... values)
        {
            // Update the progress dialog on the UI thread a) so that
            // it works and b) to allow the UI thread to be yielded.
            for (Answer a : submission)
            {
                // Stops at the next answer once the task is cancelled or onDestroy has nulled the
                // field. Holding the activity's lock keeps onDestroy from walking or nulling the
                // list in between.
                synchronized (FormCompletionActivity.this)
                {
                    // Cancellation from onDestroy shows up as isCancelled, and the nulled field
                    // covers the same case. Checking both under the lock means no controller is
                    // added after onDestroy has walked or nulled the list.
                    if (isCancelled() || addQuestionsTask == null)
                    {
                        break;
                    }
                    controllers.add(a.createController());
                }
                // The yields around publishProgress give the UI thread a chance to handle each
                // progress message while controllers are still being created.
                Thread.yield();
                publishProgress();
                Thread.yield();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            if (!isCancelled() && addQuestionsTask != null)
            {
                // Add a view for the question just added to the controllers list
                // and increment the progress.
                int index = parentLayout.getChildCount();
                // Skips the update when every controller created so far already has a view.
                if (index < controllers.size())
                {
                    View view = controllers.elementAt(index).createView(
                        FormCompletionActivity.this);
                    parentLayout.addView(view);
                }
                dialog.setProgress(index);
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Only a task that is still current finishes the layout. After onDestroy the field is
            // null, so only the dialog is dismissed.
            if (!isCancelled() && addQuestionsTask != null)
            {
                // If any views weren't added then add them now.
                for (int i = parentLayout.getChildCount(); i < controllers.size(); i++)
                {
                    View view = controllers.elementAt(i).createView(
                        FormCompletionActivity.this);
                    parentLayout.addView(view);
                }

                // Listen in future for all answers added to the submission.
                for (Answer a : submission)
                {
                    a.addListener(FormCompletionActivity.this);
                }

                // Mark the task as finished.
                addQuestionsTask = null;
            }
            // The dialog is dismissed whether or not the layout was completed.
            dismissDialog();
        }

        /**
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the dialog must
         * also be dismissed here.
         */
        @Override
        protected void onCancelled()
        {
            dismissDialog();
        }

        private void dismissDialog()
        {
            BaseActivity.dismissDialog(dialog, "FormCompletionActivity.AddQuestionsTask", "dismissDialog");
            dialog = null;
        }
    }

    /**
     * The three buttons trigger the same actions as the submit, save and discard menu items.
     */
    private void configureButtons()
    {
        // Add the button listeners.
        Button submitButton =
            (Button)findViewById(R.id.FormCompletionSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                submitSubmission();
            }
        });
        Button saveButton =
            (Button)findViewById(R.id.FormCompletionSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                saveSubmission();
            }
        });
        Button discardButton =
            (Button)findViewById(R.id.FormCompletionDiscardButton);
        discardButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                discardSubmission();
            }
        });
    }

    /**
     * Registered in onResume and unregistered in onPause. Each matching broadcast reapplies the
     * background and logo through updateTheme.
     */
    class ThemeChangeReceiver extends BroadcastReceiver
    {
        FormCompletionActivity activity;

        ThemeChangeReceiver(FormCompletionActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            activity.updateTheme();
        }

        void register()
        {
            IntentFilter f = new IntentFilter();
            f.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
            f.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
            // Registered on the activity, so onReceive is delivered on the activity's main thread.
            activity.registerReceiver(this, f);
        }

        void unregister()
        {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
