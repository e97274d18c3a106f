/*
 * Keeps a question's answer as a file in the app's private files directory, named with a fixed
 * prefix, a random UUID and an extension supplied by the subclass. The answer can be set from a
 * bitmap, an existing file or a content URI. Each of these first creates a new file path, deleting
 * the previous answer file, then fills it by compression or a buffered copy and calls
 * answerChanged on success; a failure nulls the field, logs and rethrows. The saved form is the
 * absolute path. XML output is either an empty element carrying the UUID as an imageIdentifier
 * attribute or the file's bytes as a base64 element.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.XmlWriter;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;

/**
 * An answer that is stored externally on the file system.
 */
public abstract class ExternalFileAnswer extends Answer
{
   /**
    * The answer file name prefix.
    */
   public static final String ANSWER_FILE_PREFIX = "FileAnswer-";

   /**
    * The current answer file, or null for none. hasAnswer also requires that the file exists on
    * disk, so a path whose file has gone counts as unanswered.
    */
   private File answer;

   /**
    * Used by subclasses.
    */
   public ExternalFileAnswer (DataModelNode aParent, AnswerListener aListener)
   {
      super (aParent, aListener);
   }

   /**
    * Deletes all files in the app-specific directory that have the answer file name prefix.
    */
   public static void deleteAllAnswerFiles (Context context)
   {
      // Removes every app file named with ANSWER_FILE_PREFIX, whichever answer created it, so any
      // answer still pointing at such a file becomes unanswered.
      Utils.deleteAllAppFilesWithPrefix (context,
                                         ANSWER_FILE_PREFIX);
   }

   /**
    * Wraps the descriptor in a stream and closes that stream in finally, even when the copy
    * throws.
    */
   private static void copy (FileDescriptor fd,
                             File to)
      throws IOException
   {
      FileInputStream inStream = new FileInputStream (fd);
      try
      {
         copy (inStream,
               to);
      }
      finally
      {
         inStream.close ();
      }
   }

   /**
    * Opens the source file and closes it in finally, whether or not the copy succeeds.
    */
   private static void copy (File from,
                             File to)
      throws IOException
   {
      FileInputStream inStream = new FileInputStream (from);
      try
      {
         copy (inStream,
               to);
      }
      finally
      {
         inStream.close ();
      }
   }

   /**
    * Writes the stream to the target, truncating any existing content. The 10240-byte buffer is
    * reused, and each pass writes only the i bytes actually read, until read returns -1. The
    * output stream is closed in finally, but the input stream is left to the caller.
    */
   private static void copy (FileInputStream inStream,
                             File to)
      throws IOException
   {
      FileOutputStream outStream = new FileOutputStream (to);
      try
      {
         byte[] buffer = new byte[10240];
         for (int i = inStream.read (buffer); i != -1; i = inStream.read (buffer))
         {
            outStream.write (buffer,
                             0,
                             i);
         }
      }
      finally
      {
         outStream.close ();
      }
   }

   @Override
   public boolean hasAnswer ()
   {
      return (answer != null) && answer.exists ();
   }

   @Override
   public void clearAnswer ()
   {
      // Acts only when a file exists, so clearing an unanswered question fires no answerChanged.
      if (hasAnswer ())
      {
         answer.delete ();
         answer = null;
         answerChanged ();
      }
   }

   @Override
   public void discardFiles ()
   {
      // Unlike clearAnswer, this drops the reference even when the file is already gone, and it
      // never calls answerChanged; a failed delete is only logged.
      if (answer != null)
      {
         if (answer.exists ())
         {
            FormsLog.logInfo ("ExternalFileAnswer",
                              "discarding answer file " + answer.getAbsolutePath ());

            if (!answer.delete ())
            {
               FormsLog.logErrorLocally ("ExternalFileAnswer",
                                         "discardFiles",
                                         "delete failed");
            }
         }

         answer = null;
      }
   }

