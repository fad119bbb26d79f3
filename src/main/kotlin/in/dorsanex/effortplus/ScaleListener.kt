/*
 * Turns pinch gestures into camera zoom by multiplying the current zoom ratio by each step's scale
 * factor, so 2.0 times 1.1 requests 2.2.
 */
package `in`.dorsanex.effortplus

import android.view.ScaleGestureDetector
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo

class ScaleListener(private val cameraInfo: CameraInfo, private val cameraControl: CameraControl) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val zoomState = cameraInfo.zoomState
        // When no zoom state has been reported yet, the ratio is taken as 1.
        val currentZoomRatio = zoomState.value?.zoomRatio ?: 1f
        val delta = detector.scaleFactor
        cameraControl.setZoomRatio(currentZoomRatio * delta)
        return true
    }
}
