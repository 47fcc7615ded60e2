/*
 * Feeds camera frames to an ML Kit barcode scanner and passes the first barcode's raw value to
 * onCode, once for each frame that has one.
 */
package com.drataro.app.ui.screens

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

@androidx.annotation.OptIn(ExperimentalGetImage::class)
internal class QrAnalyzer(
    private val scanner: BarcodeScanner,
    private val onCode: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    override fun analyze(proxy: ImageProxy) {
        // A frame with no image is closed at once so the camera can deliver the next one.
        val media = proxy.image ?: run { proxy.close(); return }
        val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        // The frame closes only once scanning ends, whether it succeeds or fails.
        scanner.process(input)
            .addOnSuccessListener { list -> list.firstNotNullOfOrNull { it.rawValue }?.let(onCode) }
            .addOnCompleteListener { proxy.close() }
    }
}
