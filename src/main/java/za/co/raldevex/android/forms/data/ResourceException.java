/*
 * A checked exception for resource failures, thrown for content checksum mismatches and declared
 * by ResourceStore.pullResourceSucceeded.
 */
package za.co.raldevex.android.forms.data;

public class ResourceException extends Exception {

	private static final long serialVersionUID = 7158145653613777823L;

	public ResourceException() {
		super ();
	}

	public ResourceException(String detailMessage) {
		super(detailMessage);
	}

	public ResourceException(Throwable throwable) {
		super(throwable);
	}

	public ResourceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
