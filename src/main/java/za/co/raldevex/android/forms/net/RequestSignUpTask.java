/*
 * Signs up a new account by posting an XML account document with the device id, email address and
 * organization name to the users endpoint. The reply becomes either an application state change or
 * a specific broadcast. The response arrives in a callback, so run does not report the outcome
 * itself; processServerResponse does. For other statuses it parses the body with its InputStream
 * overload and maps the server's first error to one of four ACTION_TASK_FAILED_* broadcasts. A
 * body that cannot be parsed or matched ends in failed, with the status line and the exception.
 */
package za.co.raldevex.android.forms.net;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.data.FormException;

public class RequestSignUpTask extends ServerTask {
	public static final String CATEGORY_REQUEST_SIGN_UP = "za.co.raldevex.android.forms.CATEGORY_REQUEST_SIGN_UP";
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_INVALID = "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_INVALID";
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_TAKEN = "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TAKEN";
	public static final String ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT = "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT";
	public static final String ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING = "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING";

	/**
	 * Server error strings, compared case-insensitively and untrimmed with the text of the first
	 * error element; each maps to the ACTION constant of the same kind.
	 */
	private static final String MISSING_ORGANIZATION_ERROR_TYPE = "Organization_Name[MISSING]";
	private static final String INVALID_EMAIL_ERROR_TYPE = "User_Email[INVALID]";
	private static final String TOO_SHORT_EMAIL_ERROR_TYPE = "User_Email[TOO_SHORT]";
	private static final String EMAIL_IN_USE_ERROR_TYPE = "User_Email[TAKEN]";

	public static final Parcelable.Creator<RequestSignUpTask> CREATOR = new Parcelable.Creator<RequestSignUpTask>() {
		public RequestSignUpTask createFromParcel(Parcel source) {
			return new RequestSignUpTask();
		}

		public RequestSignUpTask[] newArray(int size) {
			return new RequestSignUpTask[size];
		}
	};

	@Override
	public void run(final ServerConnector worker) {
		try {
			started(worker);

			String url = ServerConnection.usersUri().build().toString();

			Document payload = buildPayload();
			// The handler receives the status and the response body stream, and the task's outcome
			// is reported inside it rather than after httpPost returns.
			ServerConnection.httpPost(url, payload, new ServerConnection.ResponseHandler() {
				@Override
				public void processResponse(ServerResponse serverResponse, InputStream in) throws Exception {
					processServerResponse(worker, serverResponse, in);
				}
			}, false, worker);
		}
		catch (IOException e) {
			failed(worker);
		}
		catch (Exception e) {
			failed(worker, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REQUEST_SIGN_UP;
	}

	private void trackSuccessfulSignUp(Context context) {
	}

	/**
	 * Builds <account><client_id/><email/><organization/></account>, each child holding one text
	 * node.
	 */
	private Document buildPayload() throws ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Node account = doc.createElement("account");
		doc.appendChild(account);

		Node clientId = doc.createElement("client_id");
		clientId.appendChild(doc.createTextNode(FormsApplication.deviceId()));
		account.appendChild(clientId);

		Node email = doc.createElement("email");
		email.appendChild(doc.createTextNode(FormsApplication.getEmailAddress()));
		account.appendChild(email);

		Node organization = doc.createElement("organization");
		organization.appendChild(doc.createTextNode(FormsApplication.getOrgName()));
		account.appendChild(organization);

		return doc;
	}

	private void processServerResponse(ServerConnector worker, ServerResponse serverResponse, InputStream in) {

		switch (serverResponse.getStatusCode()) {
		// 201, 200 and 202 are all treated as a completed sign-up: the application moves to
		// ASSIGNMENT_PENDING and the task succeeds.
		case HttpURLConnection.HTTP_CREATED:
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_ACCEPTED:

			FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
			trackSuccessfulSignUp(worker);
			succeeded(worker);

			break;

		// A 409 passes the mismatch to the application and still reports success.
		case HttpURLConnection.HTTP_CONFLICT: {
			FormsApplication.stateInConflictWithServer();
			succeeded(worker);
			break;
		}

		// Any other status is handed to the body parser. A matched error is reported only by its
		// broadcast, while any exception from parsing, including the FormException for an unknown
		// error, becomes a failure whose message names the status line and the exception.
		default: {
			try {
				processServerResponse(worker, in);
			} catch (Exception e) {
				failed(worker, "RequestSignUpTask.processResponse unparsable error: " + "server returned '" + serverResponse.getStatusLine()
						+ "', and parsing response payload threw " + e.getClass().getName() + ": " + e.getMessage());
			}
		}
		}
	}

	/**
	 * Broadcasts the matching action with CATEGORY_REQUEST_SIGN_UP and returns when the root is
	 * errors (in any case) and the first error element's text names a known error.
	 * getElementsByTagName searches all descendants, so a nested error element counts, and only
	 * the first one is checked. For example, "<errors><error>User_Email[TAKEN]</error></errors>"
	 * sends ACTION_TASK_FAILED_WITH_EMAIL_TAKEN.
	 */
	private void processServerResponse(ServerConnector worker, InputStream payload) throws ParserConfigurationException, SAXException, IOException, FormException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references are left unexpanded in the parsed tree.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(payload);

		String actionString = null;
		Element docElement = doc.getDocumentElement();

		if (docElement != null && "errors".equalsIgnoreCase(docElement.getNodeName())) {

			NodeList errorList = docElement.getElementsByTagName("error");
			if (errorList != null && errorList.getLength() > 0) {
				String serverErrorString = errorList.item(0).getTextContent();

				if (MISSING_ORGANIZATION_ERROR_TYPE.equalsIgnoreCase(serverErrorString))

					actionString = ACTION_TASK_FAILED_WITH_ORG_NAME_MISSING;

				else if (TOO_SHORT_EMAIL_ERROR_TYPE.equalsIgnoreCase(serverErrorString))

					actionString = ACTION_TASK_FAILED_WITH_EMAIL_TOO_SHORT;

				else if (INVALID_EMAIL_ERROR_TYPE.equalsIgnoreCase(serverErrorString))

					actionString = ACTION_TASK_FAILED_WITH_EMAIL_INVALID;

				else if (EMAIL_IN_USE_ERROR_TYPE.equalsIgnoreCase(serverErrorString)) 

					actionString = ACTION_TASK_FAILED_WITH_EMAIL_TAKEN;

				if (actionString != null) {
					Intent intent = new Intent(actionString);
					intent.addCategory(CATEGORY_REQUEST_SIGN_UP);
					worker.sendBroadcast(intent);
					return;
				}
			}
		}

		// Reached when the root is not errors, there is no error element, or the first error's
		// text matches none of the four types.
		throw new FormException("Failed to parse server response for failed sign-up request");
	}
}
