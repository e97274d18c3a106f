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
 * LocationAnswer存储位置问题的答案
 * 
 */
public class LocationAnswer extends Answer implements LocationValue {
	private LocationQuestion question;			//与此答案关联的问题
	private Location answer;					//此答案的位置（如果有）,无答案表示答案为空
	
	/**
	 * 创建新LocationAnswer
	 * 
	 * @param question		此答案回答的问题
	 * @param parent		此答案的父节点或null
	 * @param answerListener	如果在此答案修改时想得到通知，则附加（null表示无监听器）
	 */
	public LocationAnswer(LocationQuestion question, DataModelNode parent, AnswerListener answerListener) {
		super(parent, answerListener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	/**
	 * 将位置对象转换为字串
	 * 
	 * @param location		位置对象
	 * @return				如果位置为空，则为空字串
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
	 * 将字串转换为位置对象
	 * 
	 * @param locationText		样本文本:"lat=12.5, long=-34.25, alt=10.0, accuracy=50.0"
	 * @return					如果字串为空，则位置为空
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

	//两个位置是否相等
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

	//更新位置（lat | long | alt | accuracy）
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
				// 目前被忽略
				return;
			}
		} catch (NumberFormatException e) {
			throw new ParseException("LocationAnswer.updatePart failed to parse numerical value for location part '" + name + "' (value '" + value + "')", 0);
        }
		// Reached only when the name matched none of the branches above.
		throw new ParseException("LocationAnswer.updatePart unrecognized location part '" + name + "' parsing answer", 0);
	}

	/**
	 * 返回与此答案关联的{@link LocationQuestion}
	 */
	@Override
	public LocationQuestion getQuestion() {
		return this.question;
	}

	/**
	 * 确定是否已经提供了答案
	 */
	@Override
	public boolean hasAnswer() {
		return this.answer != null;
	}

	/**
	 * 清除答案，使其被认为答案为null
	 */
	@Override
	public void clearAnswer() {
		setAnswer(null);
	}
	
	/**
	 * 获取此答案的位置（如果有）
	 * 
	 * @return		复制此答案的位置，如果没有答案则为null
	 */
	public Location getAnswer() {
		// Each call returns a new copy. Changing it does not alter the stored answer or notify
		// listeners.
		return this.answer == null ? null : new Location(this.answer);
	}
	
	/**
	 * 设置此答案的位置
	 * 
	 * @param answer		新位置，null表示清除答案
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
	 * 获取此答案的位置（如果有）
	 * 
	 * @return		表示为{@link Location}的此答案的位置
	 */
	@Override
	public Location getLocationValue() {
		return getAnswer();
	}

	/**
	 * 获取适合显示给用户的答案文本表示形式
	 */	
	public String getDisplayableAnswer() {
		// Display text is the same as the saved text, and null when there is no answer.
		return getSavableAnswer();
	}

	/**
	 * 获取适合保存到{@link Submission}的答案文本表示形式
	 */
	@Override
	public String getSavableAnswer() {
		return locationToString(this.answer);
	}
	
	/**
	 * 将给定文本解析为此答案的位置
	 * 
	 * @param text		如果为空，则位置为null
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
	 * 使此答案成为现有答案的克隆
	 * 
	 * @param existingAnswer			同一类型的现有答案（不是null）
	 */
	@Override
	public void clone(Answer existingAnswer, Context context) {
		// 复制特定于位置答案的内容
		setAnswer(((LocationAnswer)existingAnswer).answer);
		// 完成复制进程
		super.clone(existingAnswer, context);
	}

	/**
	 * 创建另一个与此答案关联的{@link QuestionController}对象
	 */
	@Override
	public LocationQuestionController createController() {
		return new LocationQuestionController(this);
	}

}
