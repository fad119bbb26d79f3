/*
 * Ignores recognition failures, so no result reaches the recognizer's caller.
 */
package `in`.dorsanex.effortplus

import com.google.android.gms.tasks.OnFailureListener

internal object NoOpFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        //No operation
    }
}
