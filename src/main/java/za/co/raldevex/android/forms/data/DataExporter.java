/*
 * Exports the app's private files and databases into one zip archive on external storage,
 * reporting progress through a Listener. The static start method runs the steps in a fixed order.
 * readFiles and readDatabases fill the two file lists and add their sizes into bytesToWrite, then
 * zipFiles writes each file as an entry and reports a percentage against that sum. An exception
 * from any step is caught in start and reported to exportFailed rather than thrown, and every
 * listener call is skipped when the listener is null.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import za.co.raldevex.android.forms.R;
import za.co.raldevex.android.forms.Utils;

public class DataExporter {
	private Listener listener;
	private Context context;
	private Vector<File> files;
	private Vector<File> databases;
	/**
	 * Total size of all listed files, summed before any writing starts; it is the divisor for
	 * progress percentages.
	 */
	private long bytesToWrite;
	
	public interface Listener {
		public void exportProgressed(String progress);
		public void exportFailed(String error);
		public void exportSuccessful(File exportFile);
	}
	
	/**
	 * Runs synchronously on the calling thread. It calls exportSuccessful after every step
	 * completes, and any exception from a step goes to exportFailed instead.
	 */
	public static void start(Context context, Listener listener) {
		try {
			DataExporter exporter = new DataExporter(context, listener);
			exporter.readFiles();
			exporter.readDatabases();
			File exportFile = exporter.zipFiles();
			tellListenerExportSucceeded(listener, exportFile);
		} catch (Exception e) {
			tellListenerExportFailed(listener, e);
		}
	}
	
	private DataExporter(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	private void readFiles() {
		CharSequence prefix = context.getResources().getText(R.string.settings_export_data_reading_files_list_description);
		updateListenerOfProgress(listener, prefix.toString());

		files = new Vector<File>();
		for(String fileName : context.fileList()) {
			File f = context.getFileStreamPath(fileName);
            // Only regular, non-hidden files that exist are kept, and only their sizes count
            // toward bytesToWrite.
            if (f.exists() && f.isFile() && !f.isHidden()) {
    			files.add(f);
    			bytesToWrite += f.length();
            }
		}
	}
	
	private void readDatabases() {
		CharSequence prefix = context.getResources().getText(R.string.settings_export_data_reading_databases_list_description);
		updateListenerOfProgress(listener, prefix.toString());

		databases = new Vector<File>();
		for(String databaseName : context.databaseList()) {
			File f = context.getDatabasePath(databaseName);
            if (f.exists() && f.isFile() && !f.isHidden()) {
            	databases.add(f);
            	bytesToWrite += f.length();
            }
		}
	}

	private File zipFiles() throws IOException {
		CharSequence prefix = context.getResources().getText(R.string.settings_export_data_writing_export_description);
		updateListenerOfProgress(listener, prefix.toString());

		File exportFile = exportZipFile();
		OutputStream output = new BufferedOutputStream(new FileOutputStream(exportFile));
		
		ZipOutputStream zipOutput = new ZipOutputStream(output);
		try {
			long bytesWritten = 0;

			for(int i = 0; i < files.size(); i++) {
				bytesWritten += writeZipEntry(files.get(i), "files", zipOutput);
				updateListenerOfWriteProgress(bytesWritten);
			}
			
			for(int i = 0; i < databases.size(); i++) {
				bytesWritten += writeZipEntry(databases.get(i), "databases", zipOutput);
				updateListenerOfWriteProgress(bytesWritten);
			}
		} finally {
			// Closing the zip stream finishes the archive and also closes the buffered file stream
			// beneath it; it runs even when an entry fails partway.
			zipOutput.close();
		}
		
		return exportFile;
	}

	private void updateListenerOfWriteProgress(long bytesWritten) {
		CharSequence prefix = context.getResources().getText(R.string.settings_export_data_zipping_files_description);
		// Multiplying before dividing keeps integer precision: with 2000 bytes listed and 500
		// written, percent is 500*100/2000 = 25. When nothing was listed the result is 100, which
		// avoids dividing by zero.
		long percent = (bytesToWrite != 0) ? (bytesWritten * 100) / bytesToWrite : 100;
		// The localized string is used as a format string, with the percent as its one argument.
		updateListenerOfProgress(listener, String.format(prefix.toString(), percent));
	}

	private long writeZipEntry(File file, String prefix, ZipOutputStream zipOutput) throws IOException {
		String name;
		if(TextUtils.isEmpty(prefix)) {
			name = file.getName();
		} else {
			// Each entry goes under a folder named by the prefix, for example files/notes.txt, so
			// the two groups stay apart in the archive.
			name = prefix + "/" + file.getName();
		}

		ZipEntry zipEntry = new ZipEntry(name);
		zipOutput.putNextEntry(zipEntry);
		writeFileToStream(file, zipOutput);
		zipOutput.closeEntry();
		// Progress counts the file's current length, not the number of bytes actually copied.
		return file.length();
	}

	private void writeFileToStream(File file, OutputStream output) throws IOException {
		InputStream input = new BufferedInputStream(new FileInputStream(file));
		try {
			byte[] chunk = new byte[10 * 1024]; // 10KB
			int read = input.read(chunk);
			// Copies until read returns -1 at end of file. Each write uses only the count just
			// read, because the last chunk is usually partial.
			while(read != -1) {
				output.write(chunk, 0, read);
				read = input.read(chunk);
			}
		} finally {
			input.close();
		}
	}

	
	private File exportZipFile() throws IOException {
        // The millisecond timestamp keeps successive exports from overwriting each other, and
        // Locale.US fixes the formatting instead of following the device locale.
        SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        String fileName = "DeviceMagicExport-" + fileNameDateFormat.format(new Date()) + ".data";
		File directory = Utils.getDeviceMagicExternalStorageDirectory();
		// A null directory means external storage cannot be reached; the IOException ends the
		// export through the catch in start.
		if(directory == null) {
			throw new IOException("Unable to access external storage.");
		}
		return new File(directory, fileName);
	}

	private static void updateListenerOfProgress(Listener listener, String progress) {
		if(listener != null) {
			listener.exportProgressed(progress);
		}
	}
	
	private static void tellListenerExportSucceeded(Listener listener,
			File exportFile) {
		if(listener != null) {
			listener.exportSuccessful(exportFile);
		}
	}

	private static void tellListenerExportFailed(Listener listener, Exception e) {
		if(listener != null) {
			// The error text is the exception's class name, with ": " and its message appended
			// only when that message is non-empty.
			String error = e.getClass().getName();
			if(!TextUtils.isEmpty(e.getMessage())) {
				error += ": " + e.getMessage();
			}
			listener.exportFailed(error);
		}
	}
}
