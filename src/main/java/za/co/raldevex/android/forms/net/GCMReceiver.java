/*
 * Receives push messages from Google Cloud Messaging and shows a notification when a message
 * carries non-empty text. Every regular message is rebroadcast inside the app as
 * ACTION_PUSH_RECEIVED with CATEGORY_PUSH_NOTIFICATION so that listeners can react. Other message
 * types are only logged.
 */
package za.co.raldevex.android.forms.net;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.ui.BaseActivity;

public final class GCMReceiver extends BroadcastReceiver {

  public static final String CATEGORY_PUSH_NOTIFICATION = "za.co.raldevex.android.forms.CATEGORY_PUSH_NOTIFICATION";

  public static final String ACTION_PUSH_RECEIVED = "za.co.raldevex.android.forms.ACTION_PUSH_RECEIVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    String messageType = gcm.getMessageType(intent);
    // Only regular data messages are handled; any other type is logged and dropped.
    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      handleMessage(context, intent);
    } else {
      FormsLog.logInfo(getClass().getName(), "Ignoring GCM message of type " + messageType);
    }
  }

  private void handleMessage(Context context, Intent intent) {
    FormsLog.logInfo(getClass().getName(), "message received, rebroadcasting to app");
    Bundle extras = intent.getExtras();
    if (extras != null && !extras.isEmpty()) {
      FormsLog.logInfo(getClass().getName(), "message has extras: " + extras.toString());
      CharSequence message = extras.getCharSequence("message");
      // The notification is optional: a missing or empty 'message' extra skips it, but the in-app
      // broadcast below still goes out.
      if (!TextUtils.isEmpty(message)) {
        notifyUser(context, message);
      }
    }
    // Sent whether or not extras were present, so in-app listeners hear of every regular message.
    Intent pushNotification = new Intent(ACTION_PUSH_RECEIVED);
    pushNotification.addCategory(CATEGORY_PUSH_NOTIFICATION);
    context.sendBroadcast(pushNotification);
  }

  private void notifyUser(Context context, CharSequence message) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(R.drawable.dm_notification_icon);
    builder.setContentTitle(context.getText(R.string.user_notification_title));
    builder.setContentText(message);
    // Tapping the notification opens BaseActivity on top of its declared parent stack, so Back
    // navigates within the app rather than leaving it.
    Intent resultIntent = new Intent(context, BaseActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addParentStack(BaseActivity.class);
    stackBuilder.addNextIntent(resultIntent);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras
    // instead of creating a new one per notification.
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // A fresh persisted ID for each notification keeps earlier notifications on screen instead
      // of replacing them.
      int notificationID = GCMRegistration.getNextNotificationID(context);
      notificationManager.notify(notificationID, builder.build());
    }
  }
}
