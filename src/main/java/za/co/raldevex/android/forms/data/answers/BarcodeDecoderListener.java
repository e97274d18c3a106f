/*
 * Callback that receives each barcode result decoded from camera frames.
 */
package za.co.raldevex.android.forms.data.answers;

import com.google.zxing.Result;

public interface BarcodeDecoderListener {

   void decodeSuccessful(Result result);
}
