/*
 * Carries a failing server reply as an IOException, so network callers handle it with their other
 * I/O errors while keeping the numeric status code for checks such as 404.
 */
package za.co.raldevex.android.forms.net;

import java.io.IOException;

/**
 * A server reply that counts as failure. The message is the status line, for example
 * "404: Not Found".
 */
public class ServerResponseException extends IOException {

    private static final long serialVersionUID = 2915106341937418235L;

    /**
     * Read at construction, so the exception keeps only the number and no reference to the
     * response.
     */
    private final int statusCode;

    public ServerResponseException(ServerResponse response) {
        super(response.getStatusLine());
        statusCode = response.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }
}
