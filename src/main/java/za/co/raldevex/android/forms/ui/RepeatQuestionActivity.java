/*
 * Shows every answer beneath one repeat node of the active submission as a scrolling list of
 * question views, with a Done button that closes the screen. The node path, a title and a
 * validating flag come from the launching Intent. onCreate parses them, builds one
 * QuestionController per child answer and registers the activity as a listener on each answer.
 * Later answer changes refresh all controllers, and onDestroy removes those listeners and destroys
 * the controllers. A nested receiver reapplies the background theme while the activity is resumed.
 */
package za.co.raldevex.android.forms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.QuestionController;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.PathResolver;

/**
 * The Activity displayed when the user answers a repeat question. A Done
 * button lets users finish once they have completed the repetitions.
 */
public class RepeatQuestionActivity
    extends QuestionsActivity
    implements AnswerListener
{
private static final String TAG = "RepeatQuestionActivity";

/**
 * Intent extra holding the path, resolved against the active submission, of the node whose
 * children are the repeated answers; without it the activity finishes at once.
 */
public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerPath";

public static final String INTENT_EXTRA_ANSWER_TITLE_KEY = "za.co.raldevex.android.forms.ui.RepeatQuestionActivity.answerTitle";

/**
 * Boolean Intent extra, false when absent; when set, validation state is shown on creation and
 * refreshed after every answer change.
 */
public static final String INTENT_EXTRA_VALIDATING_KEY = "za.co.raldevex.android.forms.ui.RepeatQuestionActivity.validating";

// Handles theme changes; registered in onResume and unregistered in onPause.
private ThemeChangeReceiver themeReceiver;

/**
 * Children of the resolved node, in child order; non-empty once parseIntentData has returned true.
 */
private Answer[] answers;

private String answerTitle;

private View containerView;

private Button doneButton;

private boolean validating;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Any failure while reading the Intent or resolving the answers ends the activity before a
    // layout is set.
    if (parseIntentData()) {
        // parseIntentData only returns true after finding at least one child, so this holds.
        Utils.assertTrue((answers != null) && (answers.length > 0));
        setTitle(answerTitle);
        setContentView(R.layout.repeat_question_activity);
        containerView = findViewById(R.id.RepeatQuestionsContainerView);
        // These two views and scrollView are fields declared by QuestionsActivity, not here.
        topOfQuestionsMarkerView = findViewById(R.id.TopOfRepeatMarkerView);
        scrollView = (ScrollView) findViewById(R.id.RepeatQuestionsScrollView);

        addQuestions();
        createButton();

        // Validation is pushed once here, and answerChanged keeps it current afterwards.
        if (validating) {
            for (QuestionController c : controllers) {
                c.updateValidation();
            }
        }
    } else {
        finish();
    }
}

@Override
protected void onResume() {
    super.onResume();

    // The receiver is dropped in onPause, so a new one is made and registered on each resume.
    // updateTheme then reapplies the background, since this receiver gets no broadcasts while
    // paused.
    if (themeReceiver == null) {
        themeReceiver = new ThemeChangeReceiver(this);
        themeReceiver.register();
    }
    updateTheme();
}

@Override
protected void onPause() {
    if (themeReceiver != null) {
        themeReceiver.unregister();
        themeReceiver = null;
    }
    super.onPause();
}

@Override
protected void onDestroy() {
    super.onDestroy();
    // Each controller's answer had this activity added as a listener in addQuestions, and removing
    // it keeps the answers from calling back into a destroyed activity. Errors are caught per
    // controller so one failure does not stop cleanup of the rest.
    if (controllers != null) {
        for (QuestionController c : controllers) {
            try {
                c.getAnswer().removeListener(this);
                c.destroy();
            } catch (Exception e) {
                FormsLog.logErrorLocally(TAG, "onDestroy", e);
            }
        }
    }
    controllers = null;
    answers = null;
}

@Override
public void answerChanged(Answer answer) {
    // The refresh is queued through BaseActivity.queueOnUiThread rather than done inside the
    // callback; controllers may be null by the time it runs if the activity was destroyed
    // meanwhile.
    BaseActivity.queueOnUiThread(new Runnable() {

        public void run() {
            if (controllers != null) {
                for (QuestionController c : controllers) {
                    c.updateAppearance();
                    if (validating) {
                        c.updateValidation();
                    }
                }
            }
        }

    });
}

void updateTheme() {
    Theme.configureBackground(this, containerView);
}

private void addQuestions() {
    // Controllers are added in the same order as answers, so the view for answers[i] is the i-th
    // view added to the layout.
    controllers = new Vector<QuestionController>(answers.length);
    LinearLayout layout = (LinearLayout) findViewById(R.id.RepeatQuestionsView);
    for (Answer a : answers) {
        controllers.add(a.createController());
        layout.addView(controllers.lastElement().createView(this));
        a.addListener(this);
    }
}

private void createButton() {
    doneButton = (Button) findViewById(R.id.RepeatDoneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }

    });
}

/**
 * Walks the path extra, the active submission, the resolved node and its children in turn, logging
 * and returning false at the first missing step. For a node with three children, answers gets
 * length three, each child cast to Answer; a child that is not an Answer makes the cast throw and
 * the method return false. The title and validating flag are read only after answers are built.
 */
private boolean parseIntentData() {
    boolean result = true;

    String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
    if (answerPath == null) {
        FormsLog.logError(this, TAG, "parseIntentData", "missing answer path");
        result = false;
    } else {
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, TAG, "parseIntentData",
                              "no active submission");
            result = false;
        } else {
            DataModelNode node = PathResolver.resolve(submission, answerPath);
            if ((node == null) || (node.childCount() == 0)) {
                FormsLog.logError(this, TAG, "parseIntentData",
                                  "no answers at path " + answerPath);
                result = false;
            } else {
                try {
                    answers = new Answer[node.childCount()];
                    for (int i = 0; i < answers.length; i++) {
                        answers[i] = (Answer) node.getChild(i);
                    }
                } catch (Exception e) {
                    FormsLog.logError(this, TAG, "parseIntentData", e);
                    return false;
                }
                answerTitle = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_TITLE_KEY);
                validating = getIntent().getBooleanExtra(INTENT_EXTRA_VALIDATING_KEY,
                                                         false);
            }
        }
    }

    return result;
}

/**
 * Ties theme-change broadcasts to one activity instance; the activity calls register and
 * unregister from onResume and onPause.
 */
class ThemeChangeReceiver
    extends BroadcastReceiver
{
    RepeatQuestionActivity activity;

    ThemeChangeReceiver(RepeatQuestionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateTheme();
    }

    void register() {
        IntentFilter filter = new IntentFilter();
        // Only broadcasts carrying this action and matching this category reach onReceive.
        filter.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
        filter.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
        activity.registerReceiver(this, filter);
    }

    void unregister() {
        BaseActivity.safelyUnregisterReceiver(activity, this);
    }
}
}
