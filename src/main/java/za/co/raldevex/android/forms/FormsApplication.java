/*
 * Holds the app's sign-up and assignment state and its account fields as a process-wide singleton,
 * stores them in a private SharedPreferences file and exposes them through static methods.
 * onCreate chains itself in as the default uncaught exception handler, creates a cached thread
 * pool, loads the saved values and then publishes the instance; the static methods that touch
 * stored state dereference instance, so they need onCreate to have run. Every state change goes
 * through the synchronized updateStateImpl, which persists only when something differs and resets
 * the theme and form store unless the new state is CONFLICT. It also supplies the diagnostics log
 * location, the background executor, activity-stack resets and a persisted device identifier.
 */
package za.co.raldevex.android.forms;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.net.ServerConnector;
import za.co.raldevex.android.forms.net.ServerTask;
import za.co.raldevex.android.forms.ui.BaseActivity;
import za.co.raldevex.android.forms.ui.Theme;

public class FormsApplication extends Application implements Thread.UncaughtExceptionHandler {
      
	private static final String PREFERENCES_FILE = "FormsApplicationState";
	private static final String DIAGNOSTICS_LOG_FILE_NAME = "diagnostics.log";

	private static final String STATE_KEY = "State";
	private static final String OPERATOR_KEY = "Operator";
	private static final String EMAIL_KEY = "Email";
	private static final String ORG_KEY_KEY = "OrgKey";
	private static final String ORG_NAME_KEY = "OrgName";
	private static final String PRIVATE_SERVER_URL_KEY = "PrivateServerUrl";
	private static final String CACHED_DEVICE_ID_KEY = "SubstituteDeviceId";
	private static final String ENABLE_DIAGNOSTICS_LOGGING = "EnableDiagnosticsLogging";
	
	/**
	 * Set at the end of onCreate; until then it is null and the static accessors throw
	 * NullPointerException.
	 */
	private static FormsApplication instance;
	
	/**
	 * In-memory copies of the persisted values, kept in step with the preferences file by
	 * updateStateImpl.
	 */
	private ApplicationState state;
	private String operator;
	private String email;
	private String orgKey;
	private String orgName;
	private String privateServerUrl;
	private ExecutorService executorService;
	/**
	 * Handler that was installed before this one, called after logging so the platform's normal
	 * crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	
	public static boolean isSimulator() {
		// True for any product name containing "sdk" in any letter case.
		return Build.PRODUCT != null && Build.PRODUCT.toLowerCase(Locale.US).contains("sdk");
	}
	
	public static boolean isPlaybook() {
		// A manufacturer of "RIM" selects the Playbook prefix for device ids.
		return "RIM".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static String deviceId() {
		return DeviceIdentifier.get();
	}

	public static boolean isDiagnosticsLoggingOn() {
		// Read from preferences on every call, so enabling or disabling affects the very next log
		// call; defaults to off when never set.
		return instance.formsSharedPreferences().getBoolean(ENABLE_DIAGNOSTICS_LOGGING, false);
	}

	public static void enableDiagnosticsLogging() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ENABLE_DIAGNOSTICS_LOGGING, true);
        editor.commit();
	}

	public static void disableDiagnosticsLogging() {
        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
        editor.putBoolean(ENABLE_DIAGNOSTICS_LOGGING, false);
        editor.commit();
	}
	
	static File getDiagnosticsFileStreamPath() {
		return instance.getFileStreamPath(DIAGNOSTICS_LOG_FILE_NAME);
	}

	static OutputStream getDiagnosticsOutputStream() throws FileNotFoundException {
		// MODE_APPEND keeps existing content, and the caller must close the stream.
		return instance.openFileOutput(DIAGNOSTICS_LOG_FILE_NAME, Context.MODE_APPEND);
	}

	public static ApplicationState getState() {
		return instance.state;
	}
	
	public static String getOperatorName() {
		return instance.operator;
	}

	public static String getEmailAddress() {
		return instance.email;
	}

	public static String getOrgKey() {
		return instance.orgKey;
	}
	
	public static String getOrgName() {
		return instance.orgName;
	}
	
	public static String getPrivateServerUrl() {
		return instance.privateServerUrl;
	}
	
	/**
	 * The wrapper logs any Exception the task throws, so a failing task cannot end its pool
	 * thread; the outer catch covers execute itself failing, such as a rejected task.
	 */
	public static void runInThreadPool(final Runnable r) {
		try {
			System.out.println("Queuing task for thread pool.");
			instance.executorService.execute(new Runnable() {
				public void run() {
					try {
						r.run();
						System.out.println("Task execution on thread pool complete.");
					} catch (Exception e) {
						FormsLog.logError(instance, "FormsApplication", "runInThreadPool#run", e, false);
					}
				}
			});
		} catch (Exception e) {
			FormsLog.logError(instance, "FormsApplication", "runInThreadPool", e, false);
		}
	}

