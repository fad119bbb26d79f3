/*
 * Turns a Play services task failure into an onError call on the given ResultListener.
 */
package `in`.dorsanex.effortplus

import com.google.android.gms.tasks.OnFailureListener

internal class FailureForwarder(private val listener: ResultListener) : OnFailureListener {
    override fun onFailure(e: Exception) {
        listener.onError(e)
    }
}
