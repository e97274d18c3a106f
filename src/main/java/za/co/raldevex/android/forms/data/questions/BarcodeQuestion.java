/*
 * Holds a barcode question's scan settings, read once from its ProtoQuestion's extra attributes,
 * and turns them into scanning choices. The one-dimensional flag picks both the ZXing reader and
 * the shape of the frame region to search, so the two always agree. getExtraAttributes writes the
 * settings back out when a barcode type or the override flag is set.
 */
package za.co.raldevex.android.forms.data.questions;

import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.oned.MultiFormatOneDReader;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.BarcodeAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class BarcodeQuestion extends Question {
	public static final String BARCODE_TYPE_ATTRIBUTE_NAME = "BarcodeType";
	public static final String BARCODE_OVERRIDABLE_ATTRIBUTE_NAME = "BarcodeManuallyOverridable";
	private static final String ONE_D_BARCODE_TYPE = "1D";
	private String barcodeType;
	private boolean isOneDOnly;
	private boolean isManuallyOverridable;

	BarcodeQuestion(ProtoQuestion proto) {
		super(proto);
		barcodeType = proto.getExtraAttribute(BARCODE_TYPE_ATTRIBUTE_NAME);
		// Only the value "1D", ignoring case and surrounding spaces, limits scanning to 1D codes;
		// a missing type or any other type leaves the general reader in use.
		isOneDOnly = (barcodeType != null) && ONE_D_BARCODE_TYPE.equalsIgnoreCase(barcodeType.trim());
		String overridable = proto.getExtraAttribute(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME);
		// Boolean.parseBoolean gives false for a missing attribute and for anything but "true" in
		// any case.
		isManuallyOverridable = Boolean.parseBoolean(overridable);
	}

	public Type getType() {
		return Type.BARCODE;
	}

	public BarcodeAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new BarcodeAnswer(this, parent, listener);
	}

	public HashMap<String, String> getExtraAttributes() {
		HashMap<String, String> extras;
		// With no barcode type and no override, the superclass's attributes are returned
		// unchanged; otherwise both keys are written, so a false override is still recorded
		// whenever a type is set.
		if (TextUtils.isEmpty(barcodeType) && !isManuallyOverridable) {
			extras = super.getExtraAttributes();
		} else {
			extras = getNonNullExtraAttributes();
			extras.put(BARCODE_TYPE_ATTRIBUTE_NAME, barcodeType);
			extras.put(BARCODE_OVERRIDABLE_ATTRIBUTE_NAME, Boolean.toString(isManuallyOverridable));
		}
		return extras;
	}

	public boolean isOneDOnly() {
		return isOneDOnly;
	}

	public boolean isManuallyOverridable() {
		return isManuallyOverridable;
	}

	public Reader barcodeReader() {
		// The 1D reader is built with no hints; MultiFormatReader covers both 1D and 2D formats.
		return isOneDOnly ? new MultiFormatOneDReader(null)	: new MultiFormatReader();
	}

	public Rect imageFilterArea(int width, int height) {
		return isOneDOnly ? oneDImageFilterArea(width, height) : twoDImageFilterArea(width, height);
	}

	private Rect oneDImageFilterArea(int width, int height) {
		// A centred band half the frame high and four fifths wide: for 1000 by 800 this gives
		// Rect(100, 200, 900, 600).
		int filterHeight = height / 2;
		int filterWidth = width * 4 / 5;
		int left = (width - filterWidth) / 2;
		int top = (height - filterHeight) / 2;
		return new Rect(left, top, left + filterWidth, top + filterHeight);
	}

	private Rect twoDImageFilterArea(int width, int height) {
		// A centred square whose side is nine tenths of the shorter edge: for 1000 by 800, a side
		// of 720 gives Rect(140, 40, 860, 760).
		int side = Math.min(width, height) * 9 / 10;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}
}
