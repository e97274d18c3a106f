/*
 * Shows the organisation's forms, saved submissions and upload queue as tabs, each backed by a
 * list object that is both the tab's content factory and its adapter. onCreate builds the three
 * lists, lays out the tabs, keeps a push receiver for the activity's lifetime and starts a silent
 * server sync. onResume registers a theme receiver, whose presence also marks the activity as in
 * the foreground, and reapplies the theme. It then opens either the active submission or a form
 * named by the launch intent, waiting behind a polling progress dialog while the form store is
 * still loading. The lists call rebuildTabs when their contents become empty or non-empty, so the
 * Saved Submissions and Upload Queue tabs appear and disappear with their data.
 */
package za.co.raldevex.android.forms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormStore;

public class FormsListActivity extends TabActivity {

	/**
	 * Non-null only between onResume and onPause, which isForeground relies on.
	 */
	private ThemeChangeReceiver themeReceiver;
	/**
	 * Registered in onCreate and dropped in onDestroy, so pushes still trigger syncs while the
	 * activity is paused.
	 */
	private PushNotificationReceiver pushReceiver;
	/**
	 * The three lists are created once in onCreate and closed in onDestroy; updateTheme and
	 * rebuildTabs assume all of them exist.
	 */
	private FormList formList;
	private SavedSubmissionList savedSubmissionList;
	private UploadQueueList uploadQueueList;
	private View containerView;
	private ImageView logoImage;
	
	/**
	 * rebuildTabs matches the previously selected tag against these to restore the selection after
	 * clearing the tabs.
	 */
	private static final String FORMS_TAB_TAG = "Forms";
	private static final String SAVED_SUBMISSIONS_TAB_TAG = "Saved Submissions";
	private static final String UPLOAD_QUEUE_TAB_TAG = "Upload Queue";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CharSequence title = this.getResources().getText(
				R.string.forms_list_activity_title_format);
		// The title resource is a format string that receives the organisation name.
		this.setTitle(String.format(title.toString(), FormsApplication
				.getOrgName()));
		this.setContentView(R.layout.forms_tabhost);
		this.containerView = this.findViewById(R.id.FormsTabhostContainerView);
		this.logoImage = (ImageView) this.findViewById(R.id.FormsTabHostLogo);
		this.formList = new FormList(this);
		this.savedSubmissionList = new SavedSubmissionList(this);
		this.uploadQueueList = new UploadQueueList(this);
		// Must run after the lists exist, because it asks them whether they are empty and installs
		// them as tab content.
		this.rebuildTabs();

		// The null check keeps a second registration from being made.
		if (this.pushReceiver == null) {
			this.pushReceiver = new PushNotificationReceiver(this);
			this.pushReceiver.register();
		}

