/*
 * Fetches the device's resource list from the server's "resources" endpoint, turns the returned
 * XML into Resource objects and hands them to the shared ResourceStore together with the list's
 * defer flag. run drives the flow. parseList checks the root element and, as a side effect, sets
 * deferResourcesDownload, so that field holds the current list's value only after parseList
 * returns and before updateResources reads it. parseResource reads each resource element's fields
 * through parseFormChild. Any malformed piece throws before updateResources is reached, so the
 * store is never given a partial list.
 */
package za.co.raldevex.android.forms.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;

public class PullResourcesListTask extends ServerTask
{
	public static final String CATEGORY_PULL_RESOURCE_LIST = "za.co.raldevex.android.forms.CATEGORY_PULL_RESOURCE_LIST";
	/**
	 * The task carries no state across a parcel: each unparcelled copy starts with
	 * deferResourcesDownload false and sets it again when it parses the list.
	 */
	public static final Parcelable.Creator<PullResourcesListTask> CREATOR = new Parcelable.Creator<PullResourcesListTask>() {
		public PullResourcesListTask createFromParcel(Parcel source) {
			return new PullResourcesListTask();
		}

		public PullResourcesListTask[] newArray(int size) {
			return new PullResourcesListTask[size];
		}
	};

	/**
	 * Taken from the root's defer_resources_download attribute on each run; a missing attribute
	 * gives an empty string, which parses as false.
	 */
	private boolean deferResourcesDownload;
	
	@Override
	public void run(ServerConnector worker )
	{
		try
		{
			started(worker);
			
			String url = ServerConnection.deviceClientsUri().appendPath("resources").build().toString();
			Document list = ServerConnection.httpGetDocument(url,worker);
			Vector<Resource> resources = parseList(list);
			ResourceStore.getInstance().updateResources(resources,deferResourcesDownload);
			
			succeeded(worker);
		}
		catch(ServerResponseException se)
		{
			failed(worker,se);
			// A 404 is still reported as a failure, and it also tells the application that its
			// local state no longer matches the server.
			if(se.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				FormsApplication.stateInConflictWithServer();
			}
		}
		catch(IOException e)
		{
			// Connection-level errors use the failed overload that takes no exception, unlike the
			// server and parse errors.
			failed(worker);
		}
		catch(Exception e)
		{
			failed(worker, e);
		}
	}

	@Override
	protected String getCategory()
	{
		return CATEGORY_PULL_RESOURCE_LIST;
	}

	private Vector<Resource> parseList(Document list) throws ServerTaskException
	{
		if (list == null)
			throw new ServerTaskException("PullResourcesListTask.parseList missing list document");

		Element root = list.getDocumentElement();
		if (root == null || !"resource_list".equalsIgnoreCase(root.getNodeName()))
			throw new ServerTaskException("PullResourcesListTask.parseList - invalid resource list root element");
		
		// Boolean.parseBoolean accepts "true" in any letter case; any other value, including "1"
		// or "yes", gives false.
		deferResourcesDownload = Boolean.parseBoolean( root.getAttribute("defer_resources_download") ); 
	
		Vector<Resource> resources = new Vector<Resource>();
		NodeList resourceNodes = root.getChildNodes();
		// Text, comment and other non-element children, such as whitespace between tags, are
		// skipped. An element with any name other than resource (in any case) rejects the whole
		// list. An empty resource_list gives an empty vector, which is still passed to the store.
		for (int i = 0; i < resourceNodes.getLength(); ++i)
		{
			Node n = resourceNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				if (!"resource".equalsIgnoreCase(n.getNodeName()))
					throw new ServerTaskException("PullResourcesListTask.parseList Unrecognized resource element '"+ n.getNodeName() + "'");

				resources.add(parseResource(n));
			}
		}

		return resources;
	}

	private Resource parseResource(Node node) throws ServerTaskException
	{
		Utils.assertTrue(node != null);
		Utils.assertTrue("resource".equalsIgnoreCase(node.getNodeName()));
		Utils.assertTrue(Node.ELEMENT_NODE == node.getNodeType());

		Element base = (Element) node;

		long key;
		try
		{
			// A missing id child gives null, and Long.parseLong(null) throws
			// NumberFormatException, so a missing id and a non-numeric id both end here. For
			// example, "<id> 42 </id>" works because parseFormChild trims it to "42".
			key = Long.parseLong(parseFormChild(base, "id"));
		}
		catch (NumberFormatException nfe)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse id",nfe);
		}

		String identifier = parseFormChild(base, "identifier");
		if (identifier == null || identifier.length() == 0)
			throw new ServerTaskException("PullFormsList.parseForm missing identifier");

		int version;
		try
		{
			version = Integer.parseInt(parseFormChild(base, "version"));
		}
		catch (NumberFormatException nfe)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource unable to parse version",nfe);
		}

		// content_md5 and mime_type must be present and non-blank; the generated_* fields and
		// description are optional and stay null when absent.
		String contentMD5 = parseFormChild(base, "content_md5");
		if(contentMD5 == null || contentMD5.trim().length() == 0)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource missing content MD5");
		}

		String mimeType = parseFormChild(base, "mime_type");
		if(mimeType == null || mimeType.trim().length() == 0)
		{
			throw new ServerTaskException("PullResourcesListTask.parseResource missing mime type");
		}

		String generatedContentMD5 = parseFormChild(base, "generated_content_md5");
		String generatedMimeType = parseFormChild(base, "generated_mime_type");
		
		String description = parseFormChild(base, "description");

		return new Resource(key, identifier, version, contentMD5, mimeType, generatedContentMD5, generatedMimeType, description);
	}

	/**
	 * Returns the trimmed text of the single child element named childName (in any case), or null
	 * if there is none. A second matching child throws rather than one being picked. Only direct
	 * children are searched, so a nested element with the same name is ignored, and getTextContent
	 * joins all text below the child, flattening any markup inside it.
	 */
	private String parseFormChild(Element base, String childName) throws ServerTaskException
	{
		Utils.assertTrue(childName != null && childName.length() > 0);

		String text = null;
		boolean found = false;
		NodeList children = base.getChildNodes();
	
		for(int i=0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE && childName.equalsIgnoreCase(n.getNodeName()))
			{
				if(found)
				{
					throw new ServerTaskException("PullResourcesListTask.parseFormChild resource element has multiple '" + childName + "' children");
				}
			
				text = n.getTextContent();
				found = true;
			}
		}

		return text == null ? null : text.trim();
	}
}
