/*
 * Static HTTP helpers that build server URLs and run GET, POST and DELETE requests over
 * java.net.HttpURLConnection. Every request helper opens its connection through createConnection,
 * which sets 30-second timeouts, the method and a fixed set of device, app and organization
 * headers from setRequestProperties. Building a ServerResponse reads the status line, which is
 * what sends the request. Each helper then returns that response, hands the body stream to a
 * ResponseHandler, or parses the body as an XML Document, and disconnects in a finally block. The
 * base URL is FormsApplication's private server setting when set, otherwise a built-in default.
 */
package za.co.raldevex.android.forms.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import za.co.raldevex.android.forms.FormsApplication;
import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;

public class ServerConnection {

    /**
     * Content types for form-encoded and UTF-8 XML bodies; the XML one is also what
     * httpGetDocument and createPostConnection send.
     */
    public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

    /**
     * Root used when no private server URL is configured.
     */
    private static final String DEVICE_MAGIC_BASE_URL = "https://mobileforms.example";

    /**
     * Applied to connecting and to each read; a stalled server raises SocketTimeoutException after
     * 30 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Receives the status and a buffered body stream, which is the error stream for failed
     * statuses. The connection is disconnected as soon as processResponse returns, so the handler
     * must finish reading inside it.
     */
    interface ResponseHandler {
        void processResponse(ServerResponse response, InputStream responseIs) throws Exception;
    }

    /**
     * With base B and device id D this yields B/clients/D/append_to_diagnostics_log.
     */
    public static String appendToDiagnosticsLogUrl() {
        return deviceClientsUri().appendPath("append_to_diagnostics_log").build().toString();
    }

    /**
     * TextUtils.isEmpty treats both null and "" as unset, so either falls back to the default
     * root.
     */
    static String serverUriBase() {
        String uri = FormsApplication.getPrivateServerUrl();
        if (TextUtils.isEmpty(uri)) {
            uri = DEVICE_MAGIC_BASE_URL;
        }
        return uri;
    }

    /**
     * A fresh builder on each call, so appending segments for one request never changes another.
     */
    static Uri.Builder usersUri() {
        Uri.Builder builder = Uri.parse(serverUriBase()).buildUpon();
        builder.appendPath("users");
        return builder;
    }

    static Uri.Builder clientsUri() {
        Uri.Builder builder = Uri.parse(serverUriBase()).buildUpon();
        builder.appendPath("clients");
        return builder;
    }

    /**
     * appendPath encodes the device id as a single path segment.
     */
    static Uri.Builder deviceClientsUri() {
        return clientsUri().appendPath(FormsApplication.deviceId());
    }

