/*
 * Answers an image question with a JPEG file, imported either from a camera capture file or from a
 * gallery URI. Each import tells ImageAnswerListener listeners that it started and then that it
 * either succeeded or failed; errors are caught, logged and reported, never thrown. When the
 * question preserves the original size, the source is copied unchanged. Otherwise it is decoded to
 * a 1024 edge and recompressed as JPEG at a quality chosen by the question, with its EXIF
 * orientation written into the new file.
 */
package za.co.raldevex.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import za.co.raldevex.android.forms.FormsLog;
import za.co.raldevex.android.forms.Utils;
import za.co.raldevex.android.forms.controllers.ImageQuestionController;
import za.co.raldevex.android.forms.data.FormException;
import za.co.raldevex.android.forms.data.expressions.DataModelNode;
import za.co.raldevex.android.forms.data.questions.ImageQuestion;
import za.co.raldevex.android.forms.ui.ImageCapture;

/**
 * An answer for an image question.
 */
public class ImageAnswer extends ExternalFileAnswer
{
   /**
    * Edge size passed to the ImageCapture decoding calls when the original size is not preserved.
    */
   private static final int SCALED_IMAGE_EDGE = 1024;
   private ImageQuestion question;

   /**
    * Constructs the answer for a specified image question.
    */
   public ImageAnswer (ImageQuestion aQuestion,
                       DataModelNode aParent,
                       AnswerListener aListener)
   {
      super (aParent,
             aListener);
      Utils.assertTrue (aQuestion != null);
      question = aQuestion;
   }

   @Override
   public ImageQuestion getQuestion ()
   {
      return question;
   }

   /**
    * Sets the answer from an image captured using the camera (specified by the file). Unless
    * the question preserves the original size, the image is scaled down. Errors are logged
    * and reported to the listeners.
    *
    * @param aContext
    *           The context of the application.
    * @param aFile
    *           The file from which to set the image.
    */
   public void setAnswerFromCamera (Context aContext,
                                    File aFile)
   {
      // Only listeners that implement ImageAnswerListener get these progress calls; plain
      // AnswerListener instances are skipped.
      for (AnswerListener listener : listeners)
      {
         if (listener instanceof ImageAnswerListener)
         {
            ((ImageAnswerListener) listener).imageFromCameraStarted ();
         }
      }
      try
      {
         // The file is copied byte for byte, keeping its own EXIF data, so no orientation is
         // passed.
         if (question.preserveOriginalSize ())
         {
            setAnswer (aContext,
                       aFile);
         }
         else
         {
            String filePath = aFile.getAbsolutePath ();
            // The orientation is read from the source path separately, because a decoded Bitmap
            // carries no EXIF data; setAnswer writes it into the new file.
            Bitmap bitmap = ImageCapture.decodeBitmapToSize (filePath,
                                                             SCALED_IMAGE_EDGE);
            setAnswer (aContext,
                       bitmap,
                       ImageCapture.getExifOrientation (filePath));
         }

         for (AnswerListener listener : listeners)
         {
            if (listener instanceof ImageAnswerListener)
            {
               ((ImageAnswerListener) listener).imageFromCameraSucceeded ();
            }
         }
      }
      catch (Exception e)
      {
         // Catching Exception also covers runtime errors. The failure is not rethrown, so callers
         // learn of it only through imageFromCameraFailed and the log.
         FormsLog.logError (aContext,
                            "ImageAnswer",
                            "setAnswerFromCamera",
                            e);
         for (AnswerListener listener : listeners)
         {
            if (listener instanceof ImageAnswerListener)
            {
               ((ImageAnswerListener) listener).imageFromCameraFailed ();
            }
         }
      }
   }

   /**
    * Sets the answer from an image obtained from the gallery using a specified URI. Unless the
    * question preserves the original size, the image is scaled down. Errors are logged and
    * reported to the listeners.
    *
    * @param aContext
    *           The context of the application.
    * @param aUri
    *           The URI from which to set the image.
    */
   public void setAnswerFromGallery (Context aContext,
                                     Uri aUri)
   {
      // A camera-only question rejects gallery input with a logged error and makes no listener
      // calls at all.
      if (question.cameraOnly ())
      {
         FormsLog.logError (aContext,
                            "ImageAnswer",
                            "setAnswerFromGallery",
                            "answering a camera-only image question from gallery");
      }
      else
      {
         for (AnswerListener listener : listeners)
         {
            if (listener instanceof ImageAnswerListener)
            {
               ((ImageAnswerListener) listener).imageFromGalleryStarted ();
            }
         }
         try
         {
            if (question.preserveOriginalSize ())
            {
               // The URI content is copied unchanged into a new answer file.
               setAnswer (aContext,
                          aUri);
            }
            else
            {
               // The scaled bitmap and its orientation are read separately from the same URI, and
               // the orientation is rewritten into the recompressed JPEG.
               setAnswer (aContext,
                          ImageCapture.getImageFromGallery (aContext,
                                                            aUri,
                                                            SCALED_IMAGE_EDGE),
                          ImageCapture.getExifOrientation (aContext,
                                                           aUri));
            }

            for (AnswerListener listener : listeners)
            {
               if (listener instanceof ImageAnswerListener)
               {
                  ((ImageAnswerListener) listener).imageFromGallerySucceeded ();
               }
            }
         }
         catch (Exception e)
         {
            FormsLog.logError (aContext,
                               "ImageAnswer",
                               "setAnswerFromGallery",
                               e);
            for (AnswerListener listener : listeners)
            {
               if (listener instanceof ImageAnswerListener)
               {
                  ((ImageAnswerListener) listener).imageFromGalleryFailed ();
               }
            }
         }
      }
   }

   public void setAnswer (Context aContext,
                          Bitmap aBitmap,
                          int aOrientation)
      throws IOException
   {
      // Quality comes from the question for the bitmap's pixel size; a 1024 by 768 bitmap, for
      // instance, is passed as qualityForSize(1024, 768). The format is always JPEG, to match
      // getFileExtension.
      int quality = question.qualityForSize (aBitmap.getWidth (),
                                             aBitmap.getHeight ());
      setAnswer (aContext,
                 aBitmap,
                 Bitmap.CompressFormat.JPEG,
                 quality,
                 aOrientation);
   }

   @Override
   public void parseAnswer (Context aContext,
                            byte[] aValue)
      throws FormException, IOException
   {
      // Decodes raw image bytes that the caller has already taken out of base64, and fails with
      // FormException when they are not a readable image. It then stores them re-encoded as JPEG
      // at quality 100, with no EXIF orientation written.
      Bitmap bmp = BitmapFactory.decodeByteArray (aValue,
                                                  0,
                                                  aValue.length);
      if (bmp == null)
         throw new FormException ("Failed to decode image answer data");
      setAnswer (aContext,
                 bmp,
                 Bitmap.CompressFormat.JPEG,
                 100,
                 ExifInterface.ORIENTATION_UNDEFINED);
   }

   @Override
   public ImageQuestionController createController ()
   {
      return new ImageQuestionController (this);
   }

   @Override
   protected String getFileExtension ()
   {
      // Used in every answer file name, matching the JPEG format always used for compression in
      // this class.
      return "jpg";
   }

}