   /**
    * Copies the answer file to a specified file, which is overwritten. If there is no answer,
    * an existing file is emptied.
    *
    * @param aFile
    *           The file to which to copy the answer, or null to do nothing.
    * @throws IOException
    *            If the file could not be copied.
    */
   public void copyAnswer (File aFile)
      throws IOException
   {
      // A null target is ignored. With no answer, an existing target is truncated to zero length
      // by opening and closing an output stream on it, while a missing target is not created.
      if (aFile != null)
      {
         if (!hasAnswer ())
         {
            if (aFile.exists ())
            {
               // Clear the file.
               new FileOutputStream (aFile).close ();
            }
         }
         else
         {
            copy (answer,
                  aFile);
         }
      }
   }

   @Override
   public String getSavableAnswer ()
   {
      // Null when unanswered; otherwise this is the path that parseAnswer(String) accepts to
      // restore the answer without copying.
      return hasAnswer () ? answer.getAbsolutePath () : null;
   }

   /**
    * Sets the answer to a specified bitmap. The file name base has a random value appended.
    *
    * @param aContext
    *           The context of the application.
    * @param aBitmap
    *           The bitmap from which to draw the answer file.
    * @param aFormat
    *           The format in which to render the answer file.
    * @param aQuality
    *           The quality of rendering to the answer file.
    * @param aOrientation
    *           The orientation that should be recorded for the file's EXIF data.
    * @throws IOException
    *            If the bitmap could not be set to the answer file.
    */
   public void setAnswer (Context aContext,
                          Bitmap aBitmap,
                          Bitmap.CompressFormat aFormat,
                          int aQuality,
                          int aOrientation)
      throws IOException
   {
      // A null bitmap goes through the File overload with null, which deletes any current answer
      // file and notifies only if there was one.
      if (aBitmap == null)
      {
         setAnswer (aContext,
                    (File) null);
      }
      else
      {
         // createAnswerFile deletes the previous file and assigns the new path before anything is
         // written, so from here a failure leaves the question with no answer.
         createAnswerFile (aContext);
         try
         {
            FileOutputStream outStream = new FileOutputStream (answer);
            try
            {
               // A false return from compress is turned into an IOException so that the catch
               // below treats it like a write error.
               if (!aBitmap.compress (aFormat,
                                      aQuality,
                                      outStream))
               {
                  throw new IOException ("Failed to compress the bitmap to the answer file");
               }
            }
            finally
            {
               outStream.close ();
            }
         }
         catch (IOException e)
         {
            FormsLog.logError (aContext,
                               "ExternalFileAnswer",
                               "setAnswer(Bitmap)",
                               e);

            // Nulling the field makes hasAnswer false after a failed write; the exception still
            // reaches the caller.
            answer = null;
            throw e;
         }

         // Must run after the stream is closed so that ExifInterface reads the complete image.
         // EXIF failures are logged inside and do not undo the answer.
         setAnswerOrientation (aOrientation);

         answerChanged ();
      }
   }

   /**
    * Sets the answer to a copy of a specified file. The file name base has a random value
    * appended. Calling this method with a null or missing file for an answered question
    * deletes the current answer.
    *
    * @param aContext
    *           The context of the application.
    * @param aFile
    *           The file from which to draw the answer file.
    * @throws IOException
    *            If the file could not be set to the answer file.
    */
   public void setAnswer (Context aContext,
                          File aFile)
      throws IOException
   {
      // A missing source file behaves like null: the current answer, if any, is deleted and
      // answerChanged fires. With no current answer, nothing happens at all.
      if ((aFile != null) && aFile.exists ())
      {
         createAnswerFile (aContext);
         try
         {
            // The source is copied, not adopted, so aFile stays with the caller and the answer
            // owns its own copy.
            copy (aFile,
                  answer);
         }
         catch (IOException e)
         {
            FormsLog.logError (aContext,
                               "ExternalFileAnswer",
                               "setAnswer(File)",
                               e);

            answer = null;
            throw e;
         }
      }
      else
      {
         if (!hasAnswer ())
         {
            // Returning here skips answerChanged, since nothing changed.
            return;
         }

         answer.delete ();
         answer = null;
      }

      answerChanged ();
   }

