/*
 * Downloads a resource's main content and, when needed, its generated content from the server. It
 * then lets the resource process the generated part and reports success to the resource store.
 * Each download runs only when the resource says it is needed, and any failure stops the sequence
 * before the store is told of success. The resource is the task's only state and travels through
 * the parcel.
 */
package za.co.raldevex.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

import za.co.raldevex.android.forms.data.Resource;
import za.co.raldevex.android.forms.data.ResourceStore;

public class PullResourceTask extends ServerTask {

  public static final String CATEGORY_PULL_RESOURCE = "za.co.raldevex.android.forms.CATEGORY_PULL_RESOURCE";

  public static final Parcelable.Creator<PullResourceTask> CREATOR = new Parcelable.Creator<PullResourceTask>() {

    @Override
    public PullResourceTask createFromParcel(Parcel source) {
      // Rebuilds the resource from the parcel, which must read fields in the same order
      // writeToParcel writes them.
      return new PullResourceTask(new Resource(source));
    }

    @Override
    public PullResourceTask[] newArray(int size) {
      return new PullResourceTask[size];
    }
  };

  public PullResourceTask(Resource resource) {
    this.resource = resource;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    resource.writeToParcel(dest);
  }

  @Override
  public void run(final ServerConnector context) {
    try {
      started(context);
      downloadContent(context);
      downloadGeneratedContent(context);
      // Runs after both downloads, even if neither was needed.
      resource.processGeneratedContent();
      ResourceStore.getInstance().pullResourceSucceeded(resource);
      succeeded(context);
    } catch (IOException e) {
      // Transport failures are reported without a cause; anything else, including storage errors
      // from the handlers, is reported with it.
      failed(context);
    } catch (Exception e) {
      failed(context, e);
    }
  }

  @Override
  protected String getCategory() {
    return CATEGORY_PULL_RESOURCE;
  }

  private void downloadContent(ServerConnector context) throws Exception {
    if (resource.needsToDownloadContent()) {
      Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
      uriBuilder.appendPath("resources");
      // The URI ends in resources/<server id>, and the handler streams the response body straight
      // into the resource.
      uriBuilder.appendPath(Long.toString(resource.getServerId()));
      String uri = uriBuilder.build().toString();
      ServerConnection.httpGet(uri, resource.getMimeType(), new ServerConnection.ResponseHandler() {

        @Override
        public void processResponse(ServerResponse response, InputStream stream) throws Exception {
          resource.storeContent(stream);
        }
      }, true, context);
    }
  }

  private void downloadGeneratedContent(ServerConnector context) throws Exception {
    if (resource.needsToDownloadGeneratedContent()) {
      Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
      uriBuilder.appendPath("resources");
      uriBuilder.appendPath(Long.toString(resource.getServerId()));
      // Same path as the main content, with generated=true selecting the generated variant.
      uriBuilder.appendQueryParameter("generated", "true");
      String uri = uriBuilder.build().toString();
      ServerConnection.httpGet(uri, resource.getGeneratedMimeType(), new ServerConnection.ResponseHandler() {

        @Override
        public void processResponse(ServerResponse response, InputStream stream) throws Exception {
          resource.storeGeneratedContent(stream);
        }
      }, true, context);
    }
  }

  private Resource resource;
}
