// Stand-in for androidx.camera:camera-core (CameraX is not served to this build; see STUBS.md).
// Only the members the app calls. It stands for one back camera: binding works, the zoom range
// and torch are reported through CameraInfo, and no frame is ever delivered to an analyzer,
// because no camera exists on this machine.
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
    private var surfaceProvider: SurfaceProvider? = null
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }
    class Builder { fun build() = Preview() }
}

class ImageAnalysis private constructor(private val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }
    // Kept as set; the device has no frames to hand it.
    private var analyzer: Analyzer? = null
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }
    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }
    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}

class CameraSelector private constructor(private val lensFacing: Int) {
    companion object { @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1) }
}

interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
    /** 0 = off, 1 = on, as TorchState.OFF / ON. */
    val torchState: LiveData<Int>
}

interface CameraControl {
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
    fun enableTorch(torch: Boolean): ListenableFuture<Void?>
}

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

/** The one back camera of the stand-in device: zoom 1×–8×, a torch, no frames. */
internal class DeviceCamera : Camera, CameraInfo, CameraControl {
    private data class Zoom(override val zoomRatio: Float, override val minZoomRatio: Float, override val maxZoomRatio: Float) : ZoomState
    override val zoomState = MutableLiveData<ZoomState>(Zoom(1f, 1f, 8f))
    override val torchState = MutableLiveData(0)
    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this
    // Like a device, the new state is reported asynchronously (posted to the main thread).
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        val z = zoomState.value!!
        if (ratio < z.minZoomRatio || ratio > z.maxZoomRatio) return Futures.immediateFailedFuture(IllegalArgumentException("zoom $ratio out of range"))
        zoomState.postValue(Zoom(ratio, z.minZoomRatio, z.maxZoomRatio))
        return Futures.immediateFuture(null)
    }
    override fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
        torchState.postValue(if (torch) 1 else 0)
        return Futures.immediateFuture(null)
    }
}
