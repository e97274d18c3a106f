package za.co.raldevex.android.forms.controllers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

/**
 * An abstract base class for date and time question controllers.
 */
abstract class DateTimeControllerBase extends QuestionController
        implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * The button typically used to display the current date.
     */
    protected Button dateButton;

    /**
     * The button typically used to display the current time.
     */
    protected Button timeButton;

    /**
     * Create a new controller for a date or time question.
     *
     * @param answer The associated answer.
     */
    protected DateTimeControllerBase(Answer answer) {
        super(answer);
    }

    /**
     * Create the view for answering the question.
     */
    @Override
    public View createView(FormTrackingActivity activity) {
        Utils.assertTrue(activity != null);

        View answerView = View.inflate(activity,
                R.layout.date_time_answer_view, null);

        // Setup the date button.
        dateButton = (Button) answerView
                .findViewById(R.id.DateAnswerButton);
        // When the date is not shown, the button gets no listener and updateDate is never called,
        // since it asserts showDate.
        if (showDate()) {
            updateDate();
            dateButton.setOnClickListener(this);
        } else {
            dateButton.setVisibility(View.GONE);
        }

        // Setup the time button and its text.
        timeButton = (Button) answerView
                .findViewById(R.id.TimeAnswerButton);
        if (showTime()) {
            updateTime();
            timeButton.setOnClickListener(this);
        } else {
            timeButton.setVisibility(View.GONE);
        }

        return createView(activity, answerView);
    }

    /**
     * Handle clicking on a button.
     */
    public void onClick(View v) {
        // The picker opens on the stored value, or on the current moment when there is none.
        Calendar calendar = Calendar.getInstance();
        Date date = getAnswerValue();
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);

        // Both buttons share this listener, so the clicked view is matched by identity.
        if (v == dateButton) {
            // The date button was clicked.
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
            // unchanged; March is 2.
            int monthOfYear = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(activity, this, year, monthOfYear,
                    dayOfMonth).show();
        } else if (v == timeButton) {
            // The time button was clicked.
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The time picker follows the device's 12 or 24 hour setting.
            boolean is24HourFormat = DateFormat.is24HourFormat(activity);
            new TimePickerDialog(activity, this, hourOfDay, minute,
                    is24HourFormat).show();
        } else {
            Utils.assertError();
        }
    }

    /**
     * Called when a date is set.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        // Set the date in the default time zone.
        Calendar calendar = Calendar.getInstance();
        Date date = getAnswerValue();
        // With no answer, a date-and-time question keeps the current time of day. A date-only
        // question starts from the epoch in the default zone, so in UTC+2 a picked date carries
        // 02:00.
        if (date == null) {
            if (showTime()) {
                date = new Date();
            } else {
                date = new Date(0);
            }
        }
        calendar.setTime(date);
        // Only the date fields are replaced, so the time of day of an existing answer survives.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        setAnswerValue(calendar.getTime());
    }

    /**
     * Called when a time is set.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        Date date = getAnswerValue();
        if (date == null) {
            // For a time-only question the date part is the epoch's date in the default zone.
            if (showDate()) {
                date = new Date();
            } else {
                date = new Date(0);
            }
        }
        calendar.setTime(date);
        // Seconds and milliseconds are not reset; they carry over from the existing value or from
        // the fallback.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        setAnswerValue(calendar.getTime());
    }

    /**
     * Update the enabled state of views when the readonly state changes.
     *
     * @param readonly True if the form is readonly.
     */
    @Override
    protected void updateReadonly(boolean readonly) {
        // Both buttons are dereferenced even when hidden, so this must not run before createView.
        dateButton.setEnabled(!readonly);
        timeButton.setEnabled(!readonly);
    }

    /**
     * Update the button text.
     */
    protected void updateDate() {
        Utils.assertTrue(showDate());
        Date date = getAnswerValue();
        if (date != null) {
            // MEDIUM dates and SHORT times are formatted in the default locale and time zone.
            java.text.DateFormat dateFormatter = java.text.DateFormat.getDateInstance(
                    java.text.DateFormat.MEDIUM);
            dateButton.setText(dateFormatter.format(date));
        } else {
            dateButton.setText(R.string.date_answer_empty);
        }
    }

    /**
     * Update the button text.
     */
    protected void updateTime() {
        Utils.assertTrue(showTime());
        Date time = getAnswerValue();
        if (time != null) {
            java.text.DateFormat timeFormatter = java.text.DateFormat.getTimeInstance(
                    java.text.DateFormat.SHORT);
            timeButton.setText(timeFormatter.format(time));
        } else {
            timeButton.setText(R.string.time_answer_empty);
        }
    }

    /**
     * @return True to show the date.
     */
    protected abstract boolean showDate();

    /**
     * @return True to show the time.
     */
    protected abstract boolean showTime();

    /**
     * @return The answer value.
     */
    protected abstract Date getAnswerValue();

    /**
     * Set the answer value.
     *
     * @param value The value.
     */
    protected abstract void setAnswerValue(Date value);
}
