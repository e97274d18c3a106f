package za.co.raldevex.android.forms.data;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

/**
 * A class for streaming out XML documents (and fragments). Instances of this class write XML
 * document content directly out to a {@link java.io.Writer} without maintaining a representation
 * of the document tree in memory. This class is designed to be used in cases where it is too
 * resource intensive to build and maintain a full XML document tree in memory before writing out
 * to a file. The programmer needs to ensure that elements are written in the correct order and that
 * all elements are matched.
 */
public final class XmlWriter
{
    /**
     * outputStream is kept alongside writer so that Base64 data can be written to it as raw bytes.
     * Both refer to the same file, and writer wraps outputStream.
     */
    private OutputStream outputStream;
    private Writer writer;

    /**
     * Names of elements that have been started but not yet ended, innermost on top. endElement
     * pops this stack to write the matching closing tag. close() never closes open elements
     * itself.
     */
    private Stack<String> openElements = new Stack<String>();

    /**
     * Creates a new instance that will write to the given file.
     * @param file The file to write to.
     * @throws java.io.IOException If the given file cannot be opened for writing.
     */
    public XmlWriter(@NonNull File file) throws IOException
    {
        outputStream = new BufferedOutputStream(new FileOutputStream(file));
        // Characters are encoded with the platform default charset. This class never writes an XML
        // declaration.
        writer = new OutputStreamWriter(outputStream);
    }

    /**
     * Closes this instance for writing. It is a logical error to call any methods other than
     * {@link #close()} after this.
     * @throws java.io.IOException If there is a problem closing the instance.
     */
    public void close() throws IOException
    {
        if(writer != null)
        {
            // Closing writer also flushes and closes outputStream beneath it. Nulling both fields
            // makes a second close() a no-op and makes every later write fail in checkWritable.
            writer.close();
            outputStream = null;
            writer = null;
        }
    }

    /**
     * Starts an element with the given name and no attributes. Elements (and nested elements must
     * end in reverse order.
     * @param name The name of the element to start.
     * @throws java.io.IOException If there is a problem writing the element to the file.
     */
    public void startElement(String name) throws IOException
    {
        startElement(name, null);
    }

