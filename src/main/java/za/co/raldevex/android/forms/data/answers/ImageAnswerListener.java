package za.co.raldevex.android.forms.data.answers;

/**
 * Interface for listeners of ImageAnswer events.
 */
public interface ImageAnswerListener extends AnswerListener
{
   /**
    * Called when processing is started to import an image from the camera to an answer.
    */
   void imageFromCameraStarted ();

   /**
    * Called when processing is finished successfully to import an image from the camera to an
    * answer.
    */
   void imageFromCameraSucceeded ();

   /**
    * Called when processing is finished with failure to import an image from the camera to an
    * answer.
    */
   void imageFromCameraFailed ();

   /**
    * Called when processing is started to import an image from the gallery to an answer.
    */
   void imageFromGalleryStarted ();

   /**
    * Called when processing is finished successfully to import an image from the gallery to an
    * answer.
    */
   void imageFromGallerySucceeded ();

   /**
    * Called when processing is finished with failure to import an image from the gallery to an
    * answer.
    */
   void imageFromGalleryFailed ();
}
