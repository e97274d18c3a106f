/*
 * Holds one trimmed label and value pair, turning null into an empty string so neither getter
 * returns null.
 */
package za.co.raldevex.android.forms.data.questions;

public class QuestionItem {

	private String label;
	private String value;
	
	public QuestionItem(String label, String value) {
		this.label = label == null ? "" : label.trim();
		this.value = value == null ? "" : value.trim();
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public String getValue() {
		return this.value;
	}
}
