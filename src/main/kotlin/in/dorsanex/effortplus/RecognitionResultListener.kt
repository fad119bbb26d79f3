/*
 * Reduces ML Kit output to its first line and, for the numeric type, turns it into a digit string
 * with an optional decimal point before handing a one-entry map to the caller.
 */
package `in`.dorsanex.effortplus

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.text.Text

internal class RecognitionResultListener(
    private val recognitionType: String,
    private val numberOfDecimals: Int,
    private val listener: (Map<String, String>) -> Unit
) : OnSuccessListener<Text> {
    override fun onSuccess(visionText: Text) {
        val textBlocks = visionText.text
        Log.i("LineTextRecognizer", "getRecognizedText: $textBlocks")
        // Splitting empty output gives one empty string, so blocks[0] always exists.
        val blocks = textBlocks.split("\n")
        var text = blocks[0]
        if (recognitionType == "numeric") {
            // Look-alike characters are mapped to digits; when the third argument is true the
            // mapping covers both cases, so "O" and "o" both become 0, while B, b, l, q and Q map
            // only the case shown.
            text = text.replace('|', '1', true)
                .replace('!', '1', true)
                .replace('(', '1', true)
                .replace(')', '1', true)
                .replace('#', '4', true)
                .replace('^', '4', true)
                .replace('^', '4', true)
                .replace('a', '4', true)
                .replace('B', '8')
                .replace('b', '6')
                .replace('c', '0', true)
                .replace('d', '0', true)
                .replace('g', '0', true)
                .replace('h', '4', true)
                .replace('i', '1', true)
                .replace('j', '1', true)
                .replace('l', '1')
                .replace('o', '0', true)
                .replace('q', '9')
                .replace('Q', '0')
                .replace('R', '2', true)
                .replace('s', '5', true)
                .replace('t', '7', true)
                .replace('u', '4', true)
                .replace('y', '4', true)
                .replace('z', '2', true)
            //Strip all non-numeric characters from the result.
            text = text.replace("\\D+".toRegex(), "")
            // The point is placed only when at least numberOfDecimals plus two digits remain: with
            // 2 decimals "12345" becomes "123.45", while "123" stays unchanged.
            if (numberOfDecimals > 0 && numberOfDecimals < text.lastIndex) {
                val integerPart = text.substring(0, text.length - numberOfDecimals)
                val fractionalPart = text.substring(text.length - numberOfDecimals)
                text = "$integerPart.$fractionalPart"
            }
        }
        val result = mapOf("text" to text)
        listener(result)
    }
}
