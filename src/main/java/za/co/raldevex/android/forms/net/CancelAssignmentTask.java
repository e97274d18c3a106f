/*
 * Asks the server to remove this device's assignment with an HTTP DELETE on the device clients
 * URI. When the server accepts it, the app returns to the not-assigned state with all assignment
 * details cleared.
 */
package za.co.raldevex.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;

public final class CancelAssignmentTask extends ServerTask {

  public static final String CATEGORY_CANCEL_ASSIGNMENT = "za.co.raldevex.android.forms.CATEGORY_CANCEL_ASSIGNMENT";

  public static final Parcelable.Creator<CancelAssignmentTask> CREATOR = new Parcelable.Creator<CancelAssignmentTask>() {

    @Override
    public CancelAssignmentTask createFromParcel(Parcel source) {
      return new CancelAssignmentTask();
    }

    @Override
    public CancelAssignmentTask[] newArray(int size) {
      return new CancelAssignmentTask[size];
    }
  };

  @Override
  protected String getCategory() {
    return CATEGORY_CANCEL_ASSIGNMENT;
  }

  @Override
  public void run(ServerConnector context) {
    try {
      started(context);
      Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
      String uri = uriBuilder.build().toString();
      ServerResponse response = ServerConnection.httpDelete(uri, context);
      if (response.succeeded()) {
        FormsApplication.updateState(ApplicationState.NOT_ASSIGNED, null, null, null, null);
        succeeded(context);
      } else {
        // A non-success reply is turned into an exception, and the local state is left unchanged.
        failed(context, response.toException());
      }
    } catch (IOException e) {
      // A transport failure is reported without a cause.
      failed(context);
    }
  }
}
