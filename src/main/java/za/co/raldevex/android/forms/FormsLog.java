/*
 * Sends log entries to both the Android log and Diagnostics. The error variants also write one XML
 * error event per call into the app's private files. Every logError overload logs locally first
 * and then writes the file, and the overloads without canProcessFurther pass true. writeErrorFile
 * and firstErrorFile share the class lock. File names sort by write time, so repeated
 * firstErrorFile calls walk the events oldest first.
 */
package za.co.raldevex.android.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Every entry goes to the Android log and to Diagnostics. logError also leaves one error event
 * file in the app's files directory, which ReportEventTask posts to the server and deletes.
 */
public final class FormsLog {

	private static final String ERROR_FILE_PREFIX = "ErrorEvent-";
	private static final String ERROR_FILE_SUFFIX = ".xml";
	private static final String DEVICE_TIME_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ";

	/**
	 * Appended to each file name after the millisecond time, so two errors written in the same
	 * millisecond still get distinct names. It is only read and incremented under the class lock
	 * in writeErrorFile.
	 */
	private static int errorFileSequence;

	private FormsLog() {
	}

	public static void logInfo(String className, String message) {
		Log.i(className, message);
		Diagnostics.info(className, message);
	}

	public static void logWarning(String className, String methodName, String message) {
		Log.w(className, methodName + " : " + message);
		Diagnostics.warning(className, methodName, message);
	}

	/**
	 * Local only: writes no error file, so nothing from this call reaches the server.
	 */
	public static void logErrorLocally(String className, String methodName, String message) {
		Log.e(className, methodName + " : " + message);
		Diagnostics.error(className, methodName, message);
	}

	public static void logErrorLocally(String className, String methodName, Throwable t) {
		Log.e(className, methodName, t);
		// Diagnostics takes the stack as strings, one per frame, top frame first as getStackTrace
		// returns it.
		Vector<String> stackTrace = new Vector<String>();
		for (StackTraceElement element : t.getStackTrace())
			stackTrace.add(element.toString());
		Diagnostics.throwable(className, methodName, t.getClass().getName(), t.getMessage(), stackTrace);
	}

	public static void logError(Context context, String className, String methodName, String message) {
		logError(context, className, methodName, message, true);
	}

	public static void logError(Context context, String className, String methodName, String message, boolean canProcessFurther) {
		logErrorLocally(className, methodName, message);
		writeErrorFile(context, className, methodName, message, null, canProcessFurther);
	}

	public static void logError(Context context, String className, String methodName, Throwable t) {
		logError(context, className, methodName, t, true);
	}

	public static void logError(Context context, String className, String methodName, Throwable t, boolean canProcessFurther) {
		logErrorLocally(className, methodName, t);
		// The file gets t.toString() (class name plus message) as its message, and the printed
		// stack trace, causes included, as its stack trace.
		writeErrorFile(context, className, methodName, t.toString(), Log.getStackTraceString(t), canProcessFurther);
	}

	/**
	 * File names carry the time they were written, so the oldest file sorts first. Returns null
	 * when there is none.
	 */
	public static synchronized File firstErrorFile(Context context) {
		String first = null;
		for (String name : context.fileList()) {
			// Plain string comparison works as time order because both numbers in the name are
			// zero-padded to a fixed width. Any file with the prefix counts, whatever its suffix.
			if (name.startsWith(ERROR_FILE_PREFIX) && (first == null || name.compareTo(first) < 0))
				first = name;
		}
		return first == null ? null : context.getFileStreamPath(first);
	}

	/**
	 * Synchronized with firstErrorFile, so a file is never handed out half written. A failure to
	 * write is only logged locally.
	 */
	private static synchronized void writeErrorFile(Context context, String className, String methodName,
			String message, String stackTrace, boolean canProcessFurther) {
		Date now = new Date();
		// For time 1700000000000 ms and sequence 7 this gives ErrorEvent-1700000000000-000007.xml.
		// The 13-digit padding keeps names in time order while the millisecond count fits 13
		// digits.
		String fileName = ERROR_FILE_PREFIX + String.format(Locale.US, "%013d-%06d", now.getTime(), errorFileSequence++) + ERROR_FILE_SUFFIX;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error>\n");
		// A new formatter is built on each call, since SimpleDateFormat is not thread-safe. It
		// gives local time to the millisecond with a numeric zone offset such as +0200.
		appendElement(xml, "device_time", new SimpleDateFormat(DEVICE_TIME_FORMAT, Locale.US).format(now));
		appendElement(xml, "class", className);
		appendElement(xml, "method", methodName);
		appendElement(xml, "message", message);
		// A null stackTrace, as from the message overloads, gives an empty stack_trace element.
		appendElement(xml, "stack_trace", stackTrace);
		appendElement(xml, "can_process_further", Boolean.toString(canProcessFurther));
		xml.append("</error>\n");
		try {
			// MODE_PRIVATE replaces any file of that name. Names stay unique within a process run
			// through the sequence counter.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				Writer writer = new OutputStreamWriter(out, "UTF-8");
				writer.write(xml.toString());
				// Closing the writer flushes its buffered bytes before the stream is closed. The
				// finally still closes the stream when writing throws.
				writer.close();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("FormsLog", "writeErrorFile", e);
		}
	}

	private static void appendElement(StringBuilder xml, String name, String text) {
		xml.append("  <").append(name).append('>');
		// Text is escaped (ampersands, angle brackets, quotes) so a message can't break the XML. A
		// null value gives an empty element.
		if (text != null)
			xml.append(TextUtils.htmlEncode(text));
		xml.append("</").append(name).append(">\n");
	}
}
