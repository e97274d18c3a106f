package za.co.raldevex.android.forms.ui;

import android.content.Context;
import android.content.Intent;

import za.co.raldevex.android.forms.data.answers.Answer;

/**
 * An interface for receiving the results of activities started on behalf of an answer.
 */
public interface FormActivityListener {

  /**
   * Called with the result of an activity started on behalf of an answer.
   *
   * @param result_code  A code describing the particular result achieved.
   * @param data         An Intent carrying the result data.
   * @param context      A context.
   * @param answer       The Answer which is awaiting data.
   */
  void activityResult(int result_code, Intent data, Context context, Answer answer);

}
