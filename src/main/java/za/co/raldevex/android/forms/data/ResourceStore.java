/*
 * Holds the single in-memory set of downloaded resources keyed by identifier, backed by a SQL
 * table. Given a server list, it queues downloads for resources that are new or have a changed
 * version. A download is deferred if it is asynchronous and no form has yet asked for that
 * identifier. When a form checks its dependencies, the store records them and starts any deferred
 * download for one of them. A successful pull stores the resource, replaces the map entry and
 * broadcasts ACTION_RESOURCE_DOWNLOADED. initialize must run first, since the context and SQL
 * helper stay null until then.
 */
package za.co.raldevex.android.forms.data;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import za.co.raldevex.android.forms.data.sql.ReferenceDataSqlHelper;
import za.co.raldevex.android.forms.data.sql.ResourcesSqlHelper;
import za.co.raldevex.android.forms.net.PullResourceTask;
import za.co.raldevex.android.forms.net.ServerConnector;

public class ResourceStore {

	/**
	 * An intent action by which to receive a notification of having
	 * downloaded a resource.
	 */
	public static final String ACTION_RESOURCE_DOWNLOADED = "za.co.raldevex.android.forms.ACTION_RESOURCE_DOWNLOADED";

	/**
	 * Category to add to the intents to specify to treat this as a 'resource' broadcast.
	 */
	public final static String CATEGORY_RESOURCES = "za.co.raldevex.android.forms.CATEGORY_RESOURCES";

	/**
	 * Created eagerly, but with no context until initialize is called.
	 */
	private static ResourceStore singleton = new ResourceStore();

	private Context context;
	private ResourcesSqlHelper sqlHelper;
	private Map<String, Resource> resourcesByIdentifier;
	/**
	 * Identifiers any form has listed as dependencies. Their downloads are never deferred
	 * afterwards.
	 */
	private Set<String> knownDependentIdentifiers;
	/**
	 * Server resources waiting to be downloaded until a form needs them, keyed by identifier.
	 */
	private Map<String, Resource> deferredDownloadsByIdentifier;
	
	public ResourceStore() {
		resourcesByIdentifier = new HashMap<String, Resource>();
		knownDependentIdentifiers = new HashSet<String>();
		deferredDownloadsByIdentifier = new HashMap<String, Resource>();
	}
	
	public static ResourceStore getInstance() {
		return singleton;
	}
	
	static void initialize(Context context) {
		singleton.loadFromSql(context);
	}
	
	private synchronized void loadFromSql(Context context) {
		this.context = context;
		sqlHelper = new ResourcesSqlHelper(context);
		Resource[] resources = sqlHelper.getResources();
		for (Resource r : resources) {
			resourcesByIdentifier.put(r.getIdentifier(), r);
		}
	}
	
	public synchronized Resource getResource(String identifier) {
		return resourcesByIdentifier.get(identifier);
	}

	/**
	 * Returns false if any listed resource is not yet in the map. It still walks the whole list so
	 * every identifier is recorded and every deferred one is queued. A form with no dependencies
	 * returns true.
	 */
	public synchronized boolean dependentResourcesAreAvailable(Form form) {
		boolean result = true;
		String[] dependentResources = form.getDependentResources();
		if (dependentResources != null && dependentResources.length != 0) {
			for (String identifier : dependentResources) {
				knownDependentIdentifiers.add(identifier);
				if (!resourcesByIdentifier.containsKey(identifier)) {
					result = false;
					Resource pendingResource = deferredDownloadsByIdentifier.get(identifier);
					if (pendingResource != null) {
						// A null client resource forces a download, and passing false stops it
						// being deferred again.
						updateResource(null, pendingResource, false);
					}
				}
			}
		}
		return result;
	}
	
	
	public synchronized void updateResources(Vector<Resource> serverList, boolean downloadAsynchronously) {
		// Skips all work, including SQL cleanup, only when both the local map and the server list
		// are empty.
		if (!resourcesByIdentifier.isEmpty() || !serverList.isEmpty()) {
			Map<String, Resource> newResourcesByIdentifier = new HashMap<String, Resource>();
			for (Resource serverResource : serverList) {
				String identifier = serverResource.getIdentifier();
				Resource clientResource = resourcesByIdentifier.get(identifier);
				updateResource(clientResource, serverResource, downloadAsynchronously);
				// Only resources already held locally are kept, in their old version. A new or
				// updated resource enters the map when pullResourceSucceeded runs.
				if (clientResource != null) {
					newResourcesByIdentifier.put(identifier, clientResource);
				}
			}
			// Identifiers missing from the server list drop out of the map here. Their SQL rows
			// are removed through the key set.
			resourcesByIdentifier = newResourcesByIdentifier;
			// Delete any removed resources
			sqlHelper.deleteRemovedResources(newResourcesByIdentifier.keySet());
		}
	}

	/**
	 * Persists first, so a failure from the SQL helper throws before the map, the deferral or the
	 * broadcast is touched.
	 */
	public synchronized void pullResourceSucceeded(Resource resource) throws ResourceException {
		sqlHelper.updateResource(resource);
		
		String identifier = resource.getIdentifier();
		resourcesByIdentifier.put(identifier, resource);
		deferredDownloadsByIdentifier.remove(identifier);
		
		// Broadcast that a resource was downloaded
		Intent intent = new Intent(ACTION_RESOURCE_DOWNLOADED);
		intent.addCategory(CATEGORY_RESOURCES);
		context.sendBroadcast(intent);
	}
	
	public synchronized void reset() {
		resourcesByIdentifier.clear();
		if(sqlHelper != null) {
			sqlHelper.reset();
		}
		// Files and reference databases are removed by name prefix, so this also deletes those
		// that no map entry points to.
		Resource.deleteAllResourceFiles(context);
		ReferenceDataSqlHelper.deleteAllReferenceDatabases(context);
	}

	/**
	 * Copies into the caller's set, so the caller can iterate without holding this lock.
	 */
	public synchronized void snapshotResources(Set<Resource> resourcesSnapshot) {
		for (Resource r : resourcesByIdentifier.values()) {
			resourcesSnapshot.add(r);
		}
	}
	
	public synchronized void clearInMemoryResourceData() {
		for (Resource r : resourcesByIdentifier.values()) {
			r.clearInMemoryData();
		}
	}
	
	
	Context getContext() {
		return context;
	}
	
	/**
	 * Does nothing when the client already has the same version. Version numbers are compared only
	 * for equality, not order.
	 */
	private void updateResource(Resource clientResource, Resource serverResource, boolean downloadAsynchronously) {
		if (clientResource == null || clientResource.getVersion() != serverResource.getVersion()) {
			String identifier = serverResource.getIdentifier();
			if (downloadAsynchronously && !knownDependentIdentifiers.contains(identifier)) {
				deferredDownloadsByIdentifier.put(identifier, serverResource);
			} else {
				ServerConnector.queueTask(context, new PullResourceTask(serverResource));
			}
		}
	}
}
