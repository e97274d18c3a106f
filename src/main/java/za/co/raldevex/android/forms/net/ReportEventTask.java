/*
 * Uploads locally logged error or event files to the server's events endpoint, one file per run.
 * Each file is deleted once the server accepts it, and a fresh task is queued while files remain.
 */
package za.co.raldevex.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import za.co.raldevex.android.forms.FormsLog;

public class ReportEventTask extends ServerTask
{
	public static final String CATEGORY_REPORT_ERROR = "za.co.raldevex.android.forms.CATEGORY_REPORT_ERROR";
	
	public static final Parcelable.Creator<ReportEventTask> CREATOR = new Parcelable.Creator<ReportEventTask>() {
		public ReportEventTask createFromParcel(Parcel source) {
			return new ReportEventTask();
		}

		public ReportEventTask[] newArray(int size) {
			return new ReportEventTask[size];
		}
	};
	
	/**
	 * The class-wide lock stops two queued instances from uploading and deleting the same first
	 * file at once. Returns true only when a file was found, uploaded and deleted; a rejected
	 * upload or a failed delete throws instead, so no new task is queued.
	 */
	private static synchronized boolean postEventFile(ServerConnector worker) throws IOException, ServerTaskException {
		
		boolean fileFound = false;
		
		String url = ServerConnection.deviceClientsUri().appendPath("events").build().toString();
		
		File errorOrEventFile = FormsLog.firstErrorFile(worker);
		if(errorOrEventFile != null && errorOrEventFile.exists()) {
			
			fileFound = true;
			
			ServerResponse response = ServerConnection.httpPost(url, errorOrEventFile,ServerConnection.XML_CONTENT_TYPE, worker);
			if (response.succeeded()) { 
				// The file is deleted only after a successful response, so a rejected post leaves
				// it on disk.
				if(!errorOrEventFile.delete()) {
					throw new ServerTaskException("ReportEventTask.postEventFile unable to delete event file");		
				}
			} else {
				throw new ServerTaskException("ReportEventTask.postEventFile unexpected HTTP response: " + response.getStatusLine());
			}
		}
		
		return fileFound;
	}
	
	@Override
	public void run( ServerConnector worker ) 
	{
		try {
			started(worker);
			
			// Requeueing stops once firstErrorFile returns null or a file that does not exist.
			if(postEventFile(worker)) {
				//queue up self again until all pending errors/events have been reported
				ServerConnector.queueTask(worker, new ReportEventTask());
			}
			succeeded(worker);
			
		} catch ( IOException econnect ) {
			failed(worker);
		} catch ( ServerTaskException se ) {
			failed(worker, se);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REPORT_ERROR;
	}

}
