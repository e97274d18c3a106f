/*
 * Describes one downloadable resource: its server id, identifier, version, expected MD5 checksums
 * and MIME types for the main content and optional generated content. Each content file sits in
 * app-private storage under a name built from the prefix, identifier, version and MIME-type
 * extension. Every download goes through storeContentStream, which keeps the file only if its
 * checksum matches. The needsToDownload methods compare the stored files against the expected
 * checksums. All file access takes its Context from the ResourceStore singleton, so that store
 * must be initialized before any content method runs.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.stream.JsonReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.sql.SqlEntity;

public class Resource extends SqlEntity {

	/**
	 * Generated content of this MIME type is parsed into ReferenceData by processGeneratedContent.
	 */
	public static final String DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE = "application/vnd.device-magic.tabular";
	
	/**
	 * Every content file name starts with this, so deleteAllResourceFiles can remove them by
	 * prefix.
	 */
	public static final String RESOURCE_FILE_PREFIX = "Resource-";

	/**
	 * Lookup is by lower-cased MIME type, so every key here must be lower case to match.
	 */
	private static final Map<String, String> mimeTypeToFileExtension = new HashMap<String, String> () {
		private static final long serialVersionUID = 5957474165957299473L;
		{
			put("image/png", "png");
			put("image/jpeg", "jpg");
			put("application/xml", "xml");
			put("text/xml", "xml");
			put("text/plain", "txt");
			put("application/pdf", "pdf");
			put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
			put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
			put(DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE, "dm_tabular");
		}			
	};
	
	/**
	 * Returns the extension with a leading dot, for example "Image/PNG" gives ".png". A null or
	 * unknown type gives "", so the file name then has no extension.
	 */
	public static String getFileExtensionForMimeType(String mimeType) {
		String result = "";
		if (mimeType != null) {
			String fe = mimeTypeToFileExtension.get(mimeType.toLowerCase(Locale.US));
			if (fe != null) {
				result = "." + fe;
			}
		}
		return result;
	}
	
	/** Deletes all the resource files */
	public static void deleteAllResourceFiles(Context context) {
		Utils.deleteAllAppFilesWithPrefix(context, RESOURCE_FILE_PREFIX);
	}
	
	
	private long serverId;
	private String identifier;
	private int version;
	private String contentMD5;
	private String mimeType;
	private String generatedContentMD5;
	private String generatedMimeType;
	private String description;
	private ReferenceData referenceData;

	public Resource(long serverId, String identifier,
			int version, String contentMD5, String mimeType,
			String generatedContentMD5, String generatedMimeType, String description) {
		this.serverId = serverId;
		this.identifier = identifier;
		this.version = version;
		this.contentMD5 = contentMD5;
		this.mimeType = mimeType;
		this.generatedContentMD5 = generatedContentMD5;
		this.generatedMimeType = generatedMimeType;
		this.description = description;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, starting with the SQL key. Any
	 * change to one method must be mirrored in the other.
	 */
	public Resource(Parcel in) {
		super();
		setSqlKey(in.readLong());
		
		serverId = in.readLong();
		identifier = in.readString();
		version = in.readInt();
		contentMD5 = in.readString();
		mimeType = in.readString();
		generatedContentMD5 = in.readString();
		generatedMimeType = in.readString();
		description = in.readString();
	}
	
	public void writeToParcel(Parcel out) {
		// A resource not yet stored in SQL is written with key -1.
		out.writeLong(hasSqlKey() ? getSqlKey() : -1);
		
		out.writeLong(serverId);
		out.writeString(identifier);
		out.writeInt(version);
		out.writeString(contentMD5);
		out.writeString(mimeType);
		out.writeString(generatedContentMD5);
		out.writeString(generatedMimeType);
		out.writeString(description);
	}
	
	public long getServerId() {
		return serverId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getVersion() {
		return version;
	}

	public String getContentMD5() {
		return contentMD5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getGeneratedContentMD5() {
		return generatedContentMD5;
	}

	public String getGeneratedMimeType() {
		return generatedMimeType;
	}

	public String getDescription() {
		return description;
	}

	/** Returns true if this resource has generated content. */
	public boolean hasGeneratedContent() {
		return generatedContentMD5 != null && generatedContentMD5.length() > 0
				&& generatedMimeType != null && generatedMimeType.length() > 0;
	}
	
	public File getContent() {
		Context context = ResourceStore.getInstance().getContext();
		return context.getFileStreamPath(getContentFilename(false));
	}
	
	/**
	 * Loads lazily and caches in the field until clearInMemoryData resets it. If ReferenceData
	 * returns null, the next call tries again.
	 */
	public ReferenceData getReferenceData() {
		if (referenceData == null) {
			Context context = ResourceStore.getInstance().getContext();
			referenceData = ReferenceData.getReferenceData(this, context);
		}
		return referenceData;
	}
	
	public boolean needsToDownloadContent() {
		return !contentMatchesMD5(false);
	}
	
	public boolean needsToDownloadGeneratedContent() {
		return hasGeneratedContent() && !contentMatchesMD5(true);
	}
	
	/** Should only be called by downloads - since it doesn't cross-check the version and server id. */
	public void storeContent(InputStream in) throws Exception {
		storeContentStream(in, false);
		FormsLog.logInfo("Resource", "Content for resource " + identifier + 
				" version " + Integer.toString(version) + " stored successfully.");
	}

	/**
	 * A resource that declares no generated content only logs an error here; the stream is not
	 * read.
	 */
	public void storeGeneratedContent(InputStream in) throws Exception {
		if (!hasGeneratedContent()) {
			FormsLog.logError(ResourceStore.getInstance().getContext(), "Resource", "storeGeneratedContent", 
				"Resource without generated content received it.");
		} else {
			storeContentStream(in, true);
			FormsLog.logInfo("Resource", "Generated content for resource " + identifier + 
					" version " + Integer.toString(version) + " stored successfully.");
		}
	}
	
	public void processGeneratedContent() throws Exception {
		if (!hasGeneratedContent()) {
			return;
		}
		
		// Parsing happens only when getReferenceData finds nothing, so an existing reference data
		// set is not rebuilt. The reader is closed in finally, which also closes the underlying
		// file stream.
		if (DEVICE_MAGIC_REFERNCE_DATA_MIME_TYPE.equalsIgnoreCase(generatedMimeType)) {
			Context context = ResourceStore.getInstance().getContext();
			if (getReferenceData() == null) {
				InputStream in = context.openFileInput(getContentFilename(true));
				JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
				try {
					ReferenceData.generate(this, reader, context);
				} finally {
					reader.close();
				}
			}
		}
	}
	
	/**
	 * On the UI thread this re-posts itself to the thread pool and returns at once. The copy is
	 * skipped if the source is missing, there is no external directory, or the destination already
	 * exists.
	 */
	public void makePubliclyAccessible() {
		if (Utils.isOnUiThread()) {
			FormsApplication.runInThreadPool(new Runnable() {
				public void run() {
					makePubliclyAccessible();
				}
			});
		} else {
			File sourceFile = getContent();
			if (sourceFile.exists()) {
				File outputDirectory = Utils.getDeviceMagicExternalStorageDirectory();
				if (outputDirectory != null) {
					File destinationFile = new File(outputDirectory, getContentFilename(false));
					if (!destinationFile.exists()) {
						try {
							Utils.copyFile(sourceFile, destinationFile);
						} catch (IOException e) {
							FormsLog.logErrorLocally("Resource", "makePubliclyAccessible", e);
						}
					}
				}
			}
		}
	}
	
	/** Returns a location of the resource in the publicly accessible location. Consider that it can be null. */
	public File getPubliclyAccessibleContent() {
		// When called on the UI thread, the copy runs in the background, so the returned file may
		// not exist yet.
		makePubliclyAccessible();
		File outputDirectory = Utils.getDeviceMagicExternalStorageDirectory();
		return (outputDirectory == null) ? null : new File(outputDirectory, getContentFilename(false));
	}

	/**
	 * A set of absolute internal-storage paths, one for the content plus one for generated content
	 * if declared. The files themselves may not exist.
	 */
	public Collection<String> getAllFilePaths() {
		Context context = ResourceStore.getInstance().getContext();

		Collection<String> paths = new HashSet<String>();
		paths.add(context.getFileStreamPath(getContentFilename(false)).getAbsolutePath());
		if (hasGeneratedContent()) {
			paths.add(context.getFileStreamPath(getContentFilename(true)).getAbsolutePath());
		}

		return paths;
	}
	
	public Collection<String> getAllDatabaseNames() {
		Collection<String> names = new HashSet<String>();
		// Which database names are added is decided entirely by ReferenceData.
		ReferenceData.addDatabaseNames(this, names);
		return names;
	}
	
	/** Called by the resource store to clean up any resources that might be holding a lot of in-memory
	 * data (such as the reference data databases, etc).
	 */
	public void clearInMemoryData() {
		referenceData = null;
	}

	/**
	 * For identifier "logo", version 3 and mimeType "image/png" this gives "Resource-logo-v3.png".
	 * For the generated form with the tabular type it gives
	 * "Resource-logo-generated-v3.dm_tabular". The version is part of the name, so each version
	 * has its own file.
	 */
	private String getContentFilename(boolean generated) {
		String mt = generated ? generatedMimeType : mimeType;
		String extension = getFileExtensionForMimeType(mt);
		return RESOURCE_FILE_PREFIX + identifier + (generated ? "-generated" : "") +
			"-v" + Integer.toString(version) + extension;
	}

	private void storeContentStream(InputStream in, boolean generated) throws Exception {
		String filename = getContentFilename(generated);
		Context context = ResourceStore.getInstance().getContext();
		File file = context.getFileStreamPath(filename);
		try {
			// The output stream is closed before the checksum is computed, so the check reads the
			// fully flushed file.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				Utils.copyIO(in, out);
			} finally {
				out.close();
			}
			
			if (!contentMatchesMD5(generated)) {
				throw new ResourceException();
			}
		} catch (Exception e) {
			// Delete the content file (else it could be loaded later on, mistakenly thinking it is a valid resource file)
			if (file.exists()) {
				if (!file.delete()) {
					FormsLog.logErrorLocally("Resource", "storeContentStream", "Failed to delete invalid content file '" + filename + "'");
				}
			}
			// The original exception, including the ResourceException for a checksum mismatch,
			// reaches the caller after cleanup.
			throw e;
		}
	}
	
	/**
	 * Returns false when the file is missing, either checksum is null, or reading fails. Otherwise
	 * it compares the hex strings case-insensitively. Asking about generated content on a resource
	 * without any also returns false.
	 */
	private boolean contentMatchesMD5(boolean generated) {
		boolean hasMatch = false;
		if (generated && !hasGeneratedContent()) {
			// No generated content to check
		} else {
			Context context = ResourceStore.getInstance().getContext();
			try {
				File file = context.getFileStreamPath(getContentFilename(generated));
				if (file.exists()) {
					String md5 = generated ? this.generatedContentMD5 : this.contentMD5;
					String fileMD5 = Utils.md5ChecksumForFileContents(file);
					if (fileMD5 != null && md5 != null) {
						hasMatch = md5.equalsIgnoreCase(fileMD5);
					}
				}
			} catch (Exception e) {
				FormsLog.logErrorLocally("Resource", "contentMatchesMD5", e);
			}
		}
		return hasMatch;
	}
}
