/*
 * Location question kind that reports Type.LOCATION and builds a LocationAnswer. At construction
 * it reads two flags from the ProtoQuestion's extra attributes, AutoResolve and UserDraggable, and
 * exposes them through autoResolve() and isUserDraggable(). Both flags are written back by
 * getExtraAttributes.
 */
package za.co.raldevex.android.forms.data.questions;

import java.util.HashMap;

import za.co.raldevex.android.forms.data.answers.AnswerListener;
import za.co.raldevex.android.forms.data.answers.LocationAnswer;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

public class LocationQuestion extends Question {
	public static final String AUTO_RESOLVE_ATTRIBUTE_NAME = "AutoResolve";
	public static final String USER_DRAGGABLE_ATTRIBUTE_NAME = "UserDraggable";
	private boolean autoResolve;
	private boolean isUserDraggable;

	LocationQuestion(ProtoQuestion proto) {
		super(proto);
		String resolveAttribute = proto.getExtraAttribute(AUTO_RESOLVE_ATTRIBUTE_NAME);
		// Each flag is true only for "true" in any case; a missing attribute gives false.
		autoResolve = Boolean.parseBoolean(resolveAttribute);
		String draggable = proto.getExtraAttribute(USER_DRAGGABLE_ATTRIBUTE_NAME);
		isUserDraggable = Boolean.parseBoolean(draggable);
	}

	public Type getType() {
		return Type.LOCATION;
	}

	public LocationAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
		return new LocationAnswer(this, parent, listener);
	}
	
	public boolean autoResolve() {
		return autoResolve;
	}
	
	public boolean isUserDraggable() {
		return isUserDraggable;
	}
	
	public HashMap<String, String> getExtraAttributes() {
		// Both keys are always written, even when false, so a round trip through the attributes
		// keeps explicit false values.
		HashMap<String, String> extras = getNonNullExtraAttributes();
		extras.put(AUTO_RESOLVE_ATTRIBUTE_NAME, Boolean.toString(autoResolve));
		extras.put(USER_DRAGGABLE_ATTRIBUTE_NAME, Boolean.toString(isUserDraggable));
		return extras;
	}
}
