/*
 * Fetches this device's assignment record from the server as XML, reads the status, operator and
 * organization fields, and moves the app to the matching state. run clears the parsed fields
 * first, then parseResponse and parseAssignmentNode fill them while rejecting duplicates.
 * processResponse then validates them and applies the result through FormsApplication. A parse,
 * validation or server error fails the task before any state is updated.
 */
package za.co.raldevex.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import za.co.raldevex.android.forms.ApplicationState;
import za.co.raldevex.android.forms.FormsApplication;

public final class CheckAssignmentTask extends ServerTask {

  public static final String CATEGORY_ASSIGNMENT_CHECK = "za.co.raldevex.android.forms.CATEGORY_ASSIGNMENT_CHECK";

  public static final Parcelable.Creator<CheckAssignmentTask> CREATOR = new Parcelable.Creator<CheckAssignmentTask>() {

    @Override
    public CheckAssignmentTask createFromParcel(Parcel source) {
      return new CheckAssignmentTask();
    }

    @Override
    public CheckAssignmentTask[] newArray(int size) {
      return new CheckAssignmentTask[size];
    }
  };

  @Override
  protected String getCategory() {
    return CATEGORY_ASSIGNMENT_CHECK;
  }

  @Override
  public void run(ServerConnector context) {
    try {
      started(context);
      // Reset first because the duplicate checks treat Unknown and null as not yet seen; values
      // left from an earlier run would otherwise be rejected as duplicates.
      assignmentStatus = AssignmentStatus.Unknown;
      operator = null;
      orgKey = null;
      orgName = null;
      Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
      String uri = uriBuilder.build().toString();
      Document xml = ServerConnection.httpGetDocument(uri, context);
      parseResponse(xml);
      processResponse();
      succeeded(context);
    } catch (ServerResponseException | ParserConfigurationException | SAXException | ServerTaskException e) {
      failed(context, e);
    } catch (IOException e) {
      failed(context);
    }
  }

  private void parseResponse(Document doc) throws ServerTaskException {
    if (doc == null) {
      throw new ServerTaskException("CheckAssignmentTask.parseResponse - empty server response XML");
    }
    Element root = doc.getDocumentElement();
    // The root name is compared case-insensitively, and a document with any other root is
    // rejected.
    if (root == null || !"client_assignment".equalsIgnoreCase(root.getNodeName())) {
      throw new ServerTaskException("CheckAssignmentTask.parseResponse - unrecognized server XML");
    }
    NodeList children = root.getChildNodes();
    if (children != null) {
      // Every direct child is visited; text nodes and unknown elements are passed over by
      // parseAssignmentNode.
      for (int i = 0; i < children.getLength(); ++i) {
        parseAssignmentNode(children.item(i));
      }
    }
  }

  /**
   * Returns true when the node is one of the four recognised elements. Its text is stored
   * unchecked here and is only validated later in validateResponse.
   */
  private boolean parseAssignmentNode(Node n) throws ServerTaskException {
    boolean result = false;
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      String nodeName = n.getNodeName();
      if ("status_id".equalsIgnoreCase(nodeName)) {
        parseStatusId(n.getTextContent());
        result = true;
      } else if ("operator_name".equalsIgnoreCase(nodeName)) {
        // A second operator_name element aborts the whole parse rather than overwriting the first.
        if (operator != null) {
          throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple operators");
        }
        operator = n.getTextContent();
        result = true;
      } else if ("organization_id".equalsIgnoreCase(nodeName)) {
        if (orgKey != null) {
          throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization IDs");
        }
        orgKey = n.getTextContent();
        result = true;
      } else if ("organization_name".equalsIgnoreCase(nodeName)) {
        if (orgName != null) {
          throw new ServerTaskException("CheckAssignmentTask.parseAssignmentNode - multiple organization names");
        }
        orgName = n.getTextContent();
        result = true;
      }
    }
    return result;
  }

  private void parseStatusId(String statusId) throws ServerTaskException {
    if (assignmentStatus != AssignmentStatus.Unknown) {
      throw new ServerTaskException("CheckAssignmentTask.parseStatusId - multiple status IDs");
    }
    // The text is not trimmed, so a value with surrounding whitespace such as ' 2' is rejected as
    // unrecognized; '3' gives Assigned.
    if ("1".equalsIgnoreCase(statusId)) {
      assignmentStatus = AssignmentStatus.NotAssigned;
    } else if ("2".equalsIgnoreCase(statusId)) {
      assignmentStatus = AssignmentStatus.AssignmentPending;
    } else if ("3".equalsIgnoreCase(statusId)) {
      assignmentStatus = AssignmentStatus.Assigned;
    } else {
      throw new ServerTaskException("CheckAssignmentTask.parseStatusId - unrecognized status ID:" + statusId);
    }
  }

  private void processResponse() throws ServerTaskException {
    ApplicationState clientState = FormsApplication.getState();
    ApplicationState serverState;
    // When the server says not assigned and the client is already not assigned, signing up or
    // requesting assignment, the method returns and the client keeps its current state.
    if (assignmentStatus == AssignmentStatus.NotAssigned) {
      switch (clientState) {
      case NOT_ASSIGNED:
      case SIGNING_UP:
      case REQUEST_ASSIGNMENT:
        return;
      default:
        serverState = ApplicationState.NOT_ASSIGNED;
        break;
      }
    } else {
      serverState = validateResponse();
    }
    // True only for a pending-to-pending move within the same organization key, for example client
    // pending for org 'A' and server pending for 'A'. In that case the activity stack is kept even
    // if other details change.
    boolean doesNotStartNewApp = (serverState == ApplicationState.ASSIGNMENT_PENDING
        && clientState == ApplicationState.ASSIGNMENT_PENDING && TextUtils.equals(orgKey, FormsApplication.getOrgKey()));
    String email = FormsApplication.getEmailAddress();
    boolean stateWillChange = FormsApplication.updateState(serverState, operator, email, orgKey, orgName);
    // The activity stack is reset only when updateState reports a change and the move is not the
    // same-organization pending case.
    if (stateWillChange && !doesNotStartNewApp) {
      FormsApplication.resetActivityStack();
    }
  }

  /**
   * Blank means empty after trimming, so a value of only spaces fails. This is reached only for
   * statuses other than NotAssigned, and Unknown here means no status_id element was present.
   */
  private ApplicationState validateResponse() throws ServerTaskException {
    if (operator == null || operator.trim().length() == 0) {
      throw new ServerTaskException("CheckAssignmentTask.processResponse - missing operator in response");
    }
    if (orgKey == null || orgKey.trim().length() == 0) {
      throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization ID in response");
    }
    if (orgName == null || orgName.trim().length() == 0) {
      throw new ServerTaskException("CheckAssignmentTask.processResponse - missing organization name in response");
    }
    ApplicationState result;
    switch (assignmentStatus) {
    case AssignmentPending:
      result = ApplicationState.ASSIGNMENT_PENDING;
      break;
    case Assigned:
      result = ApplicationState.ASSIGNED;
      break;
    default:
      throw new ServerTaskException("CheckAssignmentTask.processResponse - missing status ID in response");
    }
    return result;
  }

  /**
   * Parsed values stay null until their element is seen; they are held on the task so that parsing
   * and processing share them.
   */
  private String operator;
  private String orgKey;
  private String orgName;
  private AssignmentStatus assignmentStatus;
}
