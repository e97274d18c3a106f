/*
 * Reads the status code and reason phrase of an HttpURLConnection in its constructor, which makes
 * the connection send its request and wait for the reply. Only 200, 201 and 202 count as success.
 * Every other code, including 204 and redirects, is a failure that toException turns into a
 * ServerResponseException.
 */
package za.co.raldevex.android.forms.net;

import java.io.IOException;
import java.net.HttpURLConnection;

import za.co.raldevex.android.forms.FormsLog;

final class ServerResponse {

    private int statusCode;
    private String reasonPhrase;

    public ServerResponse(HttpURLConnection conn) throws IOException {
        try {
            statusCode = conn.getResponseCode();
            reasonPhrase = conn.getResponseMessage();
        }
        catch (IOException e) {
            // The I/O failure is logged locally with its class name and message, then rethrown
            // unchanged.
            String message = String.format("%s : %s",
                    e.getClass().getName(), e.getMessage());
            FormsLog.logErrorLocally("ServerResponse", "ServerResponse", message);
            throw e;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Status 404 with "Not Found" gives "404: Not Found"; a null or blank reason gives just "404".
     */
    public String getStatusLine() {
        String status = Integer.toString(statusCode);
        if (reasonPhrase != null && reasonPhrase.trim().length() > 0) {
            status += ": " + reasonPhrase;
        }

        return status;
    }

    public boolean succeeded() {
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_CREATED:
                return true;
        }

        return false;
    }

    public boolean failed() {
        return !succeeded();
    }

    public ServerResponseException toException() {
        return new ServerResponseException(this);
    }
}
