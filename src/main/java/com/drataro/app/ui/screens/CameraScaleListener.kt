/*
 * Turns pinch gestures into camera zoom, scaling the current ratio by each gesture step within the
 * camera's limits.
 */
package com.drataro.app.ui.screens

import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

class CameraScaleListener internal constructor(
    internal val cameraState: MutableState<Camera?>,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val camera = cameraState.value ?: return false
        val zs = camera.cameraInfo.zoomState.value ?: return false
        // Example: ratio 2.0 times scale factor 1.5 gives 3.0, and with a maximum of 2.5 that is
        // clamped to 2.5.
        val next =
            (zs.zoomRatio * detector.scaleFactor).coerceIn(zs.minZoomRatio, zs.maxZoomRatio)
        camera.cameraControl.setZoomRatio(next)
        return true
    }
}