	/**
	 * Empty or whitespace-only input is treated as null. Only a changed value resets the server
	 * connector and form store, clears the account fields to NO_STATE while storing the new URL,
	 * returns to the base activity and returns true; for example, a current null with input "  "
	 * trims to null, matches and returns false.
	 */
	public static boolean setServerUrl(String privateServerUrl) {
		if (privateServerUrl != null) {
			privateServerUrl = privateServerUrl.trim();
			if (privateServerUrl.length() == 0)
				privateServerUrl = null;
		}
		boolean fireReset;
		if (TextUtils.equals(privateServerUrl, instance.privateServerUrl)) {
			fireReset = false;
		} else {
			ServerConnector.reset(instance);
			FormStore.getInstance().reset();
			instance.updateStateImpl(ApplicationState.NO_STATE, null, null, null, null, privateServerUrl);
			resetActivityStack();
			fireReset = true;
		}

		return fireReset;
	}

	public static boolean updateState(ApplicationState state) {
		// Keeps the other fields as they are, so this returns true only when the state itself
		// changes.
		return instance.updateStateImpl(state, getOperatorName(), getEmailAddress(), getOrgKey(), getOrgName(), getPrivateServerUrl());
	}

	public static boolean updateState(ApplicationState state, String operator, String email, String orgKey, String orgName) {
		return instance.updateStateImpl(state, operator, email, orgKey, orgName, getPrivateServerUrl());
	}

	public static void queueServerTask(ServerTask task) {
		ServerConnector.queueTask(instance, task);
	}
	
	public static void stateInConflictWithServer() {
		// updateStateImpl leaves the theme and form store untouched for CONFLICT, so only the
		// state changes before the screens are cleared.
		updateState(ApplicationState.CONFLICT);
		resetActivityStack();
	}
	
	public static void resetActivityStack() {
    	// all screens except for the base activity must be closed
		Intent launchBaseActivity = new Intent(instance, BaseActivity.class);
		// NEW_TASK is needed because the intent starts from the Application context rather than an
		// activity; CLEAR_TOP finishes the activities above an existing BaseActivity.
		launchBaseActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		instance.startActivity(launchBaseActivity);
	}
	
