/*
 * Backs the form list shown by FormsListActivity, ordered by ascending title. The callbacks for
 * added, removed and updated forms pass straight to the base list's add, remove and update, and
 * mirrorCacheFromFormStore hands the base cache and this list to FormStore. Each row's icon,
 * description and enabled state come from the form's state and whether its dependent resources are
 * available. Clicking a row opens FormCompletionActivity with the form's SQL key. A receiver
 * registered in the constructor and unregistered in close refreshes the observers when resources
 * finish downloading.
 */
package za.co.raldevex.android.forms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Comparator;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.ResourceStore;

/**
 * Class for a list of forms and associated behaviours.
 */
public class FormList extends FormsListBase<Form>
{
    /**
     * Registered in the constructor and unregistered only in close, so close must be called for
     * the receiver to be released.
     */
    private ResourceDownloadReceiver resourceDownloadReceiver;

    /**
     * Creates the list and starts listening for resource downloads.
     */
    public FormList(FormsListActivity activity)
    {
        super(activity);

        // Listen for resource downloads so that we can notify the list
        // observers that their views may be out of date.
        resourceDownloadReceiver = new ResourceDownloadReceiver();
        resourceDownloadReceiver.register();
    }

    @Override
    public void close()
    {
        // The receiver is unregistered before the base class closes, so no download broadcast
        // reaches a closed list.
        resourceDownloadReceiver.unregister();
        super.close();
    }

    @Override
    public void formAdded(Form f)
    {
        add(f);
    }

    @Override
    public void formRemoved(Form f)
    {
        remove(f);
    }

    @Override
    public void formUpdated(Form original, Form updated)
    {
        update(original, updated);
    }

    @Override
    protected Comparator<Form> createComparator()
    {
        return new Form.AscendingTitleComparator();
    }

    @Override
    protected void mirrorCacheFromFormStore()
    {
        FormStore.getInstance().mirrorForms(cache, this);
    }

    @Override
    protected boolean isEnabled(Form form)
    {
        // A form is enabled only when it has a definition and every dependent resource is
        // available. A READY form with missing resources therefore stays disabled.
        return form.hasDefinition() &&
            ResourceStore.getInstance().dependentResourcesAreAvailable(form);
    }

    @Override
    protected void onClick(Form form)
    {
        Intent intent = new Intent(
            activity, FormCompletionActivity.class);
        // FormCompletionActivity.parseIntentData reads this key to load the form, unless an active
        // submission already exists, in which case that submission is reused.
        intent.putExtra(FormCompletionActivity.INTENT_EXTRA_FORM_SQL_KEY, form.getSqlKey());
        activity.startActivity(intent);
    }

    @Override
    protected Drawable getImage(Form form)
    {
        // Choose resource appropriate to current state.
        int imageResource;
        switch (form.getState())
        {
            case NOT_DOWNLOADED:
            case DOWNLOADING:
                imageResource = R.drawable.form_list_downloading;
                break;
            case LOADING:
                imageResource = R.drawable.form_list_loading;
                break;
            case READY:
                // A READY form whose resources are still missing shows the downloading icon.
                // One-shot forms get their own ready icon.
                if (ResourceStore.getInstance().dependentResourcesAreAvailable(form))
                {
                    imageResource = form.isOneshot() ?
                        R.drawable.form_list_oneshot : R.drawable.form_list_ready;
                }
                else
                {
                    imageResource = R.drawable.form_list_downloading;
                }
                break;
            default:
                imageResource = R.drawable.form_list_error;
                break;
        }

        return activity.getResources().getDrawable(imageResource);
    }

    @Override
    protected CharSequence getTitle(Form form)
    {
        return form.getTitle();
    }

    @Override
    protected CharSequence getDescription(Form form)
    {
        CharSequence description;

        switch (form.getState())
        {
            case NOT_DOWNLOADED:
            case DOWNLOADING:
                description = activity.getText(R.string.form_downloading_description);
                break;
            case LOADING:
                description = activity.getText(R.string.form_loading_description);
                break;
            case READY:
                if (ResourceStore.getInstance().dependentResourcesAreAvailable(form))
                {
                    description = form.getDescription();
                }
                else
                {
                    description = activity.getText(R.string.resource_downloading_description);
                }
                break;
            default:
                // Any state not listed above is treated as an error. The form's last error text is
                // shown, and the default error string replaces it when that text is null or empty.
                description = form.getLastError();
                if (TextUtils.isEmpty(description))
                {
                    description = activity.getText(R.string.form_default_error_description);

                }
                break;
        }

        return description;
    }

    class ResourceDownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // We should receive this intent on the UI thread - bounce it
            // through the UI thread handler anyway.
            BaseActivity.queueOnUiThread(new Runnable()
            {
                // A resource download can change the icon, description and enabled state of any
                // form, so all observers are notified instead of a single row being updated.
                public void run()
                {
                    // Just notify the observers of this list about changes; this
                    // will cause the views to be updated (but is a little heavy).
                    notifyObservers();
                }
            });
        }

        void register()
        {
            IntentFilter f = new IntentFilter();
            f.addCategory("za.co.raldevex.android.forms.CATEGORY_RESOURCES");
            f.addAction("za.co.raldevex.android.forms.ACTION_RESOURCE_DOWNLOADED");
            // Registered on the list's activity for resource-downloaded broadcasts in the app's
            // resources category.
            activity.registerReceiver(this, f);
        }

        void unregister()
        {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
