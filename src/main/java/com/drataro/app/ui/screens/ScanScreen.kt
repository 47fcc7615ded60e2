/*
 * Reads QR codes from the camera or from manual entry and acts on the server's answer for each
 * code. ScanScreen keeps camera permission and the dialog and hint state, and it feeds both camera
 * results and typed codes to a handler built by scanResultHandler. handleScannedCode drops
 * repeated codes, marks the page busy and asks Session.api.resolve about the code. Depending on
 * the answer, it returns the code to the previous page in pick mode, opens the empty-code dialog,
 * navigates to a sample or piece, or sets a hint. CameraScanner requests the camera provider and
 * sets up a single-thread executor inside a DisposableEffect. bindCamera then runs on the main
 * executor to attach the preview and QR analysis to the lifecycle, unless the shared disposed flag
 * is already set.
 */
package com.drataro.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.view.ScaleGestureDetector
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.ResolveResp
import com.drataro.app.data.Session
import com.drataro.app.data.errorMessage
import com.drataro.app.returnScanned
import com.drataro.app.ui.TextInputDialog
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.shortCode
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 扫码页：pick=true 为选码模式（只收空码，结果交回来源页）。 */
@Composable
fun ScanScreen(nav: NavController, pick: Boolean) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // This is a lambda, so each call checks permission again; it is used both to set the starting
    // value of granted and on resume.
    val hasCamera = { ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED }
    val granted = remember { mutableStateOf(hasCamera()) }
    val denied = remember { mutableStateOf(false) }
    val torch = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val emptyCode = remember { mutableStateOf<ResolveResp?>(null) }
    // last holds the last accepted code with its elapsedRealtime timestamp, and hint holds a
    // message with a success flag.
    val last = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val hint = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val manual = remember { mutableStateOf(false) }
    // A refusal sets denied, which shows the text pointing to settings; a later grant clears it.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        denied.value = !ok
    }
    // 从系统设置回来时重新检查相机权限
    DisposableEffect(owner) {
        // This can only switch granted on; a permission revoked while the page is open is not
        // picked up here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && hasCamera()) granted.value = true
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer)
    }
    // 手动输入与相机共用同一个处理
    val onCode = remember(scope, pick, nav) { scanResultHandler(scope, busy, emptyCode, last, hint, pick, nav) }

    Scaffold(topBar = {
        TopBar(if (pick) "扫描空码" else "扫码", onBack = { nav.popBackStack() }) { ScanScreenTopBar(manual, torch) }
    }) { pad ->
        ScanScreenContent(scope, pick, nav, granted, torch, busy, emptyCode, last, hint, askCamera, manual, denied)(pad)
    }

    if (manual.value) {
        // The dialog closes before the code is handed on, so a resulting navigation does not leave
        // it open.
        TextInputDialog("手动输入", "样品编码", required = true, onDismiss = { manual.value = false }) {
            manual.value = false
            onCode(it)
        }
    }
    emptyCode.value?.let { r ->
        val qr = r.code.orEmpty()
        // The empty-code dialog is cleared before navigating, so it is not shown again on return.
        val open = { route: String -> emptyCode.value = null; nav.navigate(route) }
        AlertDialog(
            onDismissRequest = { emptyCode.value = null },
            title = { Text("空码 ${shortCode(r.code)}") },
            text = {
                Column {
                    Text("这是一个还没有使用的码，要用它做什么？")
                    // Each choice passes the unused code to the page it opens.
                    TextButton({ open(Routes.projectNew(qr)) }, Modifier.fillMaxWidth()) { Text("新建项目") }
                    TextButton({ open(Routes.bindRoot(qr)) }, Modifier.fillMaxWidth()) { Text("绑定为产品码") }
                    TextButton({ open(Routes.sampleNew(qr)) }, Modifier.fillMaxWidth()) { Text("登记样品") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ emptyCode.value = null }) { Text("取消") } },
        )
    }
}

internal fun scanResultHandler(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    emptyCode: MutableState<ResolveResp?>,
    last: MutableState<Pair<String, Long>?>,
    hint: MutableState<Pair<String, Boolean>?>,
    pick: Boolean,
    nav: NavController,
): (String) -> Unit = ScanHandler(scope, busy, emptyCode, last, hint, pick, nav)