	public static void shutdown() {
		// close the activity stack
		Intent intent = new Intent(instance, BaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Same intent as resetActivityStack, plus a true boolean extra under the exitApp key for
		// BaseActivity to read.
		intent.putExtra("za.co.raldevex.android.forms.ui.BaseActivity.exitApp", true);
		instance.startActivity(intent);
	}
	
	public static void hardReset() {
		FormsLog.logError(instance, "FormsApplication", "hardReset", "resetting and exiting app", false);

		ServerConnector.reset(instance);
		FormStore.getInstance().reset();
		// Clears the account fields but keeps the private server URL, so the next launch still
		// targets the same server.
		instance.updateStateImpl(ApplicationState.NO_STATE, null, null, null, null, getPrivateServerUrl());
		
		FormsApplication.shutdown();
	}
	
	public static void logUncaughtException(String className, String methodName, Throwable t, boolean canProcessFurther) {
		FormsLog.logError(instance, className, methodName, t, canProcessFurther);
	}

	public void uncaughtException(Thread thread, Throwable t) {
		logUncaughtException("FormsApplication", "uncaughtException", t, false);
		defaultUncaughtExceptionHandler.uncaughtException(thread, t);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Saved before replacing it, so uncaughtException can delegate to it.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		executorService = Executors.newCachedThreadPool();

		SharedPreferences fsp = formsSharedPreferences();
		String s = fsp.getString(STATE_KEY, null);
		// An absent key gives NO_STATE; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		state = (s != null ? ApplicationState.valueOf(s) : ApplicationState.NO_STATE);
		operator = fsp.getString(OPERATOR_KEY, null);
		email = fsp.getString(EMAIL_KEY, null);
		orgKey = fsp.getString(ORG_KEY_KEY, null);
		orgName = fsp.getString(ORG_NAME_KEY, null);
		privateServerUrl = fsp.getString(PRIVATE_SERVER_URL_KEY, null);

		// Published only after the executor and fields are ready, so any static call that succeeds
		// sees loaded values.
		instance = this;

		FormStore.createInstance(this);
	}

	private SharedPreferences formsSharedPreferences() {
		return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * Compares all six values; if any differs, it overwrites them all, persists them in one
	 * commit, resets the theme and form store unless the new state is CONFLICT, and returns true.
	 * For example, updateState(ASSIGNED) while already ASSIGNED with identical fields returns
	 * false and writes nothing. Being synchronized keeps concurrent updates from interleaving
	 * their field writes.
	 */
	private synchronized boolean updateStateImpl(ApplicationState state, String operator, String email, String orgKey, String orgName, String privateServerUrl) {
		boolean contextReset;
		if (this.state != state ||
			!TextUtils.equals(this.operator, operator) ||
			!TextUtils.equals(this.email, email) ||
			!TextUtils.equals(this.orgName, orgName) ||
			!TextUtils.equals(this.orgKey, orgKey) ||
			!TextUtils.equals(this.privateServerUrl, privateServerUrl)) {
			
			this.state = state;
			this.operator = operator;
			this.email = email;
			this.orgKey = orgKey;
			this.orgName = orgName;
			this.privateServerUrl = privateServerUrl;

	        SharedPreferences.Editor editor = formsSharedPreferences().edit();
	        // Putting a null string removes the key, so the next onCreate reads it back as null.
	        editor.putString(STATE_KEY, this.state.name());
	        editor.putString(OPERATOR_KEY, this.operator);
	        editor.putString(EMAIL_KEY, this.email);
	        editor.putString(ORG_KEY_KEY, this.orgKey);
	        editor.putString(ORG_NAME_KEY, this.orgName);
	        editor.putString(PRIVATE_SERVER_URL_KEY, this.privateServerUrl);
	        editor.commit();
	        
	        // theme and form store are left untouched in conflict state
	        if (this.state != ApplicationState.CONFLICT) {
	        	Theme.reset(this, false);
	        	FormStore.getInstance().reset();
	        }
	        
	        contextReset = true;
		} else {
			contextReset = false;
		}
		
		return contextReset;
	}

	static class DeviceIdentifier {
		
		private static final String ANDROID_DEVICE_ID_PREFIX = "Android_";
		private static final String PLAYBOOK_DEVICE_ID_PREFIX = "Playbook_";
		
		private DeviceIdentifier() {
		}
		
		static String get() {
			// The result is the platform prefix followed by the stored id, for example "Android_"
			// plus a random UUID.
			return (isPlaybook() ? PLAYBOOK_DEVICE_ID_PREFIX : ANDROID_DEVICE_ID_PREFIX) + extractID();
		}

		private static String extractID() {
			// Reusing the stored id keeps the identifier stable across launches; an absent or
			// empty value triggers generation.
			String id = cachedDeviceId(); // previously generated id
			if (TextUtils.isEmpty(id)) {
				id = generateDeviceId(null); // generate new id from scratch
			}
			return id;
		}
		
		private static boolean isValidDeviceId(String id) {
			return !FormsApplication.isSimulator() && !(id == null || id.trim().replace("0", "").length() == 0 || id.contains("123456789"));
		}
		
		private static String cachedDeviceId() {
			return instance.formsSharedPreferences().getString(CACHED_DEVICE_ID_KEY, null);
		}

		/**
		 * A null or empty argument gives a fresh random UUID; the id is committed under the cached
		 * key, so extractID returns it from then on.
		 */
		private static String generateDeviceId(String deviceId) {
			String id;
			if (TextUtils.isEmpty(deviceId))
				id = UUID.randomUUID().toString();
			else
				id = deviceId;
	        SharedPreferences.Editor editor = instance.formsSharedPreferences().edit();
	        editor.putString(CACHED_DEVICE_ID_KEY, id);
	        editor.commit();
	        
	        return id;
		}
	}
}
