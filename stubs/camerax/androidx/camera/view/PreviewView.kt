// Stand-in for androidx.camera:camera-view, which is not served to this build. Only the members the
// app calls: a plain view that offers a surface provider and shows nothing, since the stand-in
// camera delivers no frames.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
