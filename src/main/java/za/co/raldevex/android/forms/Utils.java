/*
 * Stateless static helpers used across the app. Assertions here log through FormsLog instead of
 * throwing and write no error file, so failures stay on the device. The file helpers work on
 * streams, on the app's private files and databases, and on its external-storage folder. copyFile
 * builds on copyIO, and the checksum reads files in the same buffer size.
 */
package za.co.raldevex.android.forms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Utils {

	private static final String EXTERNAL_STORAGE_DIRECTORY_NAME = "forms";
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final int COPY_BUFFER_SIZE = 8192;

	private Utils() {
	}

	/**
	 * A failed assertion is logged as an error with the caller's stack, and the caller carries on.
	 */
	public static void assertTrue(boolean condition) {
		if (!condition)
			logFailedAssertion();
	}

	public static void assertError() {
		logFailedAssertion();
	}

	/**
	 * Builds a throwable only to capture the stack, then trims the frames of this helper and the
	 * assert call, so the entry is filed under the caller's class and method.
	 */
	private static void logFailedAssertion() {
		Throwable failure = new Throwable("assertion failed");
		StackTraceElement[] stack = failure.getStackTrace();
		// Frames 0 and 1 are this method and the assert method, so frame 2 is the caller.
		StackTraceElement[] callerStack = new StackTraceElement[Math.max(stack.length - 2, 0)];
		// Keeps the last stack.length - 2 frames: a 10-frame stack keeps frames 2 to 9. Math.max
		// holds the length at zero for a stack shorter than two.
		System.arraycopy(stack, stack.length - callerStack.length, callerStack, 0, callerStack.length);
		failure.setStackTrace(callerStack);
		// An empty trimmed stack falls back to fixed names.
		if (callerStack.length > 0)
			FormsLog.logErrorLocally(callerStack[0].getClassName(), callerStack[0].getMethodName(), failure);
		else
			FormsLog.logErrorLocally("Utils", "assert", failure);
	}

	/**
	 * Neither stream is closed.
	 */
	public static void copyIO(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		int count;
		// Copies until read returns -1. Each chunk is at most 8192 bytes, and only the count
		// actually read is written.
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}

	public static void copyFile(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			// The output is opened inside the input's try, so the input is closed even when the
			// destination can't be created. An existing destination is overwritten.
			OutputStream out = new FileOutputStream(destination);
			try {
				copyIO(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void deleteAllAppFilesWithPrefix(Context context, String prefix) {
		// Only the app's private files directory is scanned. deleteFile's result is not checked.
		for (String name : context.fileList()) {
			if (name.startsWith(prefix))
				context.deleteFile(name);
		}
	}

	public static void deleteAllAppDatabasesWithPrefix(Context context, String prefix) {
		for (String name : context.databaseList()) {
			if (name.startsWith(prefix))
				context.deleteDatabase(name);
		}
	}

	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
		// versionCode is the integer build number from the manifest. The exception comes only if
		// the app's own package can't be found.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * The app's folder on external storage, made if missing. Null when no storage is mounted or
	 * the folder can't be made.
	 */
	public static File getDeviceMagicExternalStorageDirectory() {
		// Only storage mounted with read and write access counts; read-only media gives null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		File directory = new File(Environment.getExternalStorageDirectory(), EXTERNAL_STORAGE_DIRECTORY_NAME);
		// isDirectory is checked first, so an existing folder is reused. mkdirs also makes missing
		// parents. A plain file with that name gives null, because mkdirs fails.
		return (directory.isDirectory() || directory.mkdirs()) ? directory : null;
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			// Only checks that the package is installed, not its version or whether it is enabled.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isOnUiThread() {
		// A thread without a looper gets null from myLooper and so gives false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Lower-case hex, 32 characters.
	 */
	public static String md5ChecksumForFileContents(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1)
				digest.update(buffer, 0, count);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format(Locale.US, "%02x", b & 0xff));
		return hex.toString();
	}

	/**
	 * A null array gives an empty set.
	 */
	public static Set<Long> setFromArray(long[] values) {
		Set<Long> set = new HashSet<Long>();
		if (values != null) {
			// Duplicates collapse, so the set can be smaller than the array.
			for (long value : values)
				set.add(value);
		}
		return set;
	}
}
