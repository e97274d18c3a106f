/*
 * Asks the server to assign this device to an organization by posting an XML client_assignment
 * document with the device id, organization key and operator name. The HTTP status is then mapped
 * to an application state change or a broadcast. run builds the payload with buildPayload, posts
 * it to the clients endpoint, and leaves the success or failure report to processResponse.
 */
package za.co.raldevex.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;

public final class RequestAssignmentTask extends ServerTask 
{
	public static final String CATEGORY_REQUEST_ASSIGNMENT = "za.co.raldevex.android.forms.CATEGORY_REQUEST_ASSIGNMENT";
	/**
	 * Broadcast action sent when the server answers 400; it carries CATEGORY_REQUEST_ASSIGNMENT so
	 * receivers can filter for this task.
	 */
	public static final String ACTION_TASK_FAILED_WITH_BAD_ORG_ID = "za.co.raldevex.android.forms.ACTION_TASK_FAILED_WITH_BAD_ORG_ID";
	
	public static final Parcelable.Creator<RequestAssignmentTask> CREATOR = new Parcelable.Creator<RequestAssignmentTask>() {
		public RequestAssignmentTask createFromParcel(Parcel source) {
			return new RequestAssignmentTask();
		}

		public RequestAssignmentTask[] newArray(int size) {
			return new RequestAssignmentTask[size];
		}
	};

	@Override
	public void run(ServerConnector worker) {
		try
		{		
			started(worker);
			
			String url = ServerConnection.clientsUri().build().toString();

			Document payload = buildPayload();
			ServerResponse response = ServerConnection.httpPost(url, payload, worker);
			processResponse(worker, response);			
			
		} catch (IOException e) {
			failed(worker);
		} catch (Exception e) {
			failed(worker, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REQUEST_ASSIGNMENT;
	}
	
	/**
	 * Builds
	 * <client_assignment><client_id/><organization_id/><operator_name/></client_assignment>, each
	 * child holding one text node, in that order.
	 */
	private Document buildPayload() throws ParserConfigurationException {
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Node assignmentReq = doc.createElement("client_assignment");
		doc.appendChild(assignmentReq);

		Node clientId = doc.createElement("client_id");
		clientId.appendChild(doc.createTextNode(FormsApplication.deviceId()));
		assignmentReq.appendChild(clientId);
		
		Node orgId = doc.createElement("organization_id");
		orgId.appendChild(doc.createTextNode(FormsApplication.getOrgKey()));
		assignmentReq.appendChild(orgId);		
	
		Node operatorName = doc.createElement("operator_name");
		operatorName.appendChild(doc.createTextNode(FormsApplication.getOperatorName()));
		assignmentReq.appendChild(operatorName);			
		
		return doc;
	}
	
	private void processResponse(ServerConnector worker, ServerResponse response) 
	{
		switch(response.getStatusCode())
		{
			// 200 and 202 are handled the same way: the application moves to ASSIGNMENT_PENDING
			// and the task succeeds.
			case HttpURLConnection.HTTP_ACCEPTED:
			case HttpURLConnection.HTTP_OK:
			{
				FormsApplication.updateState(ApplicationState.ASSIGNMENT_PENDING);
				succeeded(worker);
				break;
			}
			// A 409 means the server disagrees with the local state; the task still reports
			// success after passing that to the application.
			case HttpURLConnection.HTTP_CONFLICT:
			{
				FormsApplication.stateInConflictWithServer();
				succeeded(worker);
				break;
			}
			
			// A 400 is treated as a bad organization id. The outcome goes out only as a broadcast:
			// this branch calls neither succeeded nor failed.
			case HttpURLConnection.HTTP_BAD_REQUEST:
			{
				Intent update = new Intent(ACTION_TASK_FAILED_WITH_BAD_ORG_ID);
				update.addCategory(CATEGORY_REQUEST_ASSIGNMENT);
				worker.sendBroadcast(update);
				break;
			}
			// Any other status is a failure that carries the status line, including other 2xx
			// codes such as 201.
			default:
			{
				failed(worker,"RequestAssignmentTask.processResponse unexpected HTTP response: " + response.getStatusLine());
			}
		}
	}
}