    /**
     * Starts an element with the given name and the given attributes. Elements (and nested
     * elements must end in reverse order.
     * @param name The name of the element to start.
     * @param attributes A mapping between attribute names and values. May be null for
     * no attributes.
     * @throws java.io.IOException If there is a problem writing the element to the file.
     */
    public void startElement(String name, HashMap<String, String> attributes) throws IOException
    {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name);
        appendAttributes(attributes);
        writer.append('>');
        openElements.push(name);
    }

    /**
     * Ends the current open element.
     * @throws java.io.IOException If there is a problem writing the element to the file.
     */
    public void endElement() throws IOException
    {
        checkWritable();
        // With no open element, Stack.pop throws EmptyStackException. The closing tag always
        // repeats the name given to the matching startElement.
        String name = openElements.pop();
        writer.append("</").append(name).append('>');
    }

    /**
     * Writes a text element. This is a convenience method for {@link #startElement(String,
     * HashMap<String, String>)} followed by a write of the given content followed by
     * {@link #endElement()}.
     * @param name The name of the element to write.
     * @param attributes A mapping between attribute names and values. May be null for
     * no attributes.
     * @param content The content of the element.
     * @throws java.io.IOException If there is a problem writing to the file.
     */
    public void writeElement(String name, HashMap<String, String> attributes, String content)
            throws IOException
    {
        validateElementContent(content);
        startElement(name, attributes);
        // Both null and "" content produce "<name></name>".
        if(content != null)
        {
            writer.append(escape(content));
        }
        endElement();
    }

    /**
     * Writes a binary data element. This is a convenience method for {@link #startElement(String,
     * HashMap<String, String>)} followed by a write of the given content followed by
     * {@link #endElement()}. The given content is run through a Base64OutputStream before being
     * output.
     * @param name The name of the element to write.
     * @param attributes A mapping between attribute names and values. May be null for
     * no attributes.
     * @param content The content of the element.
     * @throws java.io.IOException If there is a problem writing to the file.
     */
    public void writeBase64Element(String name, HashMap<String, String> attributes, byte[] content)
            throws IOException
    {
        startElement(name, attributes);
        // Null or empty content writes an empty element pair and creates no encoder.
        if(content != null && content.length > 0)
        {
            // writer buffers characters. Flushing it pushes the opening tag into outputStream
            // before the Base64 bytes go straight to that stream. Without the flush, the tag could
            // land after the data.
            writer.flush();
            // NO_CLOSE keeps the underlying stream open when the Base64 stream is closed.
            Base64OutputStream base64OutputStream =
                    new Base64OutputStream(outputStream, Base64.NO_WRAP | Base64.NO_CLOSE);
            try
            {
                base64OutputStream.write(content);
            }
            finally
            {
                // Closing the Base64 stream emits the last partial group and its padding. NO_WRAP
                // keeps the encoded text on one line. The closing tag then goes through writer
                // into the same buffered stream, so the order of the output holds.
                base64OutputStream.close();
            }
        }
        endElement();
    }

    /**
     * Writes an empty element with no attributes as a single self-closing tag.
     * @param name The name of the element to write.
     * @throws java.io.IOException If there is a problem writing to the file.
     */
    public void writeEmptyElement(String name) throws IOException
    {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name).append("/>");
    }

    /**
     * Writes an empty element with the given attributes as a single self-closing tag.
     * @param name The name of the element to write.
     * @param attributes A mapping between attribute names and values. May be null for
     * no attributes.
     * @throws java.io.IOException If there is a problem writing to the file.
     */
    public void writeEmptyElement(String name, HashMap<String, String> attributes)
            throws IOException
    {
        checkWritable();
        validateElementName(name);
        writer.append('<').append(name);
        appendAttributes(attributes);
        writer.append("/>");
    }

    /**
     * Checks whether this writer can be written to. Throws an IOException if the writer has been
     * closed.
     * @throws java.io.IOException If the writer has been closed.
     */
    private void checkWritable() throws IOException
    {
        if(writer == null)
        {
            throw new IOException("Cannot write to a close XmlWriter");
        }
    }

    /**
     * Validates the given element name. A null or empty name causes an
     * IllegalArgumentException.
     * @param name The name of the element.
     */
    private void validateElementName(String name)
    {
        // Only null and empty names are rejected. Names are written unescaped.
        if(name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("XmlWriter cannot write empty element name");
        }
    }

    /**
     * Validates the content of the given element. Currently performs no checks.
     * @param content The content of the element.
     */
    private void validateElementContent(String content)
    {
    }

    /**
     * Validates the given attribute. Currently performs no checks.
     * @param key The key of the attribute.
     * @param value The value of the attribute.
     */
    private void validateAttribute(String key, String value)
    {
    }

    /**
     * Appends all the given attributes to the current element.
     * @param attributes The attributes to add to the current element.
     * @throws java.io.IOException If there is a problem appending to the file.
     */
    private void appendAttributes(HashMap<String, String> attributes) throws IOException
    {
        if(attributes != null && attributes.size() > 0)
        {
            Set<String> keys = attributes.keySet();
            // HashMap iteration order is unspecified, so attribute order in the output is not
            // fixed.
            for(String key : keys)
            {
                String value = attributes.get(key);
                validateAttribute(key, value);
                // Values are escaped, including '"', so a value cannot end the quoted attribute
                // early. Keys are written exactly as given.
                writer.append(' ').append(key).append("=\"").append(escape(value)).append('"');
            }
        }
    }

    /**
     * Escapes the given string so that it can be added to the current element.
     * @param str The string to escape.
     * @return The escaped string.
     */
    private String escape(String str)
    {
        String escaped = null;
        // Null input gives null output rather than an empty string.
        if (str == null)
        {
            escaped = null;
        }
        else if(str.length() == 0)
        {
            escaped = "";
        }
        else
        {
            // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Quotes and apostrophes are
            // escaped as well, so the same routine serves element text and attribute values.
            StringBuilder buffer = new StringBuilder(str.length());
            for(int i = 0; i < str.length(); i++)
            {
                char ch = str.charAt(i);
                switch(ch)
                {
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '&':
                        buffer.append("&amp;");
                        break;
                    case '"':
                        buffer.append("&quot;");
                        break;
                    case '\'':
                        buffer.append("&apos;");
                        break;
                    default:
                        buffer.append(ch);
                        break;
                }
            }
            escaped = buffer.toString();
        }
        return escaped;
    }
}
