/*
 * Reads text from an image with ML Kit and turns it into a map from label to value. recognize
 * processes the image asynchronously and passes the text to extractFields. It then reports the
 * map, with the caller's id, to a ResultListener, which also receives failures through
 * FailureForwarder.
 */
package `in`.dorsanex.effortplus

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition

class FormParser {
    private val TAG = "FormParser"
    fun extractFields(recognizedText: String, labels: Array<String>): Map<String, String> {
        val lines = recognizedText.lines()
        val result = mutableMapOf<String, String>()
        // Label found without a value; the next line matching no label is taken as its value
        var pendingLabel: String? = null
        lines.forEach { line ->
            println("$TAG: line: \"$line\" ")
            for (label in labels) {
                // Each word of the label is escaped and joined by \s+, so "Roll No" matches "roll
                // no: 42" in any case, giving "42" as group 1. The search is unanchored, so the
                // label may sit anywhere in the line.
                val normalized =
                    "\\s*${label.split(Regex("\\s+")).joinToString("\\s+") { Regex.escape(it) }}\\s*:?\\s*(.*)"
                val regex = normalized.toRegex(RegexOption.IGNORE_CASE)
                val match = regex.find(line)

                // Labels are tried in array order, and the first one that matches ends work on
                // this line.
                if (match != null && match.groupValues.size > 1){
                    println("$TAG: groupValues: " + match.groupValues)
                    val value = match.groupValues[1].trim()
                    if (value.isNullOrBlank()) {
                        pendingLabel = label
                        return@forEach
                    } else {
                        result[label] = value
                        pendingLabel = null
                        return@forEach
                    }
                }
            }
            val label = pendingLabel
            if (label != null) {
                result[label] = line.trim()
                pendingLabel = null
            }
        }
        println("$TAG: result: $result")
        return result
    }
    fun recognize(context: Context, imageUri: Uri, labels: Array<String>, listener: ResultListener, id: Long) {
        val image = InputImage.fromFilePath(context, imageUri)
        val recognizer = TextRecognition.getClient()
        // The recognizer is closed once the task completes, whether it succeeded or failed. The id
        // is passed back unchanged, so callers can tell which request a result belongs to.
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                println("$TAG: recognized text: ${visionText.text}")
                val recognizedText = visionText.text
                val fieldMap = extractFields(recognizedText, labels)
                listener.onFormParsed(fieldMap, id)
            }
            .addOnFailureListener(FailureForwarder(listener))
            .addOnCompleteListener { recognizer.close() }
    }
}
