/*
 * Captures one location fix for a LocationAnswer. The answer button calls requestLocation, which
 * prefers GPS over network and registers this controller for updates; the first onLocationChanged
 * stores the fix, and cancelLocationRequest unregisters. A non-null locationManager marks a
 * request in progress, and requestLocation, onStatusChanged and updateViews all test it; request,
 * cancel and the callbacks synchronize on this controller. If the question asks for autoResolve,
 * the first createView starts a request when no answer exists yet. Failures show an alert dialog,
 * and the map button opens LocationViewActivity with the answer's path.
 */
package za.co.raldevex.android.forms.controllers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Locator;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.LocationAnswer;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;
import za.co.raldevex.android.forms.ui.LocationViewActivity;

/**
 * Controller for an answer on a question that calls for a location (latitude/longitude)
 * entry.
 */

public class LocationQuestionController
    extends QuestionController
    implements LocationListener
{
    private LocationAnswer answer;
    private TextView textView;
    private Button answerButton;
    private Button cancelButton;
    private Button clearButton;
    private Button showMapButton;
    /**
     * Non-null only while updates are registered; it is the flag for a pending request, so
     * requestLocation and cancelLocationRequest keep it and locationProvider in step.
     */
    private LocationManager locationManager;
    /**
     * Copied from the question at construction and cleared on first use, so only the first
     * createView can start an automatic request.
     */
    private boolean autoResolve;
    /**
     * The provider named in the current request, or null when none is pending; callbacks from
     * other providers are ignored.
     */
    private String locationProvider;

    public LocationQuestionController (LocationAnswer answer)
    {
        super (answer);
        this.answer = answer;
        this.autoResolve = answer.getQuestion().autoResolve();
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // super.destroy has already cleared activity, so this call unregisters from the location
        // manager while its updateViews does nothing.
        cancelLocationRequest();
    }

    @Override
    public void answerChanged (Answer answer)
    {
        BaseActivity.queueOnUiThread (new Runnable()
            {
                public void run()
                {
                    if (view != null)
                        updateViews();
                }
            });
    }

    @Override
    public LocationAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView (FormTrackingActivity activity)
    {
        Utils.assertTrue (activity != null);

        View answerView = View.inflate (activity, R.layout.location_answer_view, null);

        textView = (TextView) answerView.findViewById (R.id.LocationAnswerText);
        answerButton = (Button) answerView.findViewById (R.id.LocationAnswerButton);
        answerButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    // False covers no activity, a request already running, no location service, or
                    // neither GPS nor network enabled; each case shows the failure dialog.
                    if (! requestLocation())
                        locationFailed();
                }
            });

        cancelButton = (Button) answerView.findViewById (R.id.LocationCancelButton);
        cancelButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    cancelLocationRequest();
                }
            });

        clearButton = (Button) answerView.findViewById (R.id.LocationClearButton);
        clearButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    // The clear button is visible only when no request is pending, so clearing
                    // never overlaps a running request.
                    answer.clearAnswer();
                    updateViews();
                }
            });

        showMapButton = (Button) answerView.findViewById (R.id.LocationShowMapButton);
        showMapButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    showAnswerOnMap();
                }
            });

        // The base createView sets activity and view; it must run before updateViews, which does
        // nothing while activity is null.
        View v = createView (activity, answerView);

        updateViews();

        if (autoResolve)
        {
            autoResolve = false;

            // The result is ignored here, so a failed automatic request shows no dialog and simply
            // leaves the prompt in place.
            if (! answer.hasAnswer())
                requestLocation();
        }

        return v;
    }

    @Override
    protected void updateReadonly (boolean readonly)
    {
        // The show-map button is left enabled, so a read-only answer can still be viewed on the
        // map.
        answerButton.setEnabled (! readonly);
        cancelButton.setEnabled (! readonly);
        clearButton.setEnabled (! readonly);
    }

    public synchronized void onLocationChanged (Location location)
    {
        // forward this to Locator if anyone is interested
        Locator.locationAcquiredExternally (location);

        // check if we're still interested in it

        if (activity != null)
        {
            // Takes the first fix and ends the request at once, so one tap records exactly one
            // location. After destroy, activity is null and the fix is only passed on to Locator.
            answer.setAnswer (location);
            cancelLocationRequest();
        }
    }

    public synchronized void onProviderDisabled (String provider)
    {
        // Only a shutdown of the provider in use cancels; the answer stays unchanged and no dialog
        // appears.
        if (provider.equals (locationProvider))
        {
            cancelLocationRequest();
        }
    }

    public void onProviderEnabled (String provider)
    {
    }

    public synchronized void onStatusChanged (String provider, int status, Bundle extras)
    {
        // Any status other than AVAILABLE for the active provider during a request counts as
        // failure; locationFailed cancels and tells the user.
        if ((locationManager != null)
            && provider.equals (locationProvider)
            && (status != LocationProvider.AVAILABLE))
            locationFailed();
    }

    synchronized boolean requestLocation()
    {
        // Refuses without an activity, or when a request is already pending, so updates are never
        // registered twice.
        if ((activity == null) || (locationManager != null))
            return false;

        locationManager = (LocationManager) activity.getSystemService (Context.LOCATION_SERVICE);
        // Leaves locationManager null, as the flag requires when nothing is registered.
        if (locationManager == null)
        {
            locationProvider = null;
            return false;
        }

        // GPS is tried first and network second; if neither is enabled, the fields are reset so
        // the controller stays idle.
        if (locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
            locationProvider = LocationManager.GPS_PROVIDER;
        else if (locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER))
            locationProvider = LocationManager.NETWORK_PROVIDER;
        else
        {
            locationManager = null;
            locationProvider = null;
            return false;
        }

        // A minimum time of 0 ms and a minimum distance of 0 m ask for updates as often as the
        // provider gives them; the first one ends the request.
        locationManager.requestLocationUpdates (locationProvider, 0L, 0f, this);

        // Switches the view to the resolving state with only the cancel button shown.
        updateViews();

        return true;
    }

    synchronized void cancelLocationRequest()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates (this);
            locationManager = null;
            locationProvider = null;
        }

        // Runs even when nothing was pending, so cancel also serves as a refresh.
        updateViews();
    }

    private void locationFailed()
    {
        if (activity != null)
        {
            // let's show the user a dialog box that explains this failure
            AlertDialog.Builder builder = new AlertDialog.Builder (activity);
            builder.setTitle (R.string.location_error_title);
            builder.setMessage (R.string.location_error_message);
            builder.setNeutralButton (R.string.location_error_button, null /* don't care */);
            // Cancelling before the dialog appears returns the view to its idle state behind it;
            // the null listener means the button only dismisses.
            cancelLocationRequest();
            builder.show();
        }
    }

    private void updateViews()
    {
        if (activity != null)
        {
            // The widget has three states: resolving, answered, and empty; the text, its colour
            // and the four buttons are set for each.
            if (locationManager != null)
            {
                // this means we are already waiting on a location answer
                
                textView.setTextColor (activity.getResources().getColor (R.color.active_text));
                textView.setText (R.string.location_question_resolving);
                answerButton.setVisibility (View.GONE); // always GONE (as opposed to INVISIBLE)
                cancelButton.setVisibility (View.VISIBLE);
                clearButton.setVisibility (View.GONE);
                showMapButton.setVisibility (View.GONE);
            }
            else
            {
                // no on-going request, but we may already have an answer

                answerButton.setVisibility (View.VISIBLE);
                // Without a pending request, the user can always start a new one, even over an
                // existing answer.
                cancelButton.setVisibility (View.GONE);

                if (answer.hasAnswer())
                {
                    // already have an answer
                    textView.setTextColor (activity.getResources().getColor (R.color.active_text));
                    textView.setText (answer.getDisplayableAnswer ());
                    clearButton.setVisibility (View.VISIBLE);
                    showMapButton.setVisibility (View.VISIBLE);
                }
                else
                {
                    // no answer and no outstanding request, so prompt for the location
                    textView.setTextColor (activity.getResources().getColor (R.color.inactive_text));
                    textView.setText (R.string.location_question_no_location);
                    clearButton.setVisibility (View.GONE);
                    showMapButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showAnswerOnMap()
    {
        // We need to show a map with the location of this answer. We'll start up an
        // activity and send it the path to our answer. It will take care of actually
        // showing the answer.

        if ((activity != null) && (answer.getAnswer() != null))
        {
            // The extra carries only the answer path, and LocationViewActivity finds the answer
            // from it.
            Intent intent = new Intent (activity, LocationViewActivity.class);
            intent.putExtra ("za.co.raldevex.android.forms.ui.LocationViewActivity.answerPath", answer.getPath());

            try
            {
                activity.startActivity (intent);
            }
            catch (ActivityNotFoundException e)
            {
                // The map activity isn't available, so hide the 'showMap' button.
                showMapButton.setVisibility (View.GONE);
                // The failure is logged locally only and not shown to the user.
                FormsLog.logErrorLocally (this.getClass().getName(), "showAnswerOnMap",
                    "ActivityNotFoundException: " + e.getMessage());
            }
        }
    }
}
