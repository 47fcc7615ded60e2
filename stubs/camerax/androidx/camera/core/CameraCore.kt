// Stand-in for androidx.camera:camera-core, which is not served to this build. Only the members the
// app calls. It stands for one back camera: binding works, CameraInfo reports a fixed zoom state,
// zoom and torch requests succeed at once, and no frame is ever delivered to an analyzer, because
// no camera exists on this machine.
package androidx.camera.core

import android.media.Image
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

interface ImageInfo { val rotationDegrees: Int }

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider
    // The device has no frames to draw, so the provider is not kept.
    fun setSurfaceProvider(provider: SurfaceProvider?) {}
    class Builder { fun build() = Preview() }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }
    // The device has no frames to hand the analyzer, so it is not kept.
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {}
    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }
    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

class CameraSelector private constructor() {
    companion object { @JvmField val DEFAULT_BACK_CAMERA = CameraSelector() }
}

interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

/** The one back camera of the stand-in device: a fixed zoom state of 1× in 1×–8×, no frames. */
internal class DeviceCamera : Camera, CameraInfo, CameraControl {
    private object Zoom : ZoomState {
        override val zoomRatio = 1f
        override val minZoomRatio = 1f
        override val maxZoomRatio = 8f
    }
    override val zoomState: LiveData<ZoomState> = MutableLiveData(Zoom)
    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> = Futures.immediateFuture(null)
    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> = Futures.immediateFuture(null)
}
