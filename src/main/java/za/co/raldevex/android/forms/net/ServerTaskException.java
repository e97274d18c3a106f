/*
 * Checked exception for server task failures; its four constructors pass the message and cause
 * straight to Exception.
 */
package za.co.raldevex.android.forms.net;

public class ServerTaskException extends Exception {

    private static final long serialVersionUID = 8605364644809427315L;

    public ServerTaskException() {
        super();
    }

    public ServerTaskException(String detailMessage) {
        super(detailMessage);
    }

    public ServerTaskException(Throwable throwable) {
        super(throwable);
    }

    public ServerTaskException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
