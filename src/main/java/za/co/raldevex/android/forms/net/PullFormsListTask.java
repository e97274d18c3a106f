/*
 * Downloads this device's list of forms as XML, turns each form element into a Form, replaces the
 * stored forms with that list, and applies the theme named on the list's root. run drives the
 * request, parseList walks the root's children, parseForm builds one Form from its child elements,
 * and parseFormChild fetches each child's text. Any malformed element aborts the whole list, so
 * the store and theme are left unchanged.
 */
package za.co.raldevex.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Form;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.ui.Theme;

public class PullFormsListTask extends ServerTask {

  public static final String CATEGORY_PULL_FORM_LIST = "za.co.raldevex.android.forms.CATEGORY_PULL_FORM_LIST";

  public static final Parcelable.Creator<PullFormsListTask> CREATOR = new Parcelable.Creator<PullFormsListTask>() {

    @Override
    public PullFormsListTask createFromParcel(Parcel source) {
      return new PullFormsListTask();
    }

    @Override
    public PullFormsListTask[] newArray(int size) {
      return new PullFormsListTask[size];
    }
  };

  @Override
  protected String getCategory() {
    return CATEGORY_PULL_FORM_LIST;
  }

  @Override
  public void run(ServerConnector context) {
    try {
      started(context);
      Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
      uriBuilder.appendPath("forms");
      String uri = uriBuilder.build().toString();
      Document list = ServerConnection.httpGetDocument(uri, context);
      Vector<Form> forms = parseList(list);
      FormStore.getInstance().updateForms(forms);
      // themeIdentifier is set while parsing above, so this call must come after parseList.
      Theme.update(context, themeIdentifier);
      succeeded(context);
    } catch (ServerResponseException e) {
      failed(context, e);
      // A 404 for this device's forms is treated as local state disagreeing with the server; it is
      // flagged after the failure is reported.
      if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        FormsApplication.stateInConflictWithServer();
      }
    } catch (IOException e) {
      failed(context);
    } catch (Exception e) {
      failed(context, e);

    }
  }

  private Vector<Form> parseList(Document list) throws ServerTaskException, FormException {
    if (list == null) {
      throw new ServerTaskException("PullFormsListTask.parseList missing list document");
    }

    Element root = list.getDocumentElement();
    if (root == null || !"forms_list".equalsIgnoreCase(root.getNodeName())) {
      throw new ServerTaskException("PullFormsListTask.parseList Invalid forms list root element");
    }
    themeIdentifier = root.getAttribute("themeIdentifier");
    Vector<Form> forms = new Vector<Form>();
    NodeList formNodes = root.getChildNodes();
    // Non-element children such as whitespace text are skipped. An empty list yields an empty
    // vector, which is still passed to the store.
    for (int i = 0; i < formNodes.getLength(); ++i) {
      Node n = formNodes.item(i);
      if (Node.ELEMENT_NODE == n.getNodeType()) {
        if (!"form".equalsIgnoreCase(n.getNodeName())) {
          throw new ServerTaskException("PullFormsListTask.parseList Unrecognized form element '" + n.getNodeName() + "'");
        }
        forms.add(parseForm(n));
      }
    }
    return forms;
  }

  private Form parseForm(Node node) throws ServerTaskException, FormException {
    Utils.assertTrue(node != null);
    Utils.assertTrue("form".equalsIgnoreCase(node.getNodeName()));
    Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());
    long identifier;
    Element base = (Element) node;
    try {
      // A missing identifier element gives null, which Long.parseLong rejects just like a
      // non-number, so both cases become a ServerTaskException. Surrounding whitespace is not
      // trimmed, so ' 42' also fails.
      identifier = Long.parseLong(parseFormChild(base, "identifier"));
    } catch (NumberFormatException e) {
      throw new ServerTaskException("PullFormsListTask.parseForm unable to parse identifier", e);
    }
    String title = parseFormChild(base, "title");
    if (title == null || title.trim().length() == 0) {
      throw new ServerTaskException("PullFormsListTask.parseForm missing title");
    }
    String description = parseFormChild(base, "description");
    String version = parseFormChild(base, "version");
    String customSubmissionURL = parseFormChild(base, "submission_url");
    boolean isOneshot = false;
    // Absent or blank means false. The value is trimmed and lowercased, so ' TRUE ' gives true,
    // while 'yes' throws.
    String oneshot = parseFormChild(base, "is_oneshot");
    if (oneshot != null) {
      oneshot = oneshot.trim().toLowerCase();
      if ("true".equals(oneshot)) {
        isOneshot = true;
      } else if (oneshot.length() > 0 && !"false".equals(oneshot)) {
        throw new ServerTaskException("PullFormsListTask.parseForm unrecognized is_oneshot value '" + oneshot + "'");
      }
    }
    Form form = new Form(identifier, title, version, description, false, isOneshot, false, new Date(), customSubmissionURL);
    return form;
  }

  /**
   * Looks only at direct children and matches names case-insensitively. It returns null when the
   * child is absent, and the child's full text content, nested text included, when present.
   */
  private String parseFormChild(Element base, String childName) throws ServerTaskException {
    Utils.assertTrue(childName != null && childName.length() > 0);
    String text = null;
    boolean found = false;
    NodeList children = base.getChildNodes();
    for (int i = 0; i < children.getLength(); ++i) {
      Node n = children.item(i);
      if (Node.ELEMENT_NODE == n.getNodeType() && childName.equalsIgnoreCase(n.getNodeName())) {
        // A repeated child is an error rather than last-wins, so ambiguous form data never reaches
        // the store.
        if (found) {
          throw new ServerTaskException("PullFormsListTask.parseFormChild form element has multiple '" + childName + "' children");
        }
        text = n.getTextContent();
        found = true;
      }
    }
    return text;
  }

  private String themeIdentifier;
}
