/*
 * Runs ML Kit text recognition on an image file and passes the outcome to
 * RecognitionResultListener, which calls the supplied listener only on success; failures go to
 * NoOpFailureListener.
 */
package `in`.dorsanex.effortplus

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import java.io.IOException

class LineTextRecognizer(private val context: Context) {

    fun recognizeText(imageUri: Uri, recognitionType: String, numberOfDecimals: Int, listener: (Map<String, String>) -> Unit) {
        val textRecognizer = TextRecognition.getClient()
        try {
            val image = InputImage.fromFilePath(context, imageUri)
            textRecognizer.process(image)
                .addOnSuccessListener(RecognitionResultListener(recognitionType, numberOfDecimals, listener))
                .addOnFailureListener(NoOpFailureListener)
                .addOnCompleteListener { textRecognizer.close() }
        } catch (e: IOException) {
            // An unreadable file is logged and the recognizer closed, so the listener is never called.
            Log.i("LineTextRecognizer", "getRecognizedText: Unable to read image.", e)
            textRecognizer.close()
        }
    }
}