   /**
    * Sets the answer to a specified URI. The file name base has a random value appended. A
    * null URI is treated as setting a null file.
    *
    * @param aContext
    *           The context of the application.
    * @param aUri
    *           The URI from which to draw the answer file.
    * @throws IOException
    *            If the URI could not be set to the answer file.
    */
   public void setAnswer (Context aContext,
                          Uri aUri)
      throws IOException
   {
      if (aUri != null)
      {
         createAnswerFile (aContext);

         AssetFileDescriptor fd = aContext.getContentResolver ()
                                          .openAssetFileDescriptor (aUri,
                                                                    "r");
         // The descriptor is closed in the inner finally whether or not the copy succeeds. The
         // outer catch then logs, drops the answer and rethrows.
         try
         {
            try
            {
               copy (fd.getFileDescriptor (),
                     answer);
            }
            finally
            {
               fd.close ();
            }
         }
         catch (IOException e)
         {
            FormsLog.logError (aContext,
                               "ExternalFileAnswer",
                               "setAnswer(Uri)",
                               e);

            answer = null;
            throw e;
         }

         answerChanged ();
      }
      else
      {
         setAnswer (aContext,
                    (File) null);
      }
   }

   @Override
   public void parseAnswer (String aValue)
      throws ParseException
   {
      // Whitespace-only input counts as empty and clears the answer.
      if (aValue != null)
      {
         aValue = aValue.trim ();
      }
      if ((aValue != null) && (aValue.length () != 0))
      {
         // Adopts the named file as the answer without copying it, so the answer may later delete
         // that very file. A path that no longer exists clears the answer instead.
         File f = new File (aValue);
         if (!f.exists ())
         {
            clearAnswer ();
         }
         else
         {
            answer = f;
            answerChanged ();
         }
      }
      else
      {
         clearAnswer ();
      }
   }

   @Override
   public void parseInitialAnswer (Context aContext,
                                   String aValue)
      throws ParseException
   {
      if (aValue != null)
      {
         aValue = aValue.trim ();
      }
      // Unlike parseAnswer, a non-empty value is copied into a new answer file through setAnswer,
      // so a missing file deletes the current answer. Any IOException is logged locally and
      // becomes a ParseException with error offset 1.
      if ((aValue != null) && (aValue.length () != 0))
      {
         try
         {
            setAnswer (aContext,
                       new File (aValue));
         }
         catch (IOException e)
         {
            FormsLog.logErrorLocally ("ExternalFileAnswer",
                                      "parseInitialAnswer",
                                      e);
            throw new ParseException ("ExternalFileAnswer.parseInitialAnswer failed to set initial answer",
                                      1);
         }
      }
      else
      {
         clearAnswer ();
      }
   }

   @Override
   public void saveAnswer (XmlWriter aWriter,
                           boolean aBinaryValuesInline)
      throws IOException
   {
      // Three cases: unanswered writes an empty element; by reference writes an empty element
      // whose attributes include imageIdentifier; inline writes the file bytes as base64 with the
      // plain attributes.
      String identifier = getQuestion ().getIdentifier ();
      if (!hasAnswer ())
      {
         aWriter.writeEmptyElement (identifier);
      }
      else if (!aBinaryValuesInline)
      {
         // imageIdentifier is added to whatever map getAttributes returned, or to a new map when
         // that is null.
         HashMap<String, String> attrs = getAttributes ();
         if (attrs == null)
            attrs = new HashMap<String, String> ();
         // For example, a file named FileAnswer- followed by a UUID and .jpg gives that UUID text
         // as imageIdentifier.
         attrs.put ("imageIdentifier",
                    extractIdentifierFromAnswerFileName ());
         aWriter.writeEmptyElement (identifier,
                                    attrs);
      }
      else
      {
         // The buffer is sized from the file length, and a single read must fill it. A short read
         // is reported as an IOException naming the question.
         byte[] buffer = new byte[(int) answer.length ()];
         FileInputStream stream = new FileInputStream (answer);
         try
         {
            if (stream.read (buffer) != buffer.length)
            {
               throw new IOException ("Failed to read file data for question " + identifier);
            }
         }
         finally
         {
            stream.close ();
         }
         aWriter.writeBase64Element (identifier,
                                     getAttributes (),
                                     buffer);
      }
   }

