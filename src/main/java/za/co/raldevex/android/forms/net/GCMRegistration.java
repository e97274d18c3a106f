/*
 * Registers the device for push messages and persists three things in private shared preferences:
 * the registration ID, the app version code it was obtained under, and a notification counter. The
 * public static methods delegate to one shared instance whose synchronized methods open the
 * preferences lazily, so every access is serialized. A stored ID is dropped when the app version
 * changes, which makes shouldRegister true again.
 */
package za.co.raldevex.android.forms.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;

public class GCMRegistration {

  static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  public static boolean isRegistered(Context context) {
    return !TextUtils.isEmpty(instance.loadRegistrationID(context));
  }

  public static String getRegistrationID(Context context) {
    return instance.loadRegistrationID(context);
  }

  static boolean shouldRegister(Context context) {
    return !isRegistered(context) && Utils.isGooglePlayServicesAvailable(context);
  }

  /**
   * This is a blocking network call; an IOException leaves the stored ID untouched.
   */
  static void register(Context context) throws IOException {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    instance.storeRegistrationID(gcm.register(SENDER_ID), context);
  }

  static int getNextNotificationID(Context context) {
    return instance.incrementNotificationID(context);
  }

  private static final String PREFERENCES_FILE = "FormsGCMRegistration";

  private static final String ID_KEY = "RegistrationID";

  private static final String APP_VERSION_CODE_KEY = "AppVersionCode";

  private static final String LAST_NOTIFICATION_ID_KEY = "LastNotificationID";

  private synchronized String loadRegistrationID(Context context) {
    // The version check runs only when this method is the first to open the preferences in the
    // process. If another method opened them first, the check is skipped for that process.
    if (preferences == null) {
      createPreferences(context);
      if (appVersionHasChanged(context)) {
        clearRegistrationID(context);
      }
    }
    return preferences.getString(ID_KEY, null);
  }

  private synchronized boolean storeRegistrationID(String id, Context context) {
    if (preferences == null) {
      createPreferences(context);
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(ID_KEY, id);
    // If the version code cannot be read, the ID is still saved but the previous version code
    // stays.
    try {
      editor.putInt(APP_VERSION_CODE_KEY, Utils.getAppVersionCode(context));
    } catch (PackageManager.NameNotFoundException e) {
      FormsLog.logError(context, getClass().getName(), "storeRegistrationID", e);
    }
    return editor.commit();
  }

  private synchronized void clearRegistrationID(Context context) {
    // Putting null removes the key, so getString returns null and isRegistered becomes false.
    storeRegistrationID(null, context);
  }

  private synchronized boolean appVersionHasChanged(Context context) {
    boolean result = false;
    if (preferences == null) {
      createPreferences(context);
    }
    // Defaults to -1 when no version was stored, so any real version code differs and counts as a
    // change. A failed version lookup counts as unchanged.
    int versionCodeAtRegistration = preferences.getInt(APP_VERSION_CODE_KEY, -1);
    try {
      result = (Utils.getAppVersionCode(context) != versionCodeAtRegistration);
    } catch (PackageManager.NameNotFoundException e) {
      FormsLog.logError(context, getClass().getName(), "appVersionHasChanged", e);
    }
    return result;
  }

  private synchronized int incrementNotificationID(Context context) {
    if (preferences == null) {
      createPreferences(context);
    }
    // The counter starts at 0, so the first notification gets ID 1, and it survives restarts.
    int lastID = preferences.getInt(LAST_NOTIFICATION_ID_KEY, 0);
    int nextID = lastID + 1;
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(LAST_NOTIFICATION_ID_KEY, nextID);
    editor.commit();
    return nextID;
  }

  private synchronized void createPreferences(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }

  private static GCMRegistration instance = new GCMRegistration();

  private SharedPreferences preferences;
}
