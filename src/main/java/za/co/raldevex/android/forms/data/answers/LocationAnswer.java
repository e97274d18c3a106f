package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.location.Location;

import java.text.ParseException;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.LocationQuestionController;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.expressions.LocationValue;
import za.co.raldevex.android.forms.data.questions.LocationQuestion;

/**
 * LocationAnswer stores the answer to a location question
 * 
 */
public class LocationAnswer extends Answer implements LocationValue {
	private LocationQuestion question;			//the question associated with this answer
	private Location answer;					//the location of this answer (if any); no answer means the answer is empty
	
	/**
	 * Creates a new LocationAnswer
	 * 
	 * @param question		the question this answer answers
	 * @param parent		the parent node of this answer, or null
	 * @param answerListener	attach one to be notified when this answer changes (null for no listener)
	 */
	public LocationAnswer(LocationQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * Converts a location object to a string
	 * 
	 * @param location		the location object
	 * @return				a null string if the location is null
	 */
	public static String locationToString(Location location) {
		// A null location gives null, not an empty string. getSavableAnswer and
		// getDisplayableAnswer pass that null through.
		if (location == null) {
			return null;
		}
		StringBuffer text = new StringBuffer();
		// The keys and the ", " separator must match what stringToLocation and updatePart accept.
		// For example, latitude 12.5 and longitude -34.25 with no altitude or accuracy give
		// "lat=12.5, long=-34.25".
		text.append("lat=").append(location.getLatitude());
		text.append(", long=").append(location.getLongitude());
		if (location.hasAltitude()) {
			text.append(", alt=").append(location.getAltitude());
		}
		if (location.hasAccuracy()) {
			text.append(", accuracy=").append(location.getAccuracy());
		}
		return text.toString();
	}

	/**
	 * Converts a string to a location object
	 * 
	 * @param locationText		sample text:"lat=12.5, long=-34.25, alt=10.0, accuracy=50.0"
	 * @return					if the string is empty, the location is null
	 */
	public static Location stringToLocation(String locationText) throws ParseException {
		if (locationText == null || locationText.trim().length() == 0) {
			return null;
		}
		Location location = new Location("gps");
		// NaN marks latitude and longitude as not yet read, as no coordinate can hold it. The check
		// after the loop throws if either still holds it.
		location.setLatitude(Double.NaN);
		location.setLongitude(Double.NaN);
		// Text with fewer than two comma-separated parts is never parsed, so the NaN check throws.
		String[] parts = locationText.split(",");
		if (parts != null && parts.length >= 2) {
			for (String part : parts) {
				String[] elements = part.split("=");
				// A part without exactly one '=' ends the loop but keeps the parts already read.
				// "lat=1, long=2, x" still returns a location.
				if (elements == null || elements.length != 2) {
					break;
				}
				String name = elements[0];
				String value = elements[1];
				// An unknown name or a non-numeric value throws a ParseException here. This aborts
				// the whole parse.
				updatePart(location, name, value);
			}
		}
		if (Double.isNaN(location.getLatitude()) || Double.isNaN(location.getLongitude())) {
			throw new ParseException("LocationAnswer.stringToLocation: '" + locationText + "' cannot be parsed.", 0);
		}
		return location;
	}

	//whether two locations are equal
	private static boolean locationsAreEqual(Location location1, Location location2) {
		boolean equal;
		if (location1 == null) {
			equal = location2 == null;
		} else if(location2 == null) {
			equal = false;
		} else {
			equal = location1.getLatitude() == location2.getLatitude() 
					&& location1.getLongitude() == location2.getLongitude()
					&& location1.hasAltitude() == location2.hasAltitude() 
					&& location1.getAltitude() == location2.getAltitude()
					&& location1.hasAccuracy() == location2.hasAccuracy()
					&& location1.getAccuracy() == location2.getAccuracy();
        }
        return equal;
	}

	//updates the location (lat | long | alt | accuracy)
	private static void updatePart(Location location, String name, String value) throws ParseException {
		// Names and values are trimmed, so " lat = 1.5 " parses. A null name becomes "" and falls
		// through to the unrecognised-part exception.
		if (name == null) {
			name = "";
		} else {
			name = name.trim();
		}
		if (value == null) {
			value = "";
		} else {
			value = value.trim();
		}
		try {
			if ("lat".equalsIgnoreCase(name)) {
				location.setLatitude(Double.parseDouble(value));
				return;
			} else if ("long".equalsIgnoreCase(name)) {
				location.setLongitude(Double.parseDouble(value));
				return;
			} else if ("alt".equalsIgnoreCase(name)) {
				location.setAltitude(Double.parseDouble(value));
				return;
			} else if ("accuracy".equalsIgnoreCase(name)) {
				location.setAccuracy(Float.parseFloat(value));
				return;
			} else if ("haccuracy".equalsIgnoreCase(name) || "vaccuracy".equalsIgnoreCase(name)) {
				// currently ignored
				return;
			}
		} catch (NumberFormatException e) {
			throw new ParseException("LocationAnswer.updatePart failed to parse numerical value for location part '" + name + "' (value '" + value + "')", 0);
        }
		// Reached only when the name matched none of the branches above.
		throw new ParseException("LocationAnswer.updatePart unrecognized location part '" + name + "' parsing answer", 0);
	}

	/**
	 * Returns the {@link LocationQuestion} associated with this answer
	 */
	@Override
	public LocationQuestion getQuestion() {
		return this.question;
	}

	/**
	 * Determines whether an answer has been given
	 */
	@Override
	public boolean hasAnswer() {
		return this.answer != null;
	}

	/**
	 * Clears the answer, so that the answer is considered null
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * Gets the location of this answer (if any)
	 * 
	 * @return		a copy of this answer's location, or null if there is no answer
	 */
	public Location getAnswer() {
		// Each call returns a new copy. Changing it does not alter the stored answer or notify
		// listeners.
		return this.answer == null ? null : new Location(this.answer);
	}
	
	/**
	 * Sets the location of this answer
	 * 
	 * @param answer		the new location; null clears the answer
	 */
	public void setAnswer(Location answer) {
		// Listeners are notified only when the location differs under locationsAreEqual. The given
		// object is stored as passed, without a copy.
		boolean valueChanged = this.answer == null ? answer != null : answer == null ? true : !locationsAreEqual(answer, this.answer);
		if (valueChanged) {
			this.answer = answer;
			answerChanged();
		}
	}
	
	/**
	 * Gets the location of this answer (if any)
	 * 
	 * @return		the location of this answer as a {@link Location}
	 */
	@Override
	public Location getLocationValue() {
		return getAnswer();
	}

	/**
	 * Gets a text form of the answer suitable for showing to the user
	 */	
	public String getDisplayableAnswer() {
		// Display text is the same as the saved text, and null when there is no answer.
		return getSavableAnswer();
	}

	/**
	 * Gets a text form of the answer suitable for saving to a {@link Submission}
	 */
	@Override
	public String getSavableAnswer() {
		return locationToString(this.answer);
	}
	
	/**
	 * Parses the given text into the location of this answer
	 * 
	 * @param text		if empty, the location is null
	 */
	@Override
	public void parseAnswer(String text) throws ParseException {
		// Null or blank text clears the answer. On any failure the answer is left unchanged, and
		// the error is logged and rethrown with the question path.
		try {
			Location location = stringToLocation(text);
			setAnswer(location);
		} catch (Exception e) {
			FormsLog.logErrorLocally("LocationAnswer", "parseAnswer", e);
			throw new ParseException("LocationAnswer.parseAnswer: '" + text + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
		}
	}
	
	/**
	 * Makes this answer a clone of an existing answer
	 * 
	 * @param existingAnswer			an existing answer of the same type (not null)
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// copy what is specific to a location answer
		setAnswer(((LocationAnswer)existingAnswer).answer);
		// complete the copy
		super.clone(existingAnswer, context);
	}

	/**
	 * Creates another {@link QuestionController} object associated with this answer
	 */
	@Override
	public LocationQuestionController createController() {
		return new LocationQuestionController(this);
	}

}