    /**
     * When throw_on_failure is false, failed responses still reach the handler with the error
     * stream, so the handler must check response.failed(); a null handler means the body is
     * ignored.
     */
    static void httpGet(String url, String content_type, ResponseHandler handler,
            boolean throw_on_failure, Context context) throws Exception {
        HttpURLConnection connection = createConnection(url, "GET", content_type, context);
        try {
            ServerResponse response = new ServerResponse(connection);

            // Throws before any body stream is opened.
            if (throw_on_failure && response.failed()) {
                throw response.toException();
            }

            // getInputStream throws for HTTP error codes, so failed statuses are read through the
            // error stream instead.
            InputStream is = new BufferedInputStream(response.failed()
                                                             ? connection.getErrorStream()
                                                             : connection.getInputStream());
            if (handler != null) {
                handler.processResponse(response, is);
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Any status other than 200, 201 or 202 throws before parsing starts.
     */
    static Document httpGetDocument(String url, Context context)
            throws IOException, ParserConfigurationException, SAXException {
        HttpURLConnection connection = createConnection(
                url, "GET", XML_CONTENT_TYPE, context);
        try {
            ServerResponse response = new ServerResponse(connection);

            if (response.failed()) {
                throw response.toException();
            }

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Keeps namespace URIs on prefixed elements in the parsed DOM.
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream is = new BufferedInputStream(connection.getInputStream());
            // The whole body is parsed before the finally block disconnects, so the returned DOM
            // no longer depends on the connection.
            Document doc = docBuilder.parse(is);
            return doc;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Sends no body and returns the response whatever its status; callers decide what counts as
     * failure.
     */
    static ServerResponse httpDelete(String url, Context context)
            throws IOException {
        HttpURLConnection connection = createConnection(url, "DELETE", null, context);
        try {
            ServerResponse response = new ServerResponse(connection);
            return response;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Nothing is written to the request body, so only the URL and headers reach the server.
     */
    static ServerResponse httpPost(String url, String content_type, Context context)
            throws IOException {
        HttpURLConnection connection = createConnection(url, "POST", content_type, context);
        try {
            ServerResponse response = new ServerResponse(connection);
            return response;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * createPostConnection has already written the XML body; only the status is read here, and the
     * response body is left unread.
     */
    static ServerResponse httpPost(String url, Document xml, Context context)
            throws IOException, TransformerFactoryConfigurationError, TransformerException {
        HttpURLConnection connection = createPostConnection(url, xml, context);
        try {
            ServerResponse response = new ServerResponse(connection);

            return response;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Same flow as httpGet, but the request carries the serialised XML document.
     */
    static void httpPost(String url, Document xml, ResponseHandler handler,
            boolean throw_on_failure, Context context) throws Exception {
        HttpURLConnection connection = createPostConnection(url, xml, context);

        try {
            ServerResponse response = new ServerResponse(connection);

            if (throw_on_failure && response.failed()) {
                throw response.toException();
            }

            InputStream is = new BufferedInputStream(response.failed()
                                                             ? connection.getErrorStream()
                                                             : connection.getInputStream());
            if (handler != null) {
                handler.processResponse(response, is);
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Fixed-length mode sends file.length() as Content-Length and streams the file without holding
     * it in memory, so exactly that many bytes must be copied.
     */
    static ServerResponse httpPost(String url, File file, String content_type,
            Context context) throws IOException {
        HttpURLConnection connection = createConnection(url, "POST", content_type, context);
        try {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode((int)file.length());

            InputStream is = new BufferedInputStream(new FileInputStream(file));
            try {
                OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                Utils.copyIO(is, os);
                // Pushes buffered bytes out before the status is read; otherwise the tail of the
                // file could stay in the buffer while the server waits for the declared length.
                os.flush();

                return new ServerResponse(connection);
            }
            finally {
                // Closes the file stream on every path, including when the copy or the status read
                // throws.
                is.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * The connection is returned unconnected, so callers can still set output mode and streaming
     * length; a null method leaves the default GET.
     */
    private static HttpURLConnection createConnection(
            String url, String method, String content_type, Context context) throws IOException {
        URL _url = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)_url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);

        if (method != null) {
            connection.setRequestMethod(method);
        }

        setRequestProperties(connection, content_type, context);

        return connection;
    }

    /**
     * Serialises the DOM with an identity Transformer, encodes it as UTF-8 and writes it before
     * returning, so the caller only has to read the response.
     */
    private static HttpURLConnection createPostConnection(
            String url, Document xml, Context context)
            throws IOException, TransformerFactoryConfigurationError, TransformerException {
        StringWriter writer = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(new DOMSource(xml), new StreamResult(writer));
        // Length is taken from the encoded bytes, not characters: "é" is one char but two UTF-8
        // bytes, so a character count would set Content-Length too short.
        byte[] xml_bytes = writer.getBuffer().toString().getBytes("UTF-8");

        HttpURLConnection connection = createConnection(
                url, "POST", XML_CONTENT_TYPE, context);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(xml_bytes.length);

        connection.getOutputStream().write(xml_bytes);

        return connection;
    }

    private static void setRequestProperties(HttpURLConnection connection, String content_type,
            Context context) {
        // Accept is always text/xml; Content-Type is set only when given, so DELETE requests carry
        // none.
        connection.setRequestProperty("Accept", "text/xml");
        if (content_type != null) {
            connection.setRequestProperty("Content-Type", content_type);
        }

        connection.setRequestProperty("Pragma", "no-cache");

        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        connection.setRequestProperty("X-DeviceMagic-Android-Brand", Build.BRAND);
        connection.setRequestProperty("X-DeviceMagic-Android-DeviceID", tel.getDeviceId());
        connection.setRequestProperty("X-DeviceMagic-Android-Display", Build.DISPLAY);
        connection.setRequestProperty("X-DeviceMagic-Android-Hardware", Build.HARDWARE);
        connection.setRequestProperty("X-DeviceMagic-Android-Manufacturer", Build.MANUFACTURER);
        connection.setRequestProperty("X-DeviceMagic-Android-Model", Build.MODEL);
        connection.setRequestProperty("X-DeviceMagic-Android-Product", Build.PRODUCT);
        connection.setRequestProperty("X-DeviceMagic-Android-Version", Build.VERSION.RELEASE);
        connection.setRequestProperty(
                "X-DeviceMagic-ClientLocale", Locale.getDefault().toString());

        String packageName = context.getPackageName();
        connection.setRequestProperty("X-DeviceMagic-MobileForms-AppPackageName", packageName);

        // If the package lookup fails, both version headers are left off and the error is logged
        // locally; the request still goes ahead.
        try {
            PackageInfo pacInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            connection.setRequestProperty(
                    "X-DeviceMagic-MobileForms-AppVersion", pacInfo.versionName);
            connection.setRequestProperty(
                    "X-DeviceMagic-MobileForms-AppVersionCode",
                    Integer.toString(pacInfo.versionCode));
        }
        catch (PackageManager.NameNotFoundException e) {
            FormsLog.logErrorLocally("ServerConnection", "setRequestProperties", e);
        }

        // The registration header is sent only when GCMRegistration reports this device
        // registered.
        if (GCMRegistration.isRegistered(context)) {
            connection.setRequestProperty("X-DeviceMagic-Android-GCM-Registration-ID",
                    GCMRegistration.getRegistrationID(context));
        }

        // Organization and operator headers are always sent, as empty strings when unset, so the
        // server always receives both.
        String s = FormsApplication.getOrgName();
        if (s == null) {
            s = "";
        }
        connection.setRequestProperty("X-DeviceMagic-MobileForms-Organization", s);
        s = FormsApplication.getOperatorName();

        if (s == null) {
            s = "";
        }
        connection.setRequestProperty("X-DeviceMagic-MobileForms-Operator", s);
    }
}
