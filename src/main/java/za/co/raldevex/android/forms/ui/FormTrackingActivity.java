package za.co.raldevex.android.forms.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import za.co.raldevex.android.forms.data.answers.Answer;

/**
 * Class that extends the activity and provides support for managing actions on behalf of
 * an answer; this is useful for Answers that launch Intents.
 */
public abstract class FormTrackingActivity extends Activity
{
	/**
	 * Static and atomic, so codes are unique across all instances and threads. Codes count up from
	 * this start and are never reused.
	 */
	private static AtomicInteger nextRequestCode = new AtomicInteger(4830000);
	/**
	 * Shared by all instances, so a result delivered to a re-created activity still finds its
	 * listener. Each entry is removed when its result arrives.
	 */
	private static HashMap<Integer, TrackedActivity> tracker =
		new HashMap<Integer, TrackedActivity>();
		
	/**
	 * Starts an activity for the answer.
	 * @param intent Intent to launch.
	 * @param listener Activity listener.
	 * @param answer Answer that started the activity.
	 */
	public void startAndTrackActivity
		(Intent intent, FormActivityListener listener, Answer answer)
	{
		// Create a request code and associate the activity and answer with it so
		// that we can correctly dispatch the onActivityResult call.
		Integer requestCode = nextRequestCode.getAndIncrement();
		tracker.put(requestCode, new TrackedActivity(listener, answer));
		
		// Launch the activity.
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult
		(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Fetch the trackable object.
		TrackedActivity ta = tracker.remove(requestCode);
		// Unknown request codes are ignored. The entry is removed even when its listener is null.
		if (ta != null && ta.listener != null)
		{
			ta.listener.activityResult
				(resultCode, data, this, ta.answer);
		}
	}

	private class TrackedActivity
	{
		FormActivityListener listener;
		Answer answer;
		
		TrackedActivity(FormActivityListener listener, Answer answer)
		{
			this.listener = listener;
			this.answer = answer;
		}
	}
}
