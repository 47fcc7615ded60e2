/*
 * Tears down the camera screen when the Compose effect leaves: it marks the shared flag as
 * disposed, drops the preview touch listener, unbinds every camera use case, closes the scanner if
 * one was created and shuts down the executor.
 */
package com.drataro.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class CameraDisposable(
    internal val disposed: Ref.BooleanRef,
    internal val previewView: PreviewView,
    internal val scope: DisposableEffectScope,
    internal val scanner: Ref.ObjectRef<BarcodeScanner?>,
    internal val executor: ExecutorService,
    internal val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        previewView.setOnTouchListener(null)
        // Failures while unbinding are ignored.
        runCatching { future.get().unbindAll() }
        scanner.element?.close()
        executor.shutdown()
    }
}