/** 处理一个识别到的码：忙时或 2 秒内重复的同一码跳过，其余交服务器解析后分流。 */
internal fun handleScannedCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    emptyCode: MutableState<ResolveResp?>,
    last: MutableState<Pair<String, Long>?>,
    hint: MutableState<Pair<String, Boolean>?>,
    pick: Boolean,
    nav: NavController,
    code: String,
) {
    // elapsedRealtime keeps counting steadily and is not affected by wall-clock changes, so the
    // 2-second window cannot be skewed by a clock change.
    val now = SystemClock.elapsedRealtime()
    val prev = last.value
    // Example: code X accepted at 1000 ms, X again at 2500 ms is skipped (1500 < 2000), X at 3100
    // ms is accepted. A different code passes at once unless busy is set. Skipped scans do not
    // update last, so they do not extend the window.
    if (busy.value || (prev != null && prev.first == code && now - prev.second < 2000)) return
    last.value = code to now
    // busy is set before launching, so codes arriving during the request are dropped until the
    // finally block clears it.
    busy.value = true
    scope.launch {
        try {
            val r = Session.api.resolve(code, Build.MODEL, null, null)
            // The order of cases matters. An empty code in pick mode is handled before the plain
            // empty case, and bound codes are rejected in pick mode before the navigation cases,
            // so pick mode never opens a sample.
            when {
                r.result == "EMPTY" && pick -> nav.returnScanned(code)
                r.result == "EMPTY" -> emptyCode.value = r
                // 选码只收空码
                pick && (r.result == "SAMPLE" || r.result == "COPY") -> hint.value = "这个码已经绑定过，请扫一个空码" to false
                r.result == "SAMPLE" -> nav.navigate(Routes.sample(r.sampleId!!))
                r.result == "COPY" -> nav.navigate(Routes.sample(r.sampleId!!, r.copySeq))
                else -> hint.value = (r.message ?: "无法识别的码") to false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page does not show up as an error hint.
            throw e
        } catch (e: Exception) {
            hint.value = errorMessage(e) to false
        } finally {
            // busy is cleared on every outcome, including errors and cancellation.
            busy.value = false
        }
    }
}

/** 相机预览 + 二维码识别；flash 控制手电筒，双指缩放。 */
@Composable
fun CameraScanner(modifier: Modifier, flash: Boolean, onResult: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The same PreviewView is kept across recompositions, so the camera surface stays attached to
    // one view.
    val previewView = remember { PreviewView(ctx) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    // This reads the current value of the camera's zoom-state LiveData, and it is null until a
    // camera is bound.
    val zoomState = remember { derivedStateOf { cameraState.value?.cameraInfo?.zoomState?.value } }
    // The analyzer reads onCode.value at each detection, so it calls the latest onResult without
    // rebinding the camera.
    val onCode = rememberUpdatedState(onResult)
    AndroidView({ previewView }, modifier)
    DisposableEffect(owner) {
        // These refs are shared between the bind runnable and the disposable, so a late provider
        // can see that the page already left.
        val disposed = Ref.BooleanRef()
        val scanner = Ref.ObjectRef<BarcodeScanner?>()
        val executor = Executors.newSingleThreadExecutor()
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor because CameraX binding to a lifecycle must
        // happen on the main thread.
        future.addListener(
            BindCameraRunnable(disposed, future, scanner, executor, this, previewView, cameraState, zoomState, owner, onCode),
            ContextCompat.getMainExecutor(ctx),
        )
        CameraDisposable(disposed, previewView, this, scanner, executor, future)
    }
    // This relaunches when the camera becomes available or flash changes, so a torch turned on
    // before binding is applied once the camera is ready.
    LaunchedEffect(cameraState.value, flash) { cameraState.value?.cameraControl?.enableTorch(flash) }
}

/** 相机就绪后绑定预览与识别；识别器按相机最大倍率自动放大。 */
@Suppress("UNUSED_PARAMETER")
fun bindCamera(
    disposed: Ref.BooleanRef,
    future: ListenableFuture<ProcessCameraProvider>,
    scanner: Ref.ObjectRef<BarcodeScanner?>,
    executor: ExecutorService,
    disposableEffectScope: DisposableEffectScope,
    previewView: PreviewView,
    cameraState: MutableState<Camera?>,
    zoomState: State<ZoomState?>,
    lifecycleOwner: LifecycleOwner,
    onCode: State<(String) -> Unit>,
) {
    // The page may have left before the provider was ready.
    if (disposed.element) return
    // get() does not block here, because the listener runs only after the future completes.
    val provider = future.get()
    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
    // Keeping only the latest frame drops frames while the analyzer is still working on the
    // previous one.
    val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    // Anything already bound is released first, so rebinding does not stack use cases.
    provider.unbindAll()
    val camera = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    cameraState.value = camera
    // The zoom callback applies ML Kit's suggested ratio and returns true to accept it. The
    // maximum falls back to 1f when the zoom state is not yet known, which limits zooming to no
    // enlargement.
    val zoom = ZoomSuggestionOptions.Builder { ratio -> camera.cameraControl.setZoomRatio(ratio); true }
        .setMaxSupportedZoomRatio(zoomState.value?.maxZoomRatio ?: 1f)
        .build()
    val client = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).setZoomSuggestionOptions(zoom).build()
    )
    // The client is stored in the shared ref so the disposal path can reach it.
    scanner.element = client
    analysis.setAnalyzer(executor, QrAnalyzer(client) { onCode.value(it) })
    val detector = ScaleGestureDetector(previewView.context, CameraScaleListener(cameraState))
    // Returning true consumes every touch, so pinch gestures go only to the scale detector.
    previewView.setOnTouchListener { _, ev -> detector.onTouchEvent(ev); true }
}
