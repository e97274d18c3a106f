/*
 * Keeps a process-wide, in-memory record of upload progress per binary ID: callers mark an ID
 * uploaded, then verified, and drop it when done. Every method locks the class, so the shared map
 * is never touched concurrently.
 */
package za.co.raldevex.android.forms.net;

import java.util.HashMap;

class BinaryUploadTracker {

  private BinaryUploadTracker() {
  }

  /**
   * An ID counts as uploaded once it is marked either Uploaded or UploadConfirmed; an untracked ID
   * yields false.
   */
  static synchronized boolean isUploaded(String binaryId) {
    boolean result = false;
    if (uploadsById.containsKey(binaryId)) {
      UploadStatus status = uploadsById.get(binaryId);
      switch (status) {
      case Uploaded:
      case UploadConfirmed:
        result = true;
        break;
      default:
        result = false;
      }
    }
    return result;
  }

  static synchronized boolean isUploadConfirmed(String binaryId) {
    return (uploadsById.containsKey(binaryId) && uploadsById.get(binaryId) == UploadStatus.UploadConfirmed);
  }

  static synchronized void uploadCompleted(String binaryId) {
    uploadsById.put(binaryId, UploadStatus.Uploaded);
  }

  static synchronized void uploadVerified(String binaryId) {
    uploadsById.put(binaryId, UploadStatus.UploadConfirmed);
  }

  static synchronized void stopTracking(String binaryId) {
    uploadsById.remove(binaryId);
  }

  enum UploadStatus {
    NotUploaded,
    Uploaded,
    UploadConfirmed
  }

  private static HashMap<String, UploadStatus> uploadsById = new HashMap<String, UploadStatus>();
}
