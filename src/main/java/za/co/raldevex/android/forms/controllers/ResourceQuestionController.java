/*
 * Shows a single View button for the resource named by the question; there is no value to edit, so
 * answerChanged and updateReadonly do nothing. createView looks the resource up in the
 * ResourceStore singleton and makes it publicly accessible. A tap on the button runs showResource,
 * which looks the resource up again, takes its public file, and sends an ACTION_VIEW intent with
 * the file URI and MIME type. A missing resource or file shows one toast, and a device with no app
 * to open it shows another.
 */
package za.co.raldevex.android.forms.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;
import za.co.raldevex.android.forms.data.answers.Answer;
import za.co.raldevex.android.forms.data.answers.ResourceAnswer;
import za.co.raldevex.android.forms.ui.FormTrackingActivity;

/**
 * A controller that presents a button to view a form resource.
 */

public class ResourceQuestionController
    extends QuestionController
{
    private ResourceAnswer answer;
    private Button viewButton;

    public ResourceQuestionController (ResourceAnswer answer)
    {
        super (answer);
        this.answer = answer;
    }

    @Override
    public ResourceAnswer getAnswer()
    {
        return answer;
    }

    @Override
    public View createView (FormTrackingActivity activity)
    {
        Utils.assertTrue (activity != null);

        View answerView = View.inflate (activity, R.layout.resource_answer_view, null);

        viewButton = (Button) answerView.findViewById (R.id.ResourceAnswerViewButton);
        viewButton.setOnClickListener (new View.OnClickListener()
            {
                public void onClick (View v)
                {
                    showResource();
                }
            });

        // make the associated resource publicly accessible once the form opens, before View is tapped
        Resource resource = ResourceStore.getInstance().getResource (answer.getQuestion().getResourceIdentifier());
        // An unknown resource identifier is skipped here; a later tap then reports the resource as
        // unavailable.
        if (resource != null)
            resource.makePubliclyAccessible();

        return createView (activity, answerView);
    }

    @Override
    public void answerChanged (Answer answer)
    {
        // The ResourceAnswer is pretty dumb. There is nothing to repaint here.
    }

    @Override
    protected void updateReadonly (boolean readonly)
    {
        // The ResourceAnswer is pretty dumb. The button is always available.
    }

    private void showResource()
    {
        if (activity != null)
        {
            String resourceId = answer.getQuestion().getResourceIdentifier();
            Resource resource = ResourceStore.getInstance().getResource (resourceId);
            File localFile = resource == null ? null : resource.getPubliclyAccessibleContent();
            // Success needs both a resource that provides a public file and that file present on
            // disk.
            boolean success = (localFile != null) && localFile.exists();

            if (success)
            {
                Intent intent = new Intent (Intent.ACTION_VIEW);
                // resource is non-null here, because success implies localFile came from it.
                intent.setDataAndType (Uri.fromFile (localFile), resource.getMimeType());
                // CLEAR_TOP is set so that an existing instance of the viewer activity is reused
                // and any activities above it are closed.
                intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try
                {
                    activity.startActivity (intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // With no viewer app, the user sees the no-viewer toast; success stays true,
                    // so the not-available toast is not shown as well.
                    FormsLog.logErrorLocally ("ResourceQuestionController", "showResource", e);
                    Toast.makeText (activity, R.string.resource_question_no_viewer_toast,
                        Toast.LENGTH_SHORT)
                        .show();
                }
            }

            // This is reached only when the resource or its file is missing.
            if (! success)
            {
                // the resource isn't available on the device, so tell the user

                Toast.makeText (activity, R.string.resource_question_not_available_toast,
                    Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }
}
