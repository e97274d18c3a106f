/*
 * Shared base for image questions. It reads the PreserveOriginalSize and CameraOnly flags from the
 * ProtoQuestion at construction, and uses the first flag to choose a compression quality.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

abstract class ImageQuestionBase extends Question {
	public static final String PRESERVE_ORIGINAL_ATTRIBUTE_NAME = "PreserveOriginalSize";
	public static final String CAMERA_ONLY_ATTRIBUTE_NAME = "CameraOnly";
	private boolean preserveOriginalSize;
	private boolean cameraOnly;
	
	ImageQuestionBase(ProtoQuestion proto) {
		super(proto);
		preserveOriginalSize = getBooleanAttribute(proto, PRESERVE_ORIGINAL_ATTRIBUTE_NAME);
		cameraOnly = getBooleanAttribute(proto, CAMERA_ONLY_ATTRIBUTE_NAME);
	}

	public boolean preserveOriginalSize() {
		return preserveOriginalSize;
	}
	
	public boolean cameraOnly() {
		return cameraOnly;
	}

	/**
	 * Returns 100 when the original size is kept; otherwise it returns 90 for at most 786432
	 * pixels and 70 above that, so 1024 by 768 gives 90 and 1280 by 960 gives 70.
	 */
	public int qualityForSize(int width, int height) {
		return preserveOriginalSize
				? 100
				: (width * height <= 786432 ? 90 : 70);
	}
	
	public HashMap<String, String> getExtraAttributes() {
		// Unlike the barcode and email questions, this always writes both flags, false values
		// included.
		HashMap<String, String> extras = getNonNullExtraAttributes();
		extras.put(PRESERVE_ORIGINAL_ATTRIBUTE_NAME, Boolean.toString(preserveOriginalSize));
		extras.put(CAMERA_ONLY_ATTRIBUTE_NAME, Boolean.toString(cameraOnly));
		return extras;
	}
	
	private boolean getBooleanAttribute(ProtoQuestion proto, String attributeName) {
		String value = proto.getExtraAttribute(attributeName);
		return Boolean.parseBoolean(value);
	}
}
