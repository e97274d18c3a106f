/*
 * Checked exception thrown when form data is invalid, such as an empty title, model name or
 * question list.
 */
package za.co.raldevex.android.forms.data;

public class FormException extends Exception {
	private static final long serialVersionUID = 1828068284582398094L;

	public FormException() {
		super();
	}

	public FormException(String detailMessage) {
		super(detailMessage);
	}

	public FormException(Throwable throwable) {
		super(throwable);
	}

	public FormException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
