/*
 * Downloads one named theme from the server's themes endpoint and applies it through
 * Theme.configure, or falls back to Theme.reset when there is nothing to apply. run chooses the
 * path: a blank identifier or a 404 resets the theme and counts as success, parse failures reset
 * the theme and count as failure, and connection errors leave the theme untouched. parseTheme
 * walks the root's children, collecting colors with parseColor and writing logo and icon images to
 * private files with parseImage. It calls Theme.configure only after every child has been handled,
 * so a bad child stops configure from running at all.
 */
package za.co.raldevex.android.forms.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.ui.Theme;

public class PullThemeTask extends ServerTask
{
	public static final String CATEGORY_PULL_THEME = "za.co.raldevex.android.forms.CATEGORY_PULL_THEME";
	/**
	 * Reads back the single string written by writeToParcel; the reads here must stay in the same
	 * order as the writes there if more fields are added.
	 */
	public static final Parcelable.Creator<PullThemeTask> CREATOR = new Parcelable.Creator<PullThemeTask>() {
		public PullThemeTask createFromParcel(Parcel source) {
			return new PullThemeTask(source.readString());
		}

		public PullThemeTask[] newArray(int size) {
			return new PullThemeTask[size];
		}
	};

	private String themeIdentifier;

	public PullThemeTask(String themeIdentifier)
	{
		// Trimmed once here so the URL path segment and the image file names built from it carry
		// no surrounding whitespace; null stays null, and run treats it like an empty identifier.
		this.themeIdentifier = themeIdentifier == null ? null : themeIdentifier.trim();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(themeIdentifier);
	}

	@Override
	public void run(ServerConnector worker)
	{
		try
		{
			started(worker);

			if (TextUtils.isEmpty(themeIdentifier))
			{
				Theme.reset(worker, true);
				succeeded(worker);
			}
			else
			{
				Uri.Builder uriBuilder = ServerConnection.deviceClientsUri();
				uriBuilder.appendPath("themes").appendPath(themeIdentifier);

				String uri = uriBuilder.build().toString();
				Document document = ServerConnection.httpGetDocument(uri, worker);
				parseTheme(worker, document);
				succeeded(worker);
			}
		}
		catch (ServerResponseException sre)
		{
			// A theme that no longer exists on the server is not an error: the device goes back to
			// the default theme and the task succeeds, while any other status fails and keeps the
			// current theme.
			if (sre.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				Theme.reset(worker, true);
				succeeded(worker);
			}
			else
				failed(worker, sre);
		}
		catch(SAXException | DOMException | FormException e)
		{
			// A theme document that cannot be parsed is replaced by the default theme before the
			// failure is reported.
			Theme.reset(worker, true);
			failed(worker,e);
		}
		catch (IOException e)
		{
			// No reset happens on IOException, so a network failure keeps whatever theme was
			// configured before.
			failed(worker);
		}
		catch (Exception e)
		{
			failed(worker, e);
		}
	}

	@Override
	protected String getCategory()
	{
		return CATEGORY_PULL_THEME;
	}

	private void parseTheme(Context context, Document document) throws FormException
	{
		Element root = document.getDocumentElement();
		if (root == null || !"theme".equalsIgnoreCase(root.getNodeName()))
			throw new FormException("PullThemeTask.parseTheme missing or invalid root element");

		// Colors are kept in document order. A repeated logo or icon element replaces the earlier
		// file, since both write to the same file name.
		Vector<Integer> colors = new Vector<Integer>();
		File logo = null;
		File icon = null;

		NodeList themeNodes = root.getChildNodes();
		for (int i = 0; i < themeNodes.getLength(); ++i)
		{
			Node n = themeNodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("color".equalsIgnoreCase(n.getNodeName()))
					colors.add(parseColor(n));
				else if ("logo".equalsIgnoreCase(n.getNodeName()))
					logo = parseImage(context, n, "theme-" + themeIdentifier + "-logo");
				else if ("icon".equalsIgnoreCase(n.getNodeName()))
					icon = parseImage(context, n, "theme-" + themeIdentifier + "-icon");
				else
					FormsLog.logWarning(getClass().getName(), "parseTheme", "unrecognized theme element '" + n.getNodeName() + "'");
			}
		}

		// The worker is passed as the context, so the image files go into its private files
		// directory.
		Theme.configure(context, themeIdentifier, colors, logo, icon);
	}

	private int parseColor(Node colorNode) throws DOMException, FormException
	{
		String colorText = colorNode.getTextContent();
		if (colorText != null)
			colorText = colorText.trim();

		if (TextUtils.isEmpty(colorText))
			throw new FormException("PullThemeTask.parseColor empty theme color");

		// Parsed as hex without a prefix: "FF3366" gives 0xFF3366 and "80FF3366" gives 0x80FF3366.
		// A leading minus sign parses but fails the range check below, and so does a value with
		// more than eight significant hex digits.
		long val = -1;
		try
		{
			val = Long.parseLong(colorText, 16);
		}
		catch (Exception e)
		{
			throw new FormException("PullThemeTask.parseColor failed to parse theme color " + colorNode.getTextContent(), e);
		}

		if (val < 0x00000000 || val > 0xFFFFFFFFL)
			throw new FormException("PullThemeTask.parseColor color value " + colorText + " is out of range");

		// drop any alpha component, keeping only the RGB channels
		return Color.rgb(Color.red((int) val), Color.green((int) val), Color.blue((int) val));
	}

	/**
	 * Decodes the element's base64 text, checks that it decodes to an image, then re-encodes it as
	 * PNG into the app-private file fileIdentifier plus ".png", for example theme-blue-logo.png.
	 * Empty content returns null, so the theme gets no logo or icon. Base64.decode throws
	 * IllegalArgumentException on malformed input, which is not a FormException and reaches run's
	 * generic catch.
	 */
	private File parseImage(Context context, Node imageNode, String fileIdentifier) throws FormException
	{
		String content = imageNode.getTextContent();
		if (content != null)
			content = content.trim();

		File file = null;

		if (TextUtils.isEmpty(content))
		{
			// file stays 'null'
		}
		else
		{
			byte[] imageBytes = Base64.decode(content, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			if (bitmap == null)
				throw new FormException("PullThemeTast.parseImage failed to parse image base64 data for " + fileIdentifier);

			file = context.getFileStreamPath(fileIdentifier + ".png");

			// Stays false unless compress reports success, so a stream that cannot be opened or a
			// failed encode ends in the FormException below.
			boolean success = false;
			try
			{
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				finally
				{
					out.close();
				}
			}
			catch(Exception e)
			{
			}

			if (!success)
				throw new FormException("PullThemeTast.parseImage failed to save image file for " + fileIdentifier);
		}

		return file;
	}
}
