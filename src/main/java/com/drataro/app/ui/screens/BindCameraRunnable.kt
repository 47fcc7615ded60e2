/*
 * Bundles the camera-binding arguments into a Runnable whose run passes all ten of them, unchanged
 * and in the same order, to bindCamera, so that call can be handed to any API that takes a
 * Runnable.
 */
package com.drataro.app.ui.screens

import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * The disposed and scanner holders are mutable references, so a value written through them after
 * construction is what bindCamera sees when run executes.
 */
class BindCameraRunnable(
    val disposed: Ref.BooleanRef,
    val future: ListenableFuture<ProcessCameraProvider>,
    val scanner: Ref.ObjectRef<BarcodeScanner?>,
    val executor: ExecutorService,
    val disposableEffectScope: DisposableEffectScope,
    val previewView: PreviewView,
    val cameraState: MutableState<Camera?>,
    val zoomState: State<ZoomState?>,
    val lifecycleOwner: LifecycleOwner,
    // The latest scan callback, read when a code is found.
    val onCode: State<(String) -> Unit>,
) : Runnable {
    override fun run() {
        return bindCamera(disposed, future, scanner, executor, disposableEffectScope, previewView, cameraState, zoomState, lifecycleOwner, onCode)
    }
}
