/*
 * Uploads one form submission on a background thread. Binary answer files go first: each is
 * posted, then checked against an MD5 the server reports. The submission XML then goes either to
 * the device clients API or to the form's custom URL. Progress is kept in BinaryUploadTracker
 * states and in the submission's uploaded flag, so a retry after a failure skips steps that
 * already finished. The result is reported to FormStore as success or failure.
 */
package za.co.raldevex.android.forms.net;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.FormStore;
import za.co.raldevex.android.forms.data.Submission;
import za.co.raldevex.android.forms.data.XmlWriter;
import za.co.raldevex.android.forms.data.answers.Answer;

public class SubmissionUploader {

    /**
     * Prefix of the temporary XML files that uploadXml creates in app-private storage; a random
     * UUID follows it, so two uploads never share a file name.
     */
    public static final String SUBMISSION_FILE_PREFIX = "SubmissionPush-";

    private Submission submission;

    private Context context;

    private SubmissionUploader(@NonNull Submission submission, @NonNull Context context) {
        this.submission = submission;
        this.context = context;
    }

    /**
     * Returns at once and does nothing when either argument is null. Each call starts its own
     * thread, and any exception escaping the private upload is logged rather than rethrown.
     */
    public static void upload(Submission submission, final Context context) {
        if (submission != null && context != null) {
            final SubmissionUploader uploader = new SubmissionUploader(submission, context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploader.upload();
                    } catch (Exception e) {
                        FormsLog.logError(context, "SubmissionUploader", "upload", e);
                    }
                }
            }).start();
        }
    }

    private void upload() {
        // Custom-URL forms carry binary answers inline in the XML, so the file map stays null and
        // submitBinaryFiles does nothing for them.
        boolean toCustomUrl = submission.getForm().hasCustomSubmissionURL();
        Map<String, String> binaryFilePathsById = toCustomUrl ? null : submission.getAnswerFilePathsByIdentifier();
        try {
            // An uploaded flag means the XML was posted in an earlier attempt, and that only
            // happens after all binaries succeeded, so they are skipped.
            if (!submission.isUploaded()) submitBinaryFiles(binaryFilePathsById);
            if (toCustomUrl) submitXmlToCustomUrl();
            else submitXmlToServer();

        } catch (Exception e) {
            // Builds a message such as "java.io.IOException: timeout" from the exception class and
            // message.
            String error = e.getClass().getName() + ": " + e.getMessage();
            FormStore.getInstance().submissionUploadFailed(submission, error);
            return; // leave binary files and tracking in place
        }
        // Tracking is cleared only after the store records success, so a crash in between leaves
        // the tracker state to be reused rather than lost.
        FormStore.getInstance().submissionUploadSucceeded(submission);
        clearBinaryUploadTracking(binaryFilePathsById);
        trackSuccessfulSubmission();
    }

    /**
     * Uploads files in the map's iteration order. The first failure is logged locally with its
     * identifier and rethrown, so the remaining files wait for the next attempt, while files
     * already done keep their tracker state.
     */
    private void submitBinaryFiles(Map<String, String> filePathsById) throws Exception {
        if (filePathsById != null && !filePathsById.isEmpty()) {
            for (Map.Entry<String, String> entry : filePathsById.entrySet()) {
                String binaryIdentifier = entry.getKey();
                String filePath = entry.getValue();
                try {
                    submitBinary(binaryIdentifier, filePath);
                } catch (Exception e) {
                    String message = "Submission of binary file with identifier " + binaryIdentifier + " failed with " +
                            e.getClass().getName() + ": " + e.getMessage();
                    FormsLog.logErrorLocally(this.getClass().getName(), "submitBinaryFiles", message);
                    throw e;
                }
            }
        }
    }

    /**
     * Works in two phases per file, upload then confirm, and skips each phase the tracker already
     * records. For example, if a previous attempt uploaded a file but failed while confirming it,
     * only the MD5 check runs now. The asserts check that each helper moved the tracker forward.
     */
    private void submitBinary(String identifier, String filePath) throws Exception {
        if (!BinaryUploadTracker.isUploaded(identifier)) uploadBinary(identifier, filePath);
        Utils.assertTrue(BinaryUploadTracker.isUploaded(identifier));
        if (!BinaryUploadTracker.isUploadConfirmed(identifier)) confirmBinaryUpload(identifier, filePath);
        Utils.assertTrue(BinaryUploadTracker.isUploadConfirmed(identifier));
    }

    /**
     * The content type is guessed from the file extension and is null for unknown extensions. The
     * tracker is marked only after the server reports success, so a failed post is repeated in
     * full.
     */
    private void uploadBinary(String identifier, String filePath) throws IOException {
        FormsLog.logInfo(this.getClass().getName(), "Uploading binary file " + identifier +
                " for submission " + submission.getIdToServer());
        String url = binaryUploadUrl(identifier);
        File file = new File(filePath);
        String contentType = URLConnection.guessContentTypeFromName(filePath);
        ServerResponse response = ServerConnection.httpPost(url, file, contentType, context);
        if (!response.succeeded()) throw response.toException();
        BinaryUploadTracker.uploadCompleted(identifier);
    }

    /**
     * Builds <device clients
     * URI>/submission_images?image_identifier=<id>&submission_identifier=<submission id>.
     */
    private String binaryUploadUrl(String binaryIdentifier) {
        Uri.Builder builder = ServerConnection.deviceClientsUri().appendPath("submission_images");
        builder.appendQueryParameter("image_identifier", binaryIdentifier);
        builder.appendQueryParameter("submission_identifier", submission.getIdToServer());
        return builder.build().toString();
    }

    /**
     * A checksum mismatch (FormException) drops tracking for the identifier, so the next attempt
     * uploads the file again. Other failures, such as network errors, keep the uploaded state, so
     * only this check is repeated. uploadVerified is reached only when httpGet completes without
     * throwing.
     */
    private void confirmBinaryUpload(final String identifier, final String filePath) throws Exception {
        FormsLog.logInfo(this.getClass().getName(), "Validating binary file " + identifier +
                " upload for submission " + submission.getIdToServer());
        String url = binaryUploadMd5Url(identifier);
        ServerConnection.httpGet(url, null, new ServerConnection.ResponseHandler() {
            @Override
            public void processResponse(ServerResponse response, InputStream in) throws Exception {
                try {
                    validateBinaryMd5(new File(filePath), in);
                } catch (FormException e) {
                    BinaryUploadTracker.stopTracking(identifier);
                    throw e;
                }
            }
        }, true, context);
        BinaryUploadTracker.uploadVerified(identifier);
    }

    /**
     * Builds <device clients URI>/submission_images/<id>/get_md5.
     */
    private String binaryUploadMd5Url(String binaryIdentifier) {
        Uri.Builder builder = ServerConnection.deviceClientsUri().appendPath("submission_images");
        builder.appendPath(binaryIdentifier);
        builder.appendPath("get_md5");
        return builder.build().toString();
    }

    /**
     * Only the first line of the server body is read, and the hex digests are compared ignoring
     * case. A null on either side, for example an empty response, counts as a mismatch.
     */
    private void validateBinaryMd5(File file, InputStream serverResponse) throws FormException, IOException {
        String fileMd5 = Utils.md5ChecksumForFileContents(file);
        String serverMd5 = new BufferedReader(new InputStreamReader(serverResponse)).readLine();
        if (fileMd5 == null || serverMd5 == null || !fileMd5.equalsIgnoreCase(serverMd5)) {
            throw new FormException("Server MD5 checksum " + serverMd5 +
                    " does not match file MD5 checksum " + fileMd5 + " for binary file " + file.getName());
        }
    }

    /**
     * Binary answers are written by reference, not inline (false). The uploaded flag is saved
     * before verification, so a later attempt skips the post. If verification fails, the flag is
     * cleared so the XML is posted again.
     */
    private void submitXmlToServer() throws Exception {
        if (!submission.isUploaded()) {
            FormsLog.logInfo(this.getClass().getName(), "Uploading XML for submission " +
                    submission.getIdToServer() + " to server");
            String url = ServerConnection.deviceClientsUri().appendPath("submissions").build().toString();
            uploadXml(url, false);
            submissionUploadStatusChanged(true);
        }
        try {
            FormsLog.logInfo(this.getClass().getName(), "Verifying delivery of submission " +
                    submission.getIdToServer() + " to server");
            verifySubmissionUpload();
        } catch (Exception e) {
            submissionUploadStatusChanged(false);
            throw e;
        }
    }

    /**
     * Follows the same pattern as submitXmlToServer, but with binaries inline and a server
     * notification in place of verification. If the notification fails, the flag is cleared so the
     * XML is posted again next time.
     */
    private void submitXmlToCustomUrl() throws FormException, IOException {
        String url = submission.getForm().getCustomSubmissionURL();
        if (!submission.isUploaded()) {
            FormsLog.logInfo(this.getClass().getName(), "Uploading XML for submission " +
                    submission.getIdToServer() + " to custom URL " + url);
            uploadXml(url, true);
            submissionUploadStatusChanged(true);
        }
        try {
            FormsLog.logInfo(this.getClass().getName(), "Notifying server of submission " +
                    submission.getIdToServer() + "upload to custom URL " + url);
            notifyOfCustomUrlSubmission(url);
        } catch (Exception e) {
            submissionUploadStatusChanged(false);
            throw e;
        }
    }

    /**
     * The flag is set in memory first, so FormStore saves the new value.
     */
    private void submissionUploadStatusChanged(boolean isUploaded) throws FormException {
        submission.setUploaded(isUploaded);
        FormStore.getInstance().submissionUploadStatusChanged(submission);
    }

    /**
     * The finally block deletes the temporary file whether writing or posting succeeded; if
     * deletion fails, that is only logged.
     */
    private void uploadXml(String url, boolean binaryAnswersInline) throws IOException {
        String filename = SUBMISSION_FILE_PREFIX + UUID.randomUUID().toString() + ".xml";
        File file = context.getFileStreamPath(filename);
        try {
            writeSubmissionToFile(file, binaryAnswersInline);
            ServerResponse response = ServerConnection.httpPost(url, file, ServerConnection.XML_CONTENT_TYPE, context);
            if (response.failed()) throw response.toException();
        } finally {
            if (!file.delete()) {
                FormsLog.logErrorLocally(getClass().getName(), "submitXml", "Failed to delete submission upload XML file.");
            }
        }
    }

    /**
     * Writes an instance root that carries namespace, identifiers, device, time and version
     * attributes. Inside it sits one model-name element holding each answer that is both answered
     * and relevant. The writer is closed even when writing throws.
     */
    private void writeSubmissionToFile(File file, boolean binaryAnswersInline) throws IOException {
        XmlWriter writer = new XmlWriter(file);
        try {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("xmlns", submission.getForm().getModelNamespace());
            attributes.put("submissionIdentifier", submission.getIdToServer());
            attributes.put("submittingDevice", FormsApplication.deviceId());
            Date submittedAt = submission.getSubmittedAt();
            // Locale.US keeps the digits ASCII on any device locale. The ZZZ pattern gives a
            // numeric zone offset such as +0200. When the submission has no submitted time, the
            // current time is written.
            String writeTime = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", Locale.US)
                    .format(submittedAt == null ? new Date() : submittedAt);
            attributes.put("writeTime", writeTime);
            String formVersion = submission.getForm().getVersion();
            // A missing form version is written as an empty attribute rather than being left out.
            attributes.put("formVersion", formVersion == null ? "" : formVersion);
            writer.startElement("instance", attributes);
            writer.startElement(submission.getForm().getModelName());
            for (Answer a : submission) {
                if (a.hasAnswer() && a.isRelevant()) a.saveAnswer(writer, binaryAnswersInline);
            }
            writer.endElement();
            writer.endElement();
        } finally {
            writer.close();
        }
    }

    /**
     * Asks submissions.xml for this device id and returns normally if any submission element has a
     * device_identifier child equal to the id. A null document or no match throws. An empty id
     * skips the check entirely and counts as success.
     */
    private void verifySubmissionUpload()
            throws IOException, ParserConfigurationException, SAXException, FormException {
        if (!TextUtils.isEmpty(submission.getIdToServer())) {
            Uri.Builder builder = ServerConnection.deviceClientsUri().appendPath("submissions.xml");
            builder.appendQueryParameter("device_submission_identifier", submission.getIdToServer());
            String url = builder.build().toString();
            Document doc = ServerConnection.httpGetDocument(url, context);
            if (doc != null) {
                // server device_identifier key value should be same as submission idToServer
                NodeList nodes = doc.getElementsByTagName("submission");
                for (int i = 0; i < nodes.getLength(); i++) {
                    NodeList properties = nodes.item(i).getChildNodes();
                    for (int j = 0; j < properties.getLength(); j++) {
                        // Text and other non-element children have a null local name, so the
                        // equals check below is false for them.
                        String name = properties.item(j).getLocalName();
                        String value = properties.item(j).getTextContent();
                        if ("device_identifier".equals(name) && submission.getIdToServer().equals(value)) {
                            return;
                        }
                    }
                }
            }
            throw new FormException("Server did not successfully receive submission " + submission.getIdToServer());
        }
    }

    /**
     * Posts to <device clients URI>/forms, passing the form namespace and the custom URL as query
     * parameters and sending no body file.
     */
    private void notifyOfCustomUrlSubmission(String customUrl) throws IOException {
        Uri.Builder builder = ServerConnection.deviceClientsUri().appendPath("forms");
        builder.appendQueryParameter("form_namespace", submission.getForm().getModelNamespace());
        builder.appendQueryParameter("custom_submission_url", customUrl);
        String url = builder.build().toString();
        ServerResponse response = ServerConnection.httpPost(url, ServerConnection.FORM_URL_ENCODED_CONTENT_TYPE, context);
        if (response.failed()) throw response.toException();
    }

    /**
     * Null for custom-URL forms, so nothing is cleared there.
     */
    private void clearBinaryUploadTracking(Map<String, String> filePathsById) {
        if (filePathsById != null && !filePathsById.isEmpty()) {
            for (String identifier : filePathsById.keySet()) {
                BinaryUploadTracker.stopTracking(identifier);
            }
        }
    }

    private void trackSuccessfulSubmission() {
    }
}
