/*
 * Callback for recognition results: either the parsed fields with their request id, or an error.
 */
package `in`.dorsanex.effortplus

interface ResultListener {
    fun onFormParsed(fields: Map<String, String>, id: Long)
    fun onError(e: Exception)
}