   @Override
   public void clone (Answer aAnswer,
                      Context aContext)
   {
      try
      {
         // Copies the other answer's file into a new file owned by this answer; a null source file
         // clears this answer. super.clone runs only when the copy succeeds, and on failure this
         // answer is cleared instead of passing the error on.
         setAnswer (aContext,
                    ((ExternalFileAnswer) aAnswer).answer);
         super.clone (aAnswer,
                      aContext);
      }
      catch (IOException e)
      {
         clearAnswer ();
      }
   }

   @Override
   public void addFilePaths (Map<String, String> aFilePathsByIdentifier)
   {
      if (hasAnswer ())
      {
         // Keys are the UUID part of the file name, the same value saveAnswer writes as
         // imageIdentifier when binary values are not inline.
         String identifier = extractIdentifierFromAnswerFileName ();
         Utils.assertTrue (identifier != null);
         aFilePathsByIdentifier.put (identifier,
                                     answer.getAbsolutePath ());
      }
   }

   private void createAnswerFile (Context aContext)
   {
      // The new answer replaces the previous one, whose file would otherwise be left orphaned.
      if (answer != null)
      {
         answer.delete ();
      }
      // getFileStreamPath only names a file in the app's private files directory; the file itself
      // is created by the first write.
      answer = aContext.getFileStreamPath (generateAnswerFileName ());
   }

   private String generateAnswerFileName ()
   {
      // For example, a subclass returning "jpg" gives FileAnswer-, a random UUID and .jpg, so
      // names do not collide and all start with ANSWER_FILE_PREFIX.
      return ANSWER_FILE_PREFIX + UUID.randomUUID ()
                                      .toString () + "."
             + getFileExtension ();
   }

   private String extractIdentifierFromAnswerFileName ()
   {
      String result = null;
      if ((answer != null) && answer.exists ())
      {
         String fileName = answer.getName ();
         // Takes the text between the prefix and the first dot after it. A UUID has no dots, so
         // this is exactly the UUID. The result stays null when there is no file.
         int startIndex = ANSWER_FILE_PREFIX.length ();
         result = fileName.substring (startIndex,
                                     fileName.indexOf (".",
                                                       startIndex));
      }
      return result;
   }

   private void setAnswerOrientation (int aOrientation)
   {
      // ORIENTATION_UNDEFINED means nothing is recorded and the file is left untouched.
      if (aOrientation != ExifInterface.ORIENTATION_UNDEFINED)
      {
         try
         {
            // Any failure here, checked or not, is logged locally and swallowed, so the answer
            // stays set without orientation data.
            ExifInterface ei = new ExifInterface (answer.getAbsolutePath ());
            ei.setAttribute (ExifInterface.TAG_ORIENTATION,
                             Integer.toString (aOrientation));
            ei.saveAttributes ();
         }
         catch (Exception e)
         {
            String msg = "Failed to set EXIF orientation of image file: " + e.getClass ()
                                                                             .getName () + " - "
                         + e.getMessage ();
            FormsLog.logErrorLocally (getClass ().getName (),
                                      "setAnswerOrientation",
                                      msg);
         }
      }
   }

   /**
    * Returns the extension without the dot, which generateAnswerFileName adds.
    */
   protected abstract String getFileExtension ();

   /**
    * Sets the answer for this question from byte[] of unencoded data (binary data from XML
    * decoded by caller) using the supplied context.
    *
    * @param aContext
    *           The context of the application.
    * @param aValue
    *           The byte[] of unencoded data from which the answer value should be set.
    * @throws FormException
    *            If the data format is wrong.
    * @throws IOException
    *            If the file could not be saved.
    */
   public abstract void parseAnswer (Context aContext,
                                     byte[] aValue)
      throws FormException, IOException;
}
