/*
 * Writes timestamped diagnostic lines to a private log file and uploads that file to the server,
 * and does nothing unless FormsApplication reports logging as enabled. The public info, warning,
 * error and throwable methods format their lines and pass them to log, which stamps them with the
 * current time and hands the write to the shared thread pool, where writeToLogFile appends them as
 * UTF-8. submitToServer queues submitLogFileToServer, which POSTs the whole file and empties it
 * only after a 2xx response. Both file operations are static synchronized methods, so an append
 * can never run between an upload and its truncation.
 */
package za.co.raldevex.android.forms;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import za.co.raldevex.android.forms.net.ServerConnection;

public final class Diagnostics {

	/**
	 * ISO-8601 style timestamp with milliseconds and a numeric zone offset such as +0200.
	 */
	private static final String DIAGNOSTICS_LOG_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	public static void info(String className, String body) {
		if (FormsApplication.isDiagnosticsLoggingOn())
			log("INFO: " + className + " : " + body);
	}

	public static void warning(String className, String methodName, String body) {
		if (FormsApplication.isDiagnosticsLoggingOn())
			log("WARNING: " + className + "." + methodName + " : " + body);
	}

	public static void error(String className, String methodName, String body) {
		if (FormsApplication.isDiagnosticsLoggingOn())
			log("ERROR: " + className + "." + methodName + " : " + body);		
	}
	
	/**
	 * A null stackTrace writes only the header and message lines; otherwise each frame follows the
	 * " at " line, indented four spaces.
	 */
	public static void throwable(String className, String methodName, String throwableClassName, String throwableMessage, Vector<String> stackTrace) {
		if (FormsApplication.isDiagnosticsLoggingOn()) {
			Vector<String> lines = new Vector<String>();
			lines.add("EXCEPTION: " + throwableClassName + " thrown in " + className + "." + methodName);
			lines.add("  " + throwableMessage + " at ");
			if (stackTrace != null) {
				for (String st : stackTrace)
					lines.add("    " + st);
			}
			log(lines);
		}
	}

	public static void submitToServer(final Context context) {
		if (FormsApplication.isDiagnosticsLoggingOn()) {
			FormsApplication.runInThreadPool(new Runnable() {
				public void run() {
					submitLogFileToServer(context);
				}				
			});
		}
	}

    private static void log(String line) {
        Vector<String> lines = new Vector<String>();
        lines.add(line);
        log(lines);
    }

	private static void log(Vector<String> lines) {
		// SimpleDateFormat is not thread-safe, so a fresh one per call keeps concurrent callers
		// from sharing it; the time is taken on the calling thread, so it records when the event
		// was logged, not when the pool wrote it.
		DateFormat df = new SimpleDateFormat(DIAGNOSTICS_LOG_TIMESTAMP_FORMAT, Locale.US);
		// Only the first line of an entry carries the timestamp; the remaining lines follow
		// unprefixed.
		final StringBuilder builder = new StringBuilder(df.format(new Date()) + " ");
		if (lines != null && !lines.isEmpty()) {
			for (String l : lines) {
				builder.append(l).append('\n');
			}
        } else {
            builder.append("(no log data)").append('\n');
        }
		
		// Cached-pool tasks can run concurrently and in any order, so entries may reach the file
		// out of timestamp order.
		FormsApplication.runInThreadPool(new Runnable() {
			public void run() {
				writeToLogFile(builder.toString());
			}
		});
	}

	private static synchronized void writeToLogFile(String data) {
		if (data != null && data.length() != 0) {
			try {
				System.out.println("Writing " + data.length() + " characters to diagnostics log.");
		    	// The stream opens in append mode; closing the writer also closes out, and the
		    	// finally still closes out if building the writer or writing fails.
		    	OutputStream out = FormsApplication.getDiagnosticsOutputStream();
		    	try {
		    	    Writer writer = new OutputStreamWriter(out, "UTF-8");
		    		writer.write(data);
		    		writer.close();
		    	} finally {
		    		out.close();
		    	}
			} catch (Exception e) {
				// Failures are only printed, never rethrown, so a logging failure cannot break the
				// caller's task.
				System.err.println("Writing to diagnostics log file failed with " + e.getClass().getName() + " : " + e.getMessage());
			}
		}
	}

	private static synchronized void submitLogFileToServer(Context context) {
		try {
			System.out.println("Starting upload of diagnostics log to server.");
			File f = FormsApplication.getDiagnosticsFileStreamPath();
	    	// A missing or empty file ends the upload here, without sending any request.
	    	if (!f.exists() || f.length() == 0L) {
	    		System.out.println("Diagnostics log is empty - not uploading.");
	    		return;
	    	}
	    	
	    	System.out.println("Uploading " + f.length() + " byte diagnostic log.");
	    	URL url = new URL(ServerConnection.appendToDiagnosticsLogUrl());
	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	    	try {
	    		connection.setRequestMethod("POST");
	    		connection.setRequestProperty("Content-Type", "text/plain");
	    	    connection.setDoOutput(true);
	    	    // Declaring the length up front lets the file stream as the request body instead
	    	    // of being buffered whole in memory.
	    	    connection.setFixedLengthStreamingMode((int)f.length());
	    	    FileInputStream in = new FileInputStream(f);
	    	    try {
	    	    	Utils.copyIO(in, connection.getOutputStream());
	    	    } finally {
	    	    	in.close();
	    	    }
	    	    int resp;
	    	    resp = connection.getResponseCode();
	    	    // Any non-2xx status becomes an IOException, which skips the truncation below, so
	    	    // the log is kept for a later attempt.
	    	    if (resp < 200 || resp >= 300)
	    	    	throw new IOException(Integer.toString(resp) + ": " + connection.getResponseMessage());
	    	} finally {
	    		connection.disconnect();
	    	}
	    	
	    	// the file has been uploaded, so now truncate it
	    	FileOutputStream fileUpdater = new FileOutputStream(f);
	    	try {
	    		// Because writeToLogFile shares this lock, no entry can be appended between the
	    		// upload and this truncation.
	    		fileUpdater.getChannel().truncate(0);
	    	} finally {
	    		fileUpdater.close();
	    	}
		} catch (Exception e) {
			System.err.println("Posting diagnostics log to server failed with " + e.getClass().getName() + " : " + e.getMessage());
		}
	}
}
