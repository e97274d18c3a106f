/*
 * Performs push-messaging registration only when GCMRegistration.shouldRegister says it is needed,
 * and counts the case where nothing is done as a success.
 */
package za.co.raldevex.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import za.co.raldevex.android.forms.FormsLog;

public class RegisterGCMTask extends ServerTask {
	public static final String CATEGORY_REGISTER_GCM = "za.co.raldevex.android.forms.CATEGORY_REGISTER_GCM";

	public static final Parcelable.Creator<RegisterGCMTask> CREATOR = new Parcelable.Creator<RegisterGCMTask>() {
		public RegisterGCMTask createFromParcel(Parcel source) {
			return new RegisterGCMTask();
		}

		public RegisterGCMTask[] newArray(int size) {
			return new RegisterGCMTask[size];
		}
	};

	@Override
	public void run(ServerConnector worker) {
		started(worker);

		try {
			if (GCMRegistration.shouldRegister(worker)) {
				GCMRegistration.register(worker);
			}
			succeeded(worker);
		} catch (IOException ioe) {
			// I/O errors are logged on the device only and reported through the failed overload
			// that takes no exception; other errors pass their exception to failed.
			FormsLog.logErrorLocally("RegisterGCMTask", "run", ioe);
			failed(worker);
		} catch (Exception e) {
			failed(worker, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REGISTER_GCM;
	}
}
