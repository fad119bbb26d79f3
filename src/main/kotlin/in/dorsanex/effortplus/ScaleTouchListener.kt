/*
 * Forwards every touch on a view to a ScaleGestureDetector and reports the event as consumed when
 * the detector does.
 */
package `in`.dorsanex.effortplus

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class ScaleTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = scaleGestureDetector.onTouchEvent(event)
}
