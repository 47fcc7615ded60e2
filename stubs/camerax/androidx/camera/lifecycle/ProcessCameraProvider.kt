// Stand-in for androidx.camera:camera-lifecycle, which is not served to this build. Only the members
// the app calls: the provider is available at once and binds use cases to the stand-in device's one
// back camera (androidx.camera.core.DeviceCamera), which delivers no frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DeviceCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val camera = DeviceCamera()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera = camera

    fun unbindAll() {}

    companion object {
        private val instance = ProcessCameraProvider()
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
