/*
 * Shows a full-screen black scan page that picks one of two bodies based on whether the camera
 * permission is held. If it is held, a CameraScanner fills the screen, and its results go to a
 * handler built from the shared busy, emptyCode, last and hint states plus pick and nav. If it is
 * not held, a consent panel asks for the camera or offers manual entry, and it also shows a
 * settings hint once denied is set. A bottom column overlays both bodies with the current hint
 * bubble and an instruction line. All state lives in MutableState holders passed in by the caller,
 * so writes elsewhere recompose this screen.
 */
package com.drataro.app.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.data.ResolveResp
import com.drataro.app.ui.Brand
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns every MutableState here, and the screen reads and writes them. Reading .value
 * during composition subscribes invoke, so it redraws when the caller or the scan handler changes
 * them.
 */
internal class ScanScreenContent(
    private val scope: CoroutineScope,
    private val pick: Boolean,
    private val nav: NavController,
    private val granted: MutableState<Boolean>,
    private val torch: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val emptyCode: MutableState<ResolveResp?>,
    private val last: MutableState<Pair<String, Long>?>,
    private val hint: MutableState<Pair<String, Boolean>?>,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val manual: MutableState<Boolean>,
    private val denied: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable, for example
     * content(padding).
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(Modifier.padding(pad).fillMaxSize().background(Color.Black)) {
            if (granted.value) {
                // Keyed only on scope, pick and nav, so CameraScanner gets the same callback
                // object across recompositions until one of those three changes.
                val onResult = remember(scope, pick, nav) {
                    scanResultHandler(scope, busy, emptyCode, last, hint, pick, nav)
                }
                // Reading torch here subscribes this branch, so toggling the torch recomposes it
                // and passes the new flag to the scanner.
                val flash = torch.value
                CameraScanner(Modifier.fillMaxSize(), flash, onResult)

            } else {
                // 未授权：明确征得同意，说明用途，可继续授权或改为手动输入。
                Column(Modifier.align(Alignment.Center).padding(horizontal = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.PhotoCamera, null, Modifier.size(46.dp), Color.White.copy(alpha = 0.9f))
                    Text("扫码需要使用相机", Modifier.padding(top = 14.dp), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "相机仅用于识别样品二维码，不会拍照，也不会保存或上传任何照片。你可以随时在系统设置中关闭。",
                        Modifier.padding(top = 8.dp), color = Color.White.copy(alpha = 0.72f), fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                    // Remembered per launcher so the button keeps a stable onClick. launch asks
                    // the system for CAMERA, and the launcher's own callback handles the result.
                    val onRequest = remember(askCamera) {
                        { askCamera.launch(Manifest.permission.CAMERA) }
                    }
                    Button(onRequest, Modifier.padding(top = 20.dp)) { Text("我知道了，开启相机") }
                    // Has no keys, so the lambda captured on first composition stays in use. It
                    // keeps setting the same manual holder.
                    val onManual = remember {
                        { manual.value = true }
                    }
                    TextButton(onManual) { Text("不扫描，手动输入样品编码") }
                    // Stays hidden until the caller sets denied, so the settings path appears only
                    // after a refusal.
                    if (denied.value)
                        Text("未获得相机权限。若没有弹出授权框，请到「设置 → 应用 → 项目管理 → 权限」中开启相机。",
                            Modifier.padding(top = 10.dp), color = Color(0xFFFFB020), fontSize = 12.sp, textAlign = TextAlign.Center)
                }

            }
            // 扫描框
            if (granted.value) {
                // Drawn after the scanner in the same Box, so the 240dp frame sits on top of the
                // camera preview.
                Box(Modifier.align(Alignment.Center).size(240.dp)
                    .border(BorderStroke(3.dp, Color(0xFFFFB020)), RoundedCornerShape(16.dp)))
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null hint shows no bubble. A pair like (msg, true) uses the Brand background,
                // and (msg, false) uses translucent red.
                hint.value?.let { (msg, ok) ->
                    Text(
                        msg,
                        Modifier.background(if (ok) Brand else Color(0xCCD03030), RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White
                    )
                }
                // The wording switches on pick; true is the empty-code label flow.
                Text(
                    if (pick) "把空码标签放进黄框，手机会自动放大" else "小标签放进黄框，手机会自动放大并对焦",
                    Modifier.padding(top = 10.dp), color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp
                )
            }
        }
    }
}