		// False, so the automatic sync at start-up shows no toast.
		this.syncWithServer(false);
	}

	protected void onResume() {
		super.onResume();

		if (this.themeReceiver == null) {
			this.themeReceiver = new ThemeChangeReceiver(this);
			this.themeReceiver.register();
		}
		// The theme receiver is unregistered while paused, so any change missed in that time is
		// picked up here.
		this.updateTheme();

		FormStore formStore = FormStore.getInstance();
		// An active submission takes priority over a launch-intent form; the loading toast appears
		// only when neither opened anything and the store is still loading.
		if (formStore.hasActiveSubmission()) {
			this.openActiveSubmission();
		} else if (this.openFormFromIntent() == false && formStore.isLoading())
			this.showLoadingToast();
	}

	private boolean isForeground() {
		return this.themeReceiver != null;
	}

	protected void onPause() {
		if (this.themeReceiver != null) {
			this.themeReceiver.unregister();
			this.themeReceiver = null;
		}
		super.onPause();
	}

	/**
	 * The lists are closed only after super.onDestroy; each close removes that list from the form
	 * store's listeners.
	 */
	protected void onDestroy() {
		if (this.pushReceiver != null) {
			this.pushReceiver.unregister();
			this.pushReceiver = null;
		}
		super.onDestroy();
		this.formList.close();
		this.savedSubmissionList.close();
		this.uploadQueueList.close();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.form_list_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// A sync the user asks for shows a toast, unlike the one at start-up.
		case R.id.ServerSyncMenuItem:
			this.syncWithServer(true);
			result = true;
			break;

		case R.id.SettingsMenuItem:
			this.startActivity(new Intent(this, SettingsActivity.class));
			result = true;
			break;

		case R.id.LeaveOrganizationMenuItem:
			this.leaveOrganization();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Called from PushNotificationReceiver; the toast still appears only while the activity is in
	 * the foreground.
	 */
	void pushNotificationReceived() {
		this.syncWithServer(true);
	}

	class ThemeChangeReceiver extends BroadcastReceiver {

		FormsListActivity activity;

		ThemeChangeReceiver(FormsListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Listens for the theme-changed action under the theme category and reapplies the theme on
		 * every broadcast.
		 */
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_THEME");
			filter.addAction("za.co.raldevex.android.forms.ACTION_THEME_CHANGED");
			this.activity.registerReceiver(this, filter);
		}

		void unregister() {
			BaseActivity.safelyUnregisterReceiver(this.activity, this);
		}

		public void onReceive(Context context, Intent intent) {
			this.activity.updateTheme();
		}
	}
	
	class PushNotificationReceiver extends BroadcastReceiver {

		FormsListActivity activity;

		PushNotificationReceiver(FormsListActivity activity) {
			this.activity = activity;
		}

		/**
		 * Listens for the push-received action and turns each broadcast into a server sync.
		 */
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addCategory("za.co.raldevex.android.forms.CATEGORY_PUSH_NOTIFICATION");
			filter.addAction("za.co.raldevex.android.forms.ACTION_PUSH_RECEIVED");
			this.activity.registerReceiver(this, filter);
		}

		void unregister() {
			BaseActivity.safelyUnregisterReceiver(this.activity, this);
		}

		public void onReceive(Context context, Intent intent) {
			this.activity.pushNotificationReceived();
		}
	}

	/**
	 * Reads each list's ListView, which a list only has once its tab content has been created.
	 */
	void updateTheme() {
		Theme.configureBackground(this, this.containerView);
		Theme.configureList(this, this.formList.getListView());
		Theme.configureList(this, this.savedSubmissionList.getListView());
		Theme.configureList(this, this.uploadQueueList.getListView());
		Theme.configureLogo(this, this.logoImage);
	}

	/**
	 * Clears all tabs and adds them back: Forms always, and each other tab only when its list has
	 * items. When both other lists are empty, the tab bar is hidden. Example: if Upload Queue was
	 * selected and still has items, it is selected again; if it has just emptied, no selection is
	 * restored.
	 */
	void rebuildTabs() {
		TabHost tabHost = this.getTabHost();
		TabWidget tabWidget = this.getTabWidget();

		String oldTabTag = tabHost.getCurrentTabTag();
		// Made visible first so that a rebuild after both lists were empty shows the bar again.
		tabWidget.setVisibility(View.VISIBLE);
		if (tabWidget.getTabCount() > 0)
			tabWidget.focusCurrentTab(0);

		tabHost.clearAllTabs();
		this.addFormTab();
		if (this.savedSubmissionList.isEmpty() && this.uploadQueueList.isEmpty())
			tabWidget.setVisibility(View.GONE);
		else {
			// Set only when the old tag names a tab added again in this pass; a previous Forms
			// selection is never restored explicitly.
			boolean canKeepOldTab = false;
			if (this.savedSubmissionList.isEmpty() == false) {
				this.addSavedSubmissionTab();
				if (TextUtils.equals(oldTabTag, SAVED_SUBMISSIONS_TAB_TAG))
					canKeepOldTab = true;
			}
			if (this.uploadQueueList.isEmpty() == false) {
				this.addUploadQueueTab();
				if (TextUtils.equals(oldTabTag, UPLOAD_QUEUE_TAB_TAG))
					canKeepOldTab = true;
			}

			if (canKeepOldTab == true)
				tabHost.setCurrentTabByTag(oldTabTag);
		}
	}

	private void addFormTab() {
		View indicator = this.buildTabIndicator(R.drawable.tab_icon_forms,
				R.string.forms_list_forms_tab_title);
		TabHost tabHost = this.getTabHost();
		TabSpec spec = tabHost.newTabSpec(FORMS_TAB_TAG);
		spec.setIndicator(indicator);
		spec.setContent(this.formList);
		tabHost.addTab(spec);
	}

	private void addSavedSubmissionTab() {
		View indicator = this.buildTabIndicator(
				R.drawable.tab_icon_saved_submissions,
				R.string.forms_list_saved_submissions_tab_title);
		TabHost tabHost = this.getTabHost();
		TabSpec spec = tabHost.newTabSpec(SAVED_SUBMISSIONS_TAB_TAG);
		spec.setIndicator(indicator);
		spec.setContent(this.savedSubmissionList);
		tabHost.addTab(spec);
	}

	private void addUploadQueueTab() {
		View indicator = this.buildTabIndicator(
				R.drawable.tab_icon_upload_queue,
				R.string.forms_list_upload_queue_tab_title);
		TabHost tabHost = this.getTabHost();
		TabSpec spec = tabHost.newTabSpec(UPLOAD_QUEUE_TAB_TAG);
		spec.setIndicator(indicator);
		spec.setContent(this.uploadQueueList);
		tabHost.addTab(spec);
	}

	private View buildTabIndicator(int imageId, int textId) {
		LayoutInflater inflater = this.getLayoutInflater();
		// The tab widget is passed as the parent only for layout parameters; attachToRoot is false
		// because addTab attaches the indicator itself.
		View indicator = inflater.inflate(R.layout.tab_indicator_view, this
				.getTabWidget(), false);
		ImageView image = (ImageView) indicator
				.findViewById(R.id.TabIndicatorImage);
		image.setImageDrawable(this.getResources().getDrawable(imageId));
		TextView text = (TextView) indicator
				.findViewById(R.id.TabIndicatorText);
		text.setText(textId);
		return indicator;
	}

	/**
	 * The toast depends on showToast and on being in the foreground, but the sync runs in every
	 * case.
	 */
	private void syncWithServer(boolean showToast) {
		if (showToast && this.isForeground()) {
			Toast.makeText(this, R.string.forms_list_server_sync_toast,
					Toast.LENGTH_SHORT).show();
		}

		FormStore formStore = FormStore.getInstance();
		formStore.syncWithServer();
	}

	/**
	 * Asks for confirmation before leaving; the negative button only closes the dialog.
	 */
	private void leaveOrganization() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.form_list_leave_org_confirm_title);
		builder.setMessage(R.string.form_list_leave_org_confirm_message);
		builder.setPositiveButton(R.string.form_list_leave_org_confirm_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FormsListActivity.this.cancelAssignment();
					}
				});
		builder.setNegativeButton(R.string.form_list_leave_org_cancel_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Records the cancelled assignment, then starts BaseActivity with NEW_TASK and CLEAR_TOP,
	 * which finishes any activities stacked above an existing BaseActivity instance.
	 */
	private void cancelAssignment() {
		FormsApplication.updateState(ApplicationState.CANCEL_ASSIGMENT);

		Intent intent = new Intent(this, BaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	private void openActiveSubmission() {
		Intent intent = new Intent(this, FormCompletionActivity.class);
		this.startAfterLoading(intent);
	}

	private void showLoadingToast() {
		Toast toast = Toast.makeText(this, R.string.forms_store_loading,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Returns true only when a completion activity was started; an active submission makes this do
	 * nothing.
	 */
	private boolean openFormFromIntent() {
		boolean opened = false;

		FormStore formStore = FormStore.getInstance();
		if (formStore.hasActiveSubmission() == false) {
			Form form = this.getFormFromIntent();
			if (form != null) {
				FormsLog.logInfo("FormsListActivity",
						"opening form '" + form.getTitle()
								+ "' from launch intent");
				Intent intent = new Intent(this, FormCompletionActivity.class);
				// The completion activity is told which form to open by its SQL key.
				intent
						.putExtra(
								"za.co.raldevex.android.forms.ui.FormCompletionActivity.formSqlKey",
								form.getSqlKey());
				this.startAfterLoading(intent);
				opened = true;
			}
		}

		return opened;
	}

	/**
	 * Looks the form up by id first and falls back to the namespace when the id is absent (-1) or
	 * not found. Example: id 7 with no matching form plus a non-empty namespace leads to a
	 * namespace lookup. Returns null when the intent is null or nothing matches.
	 */
	private Form getFormFromIntent() {
		Form form;

		Intent launchIntent = this.getIntent();
		if (launchIntent == null)
			form = null;
		else {
			long launchId = launchIntent.getLongExtra(
					"za.co.raldevex.android.forms.LaunchArguments.formId", -1);
			String launchNamespace = launchIntent
					.getStringExtra("za.co.raldevex.android.forms.LaunchArguments.formNamespace");
			// Both extras are removed so that a later onResume with the same intent does not
			// reopen the form.
			launchIntent.removeExtra("za.co.raldevex.android.forms.LaunchArguments.formId");
			launchIntent.removeExtra("za.co.raldevex.android.forms.LaunchArguments.formNamespace");

			FormStore formStore = FormStore.getInstance();

			form = null;
			if (launchId != -1)
				form = formStore.findFormById(launchId);

			if (form == null && TextUtils.isEmpty(launchNamespace) == false)
				form = formStore.findFormByNamespace(launchNamespace);
		}

		return form;
	}

	/**
	 * Starts at once when the store is idle. Otherwise a progress dialog is shown and a Timer
	 * checks the store every 50 ms, starting after 50 ms. When loading ends, the timer is
	 * cancelled, the dialog closed and the launch posted back to the UI thread, since the check
	 * runs on the Timer's thread.
	 */
	private void startAfterLoading(final Intent intent) {
		final FormStore formStore = FormStore.getInstance();
		if (formStore.isLoading() == false)
			this.startActivity(intent);
		else {
			final Dialog dialog = ProgressDialog.show(this, null,
					this.getString(R.string.forms_store_loading), true);
			final Timer timer = new Timer();
			// poll until the form store has finished loading
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (FormStore.getInstance().isLoading() == false) {
						timer.cancel();
						// A failure to cancel the dialog is only logged locally, so the activity
						// is still started.
						try {
							dialog.cancel();
						} catch (Exception ex) {
							FormsLog.logErrorLocally("FormsListActivity",
									"startAfterLoading", ex);
						}
						BaseActivity.queueOnUiThread(new Runnable() {
							public void run() {
								FormsListActivity.this.startActivity(intent);
							}
						});
					}
				}
			}, 50, 50);
		}
	}
}
