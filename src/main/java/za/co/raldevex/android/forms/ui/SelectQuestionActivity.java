/*
 * Shows the options of one select answer from the active submission as a list and writes the
 * user's choice back into that answer. onCreate resolves the answer from the path in the intent
 * extra, then builds the adapter, the optional search header and the buttons, in that order,
 * because the later steps read the adapter and list view set up by the first. In single-select
 * mode a tap stores the tapped option and closes the screen at once. In multiselect mode taps
 * toggle items in the adapter, and only Done asks the adapter to update the answer. While resumed,
 * a theme receiver restyles the background and list whenever a theme-changed broadcast arrives.
 */
package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.answers.SelectAnswer;

public class SelectQuestionActivity extends Activity {
    /**
     * Key of the string extra that holds the answer path resolved in parseIntentData; if it is
     * absent, the activity logs an error and finishes without showing anything.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
        "za.co.raldevex.android.forms.ui.SelectQuestionActivity.answerPath";

    // if there are at least this number of items, we display a search box to filter the answer
    // list
    private static final int ITEM_COUNT_FOR_SEARCH_TO_BE_VISIBLE = 10;

    /**
     * Set only by parseIntentData; once onCreate passes its check, the rest of the code assumes it
     * is non-null.
     */
    private SelectAnswer answer;
    private View containerView;
    private ListView listView;
    private SelectOptionsAdapter adapter;
    private Button clearButton;
    private Button cancelButton;
    private Button doneButton;
    private ThemeChangeReceiver themeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return after finish stops onCreate before any view or adapter is created, so
        // nothing below runs with a null answer.
        if (!parseIntentData()) {
            finish();
            return;
        }
        Utils.assertTrue(answer != null);
        setTitle(answer.getTitle());
        setContentView(R.layout.select_list);
        containerView = findViewById(R.id.SelectListContainerView);

        // Order matters: configureSearch reads both adapter and listView, and createButtons reads
        // adapter, so both must run after createAdapter.
        createAdapter();
        configureSearch();
        createButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check prevents a second registration of the receiver; onPause unregisters it
        // and resets the field, so each resume after a pause registers a fresh one.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }
        // Applied on every resume as well, because theme broadcasts sent while paused are missed
        // once the receiver is unregistered.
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

    /**
     * Package-private so the inner receiver can call it; it restyles both the container and the
     * list.
     */
    void updateTheme() {
        Theme.configureBackground(this, containerView);
        Theme.configureList(this, listView);
    }

    private void createAdapter() {
        adapter = new SelectOptionsAdapter(this, answer);
        listView = (ListView) findViewById(R.id.SelectList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // The position is a row in the list as shown, which may be filtered, so it is
                // mapped through getIndexInAnswer to the option's index in the answer before
                // storing; with a filter active, row 0 can be an option further down the full
                // list.
                if (answer.getQuestion().isMultiselect()) {
                    adapter.toggleItem(position);
                } else {
                    int index = adapter.getIndexInAnswer(position);
                    answer.setAnswerItem(index, true);
                    finish();
                }
            }
        });
    }

    private void configureSearch() {
        LinearLayout searchHeader = (LinearLayout) findViewById(R.id.SelectListSearchHeader);
        EditText searchText = (EditText) findViewById(R.id.SelectListSearchText);

        // With fewer than 10 options, by the adapter's max count, the search header is hidden and
        // no filter is installed; with exactly 10 or more, the header stays and filtering is wired
        // up.
        if (adapter.getMaxCount() < ITEM_COUNT_FOR_SEARCH_TO_BE_VISIBLE) {
            searchHeader.setVisibility(View.GONE);
        } else {
            // The adapter and the list view's own text filter are both given the same text on each
            // change, so they stay in step.
            listView.setTextFilterEnabled(true);
            searchText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Deleting all the text clears both filters instead of filtering on a blank
                    // search.
                    if (s == null || s.length() == 0) {
                        adapter.clearFilter();
                        listView.clearTextFilter();
                    } else {
                        String search = s.toString();
                        adapter.setFilter(search);
                        listView.setFilterText(search);
                    }
                }
            });
        }
    }

    private void createButtons() {
        clearButton = (Button) findViewById(R.id.SelectQuestionClearButton);
        doneButton = (Button) findViewById(R.id.SelectQuestionDoneButton);
        cancelButton = (Button) findViewById(R.id.SelectQuestionCancelButton);

        // Multiselect needs Done to commit the toggles, so Clear is hidden; single-select saves on
        // tap, so Done is hidden and Clear empties the answer instead.
        if (answer.getQuestion().isMultiselect()) {
            clearButton.setVisibility(View.GONE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adapter.updateSelectAnswer();
                    finish();
                }
            });
            cancelButton.setText(R.string.select_question_cancel);
        } else {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    answer.clearAnswer();
                    finish();
                }
            });
            doneButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.select_question_back);
        }

        // In both modes Cancel only closes the screen and makes no call on the answer or the
        // adapter.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns false in three cases, each logged: the extra is missing, no submission is active, or
     * the lookup or cast throws.
     */
    private boolean parseIntentData() {
        Intent intent = getIntent();
        String answerPath = intent.getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData",
                    "missing answer path");
            return false;
        }
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData",
                    "no active submission");
            return false;
        }
        // The catch covers a failing getAnswer and also the ClassCastException raised when the
        // path names an answer that is not a SelectAnswer.
        try {
            answer = (SelectAnswer) submission.getAnswer(answerPath);
            return true;
        } catch (Exception e) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", e);
            return false;
        }
    }

    /**
     * Bound to a single activity; it matches broadcasts with the theme-changed action and calls
     * back into updateTheme.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        SelectQuestionActivity activity;

        ThemeChangeReceiver(SelectQuestionActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
            filter.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, filter);
        }

        /**
         * Unregistration goes through the BaseActivity helper rather than calling
         * unregisterReceiver directly.
         */
        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
