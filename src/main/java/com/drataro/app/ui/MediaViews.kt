/*
 * Shows uploaded media and collects new media for upload. MediaGrid lays out thumbnails through
 * Thumb. Tapping a FILE item passes its URL to another app through openFile, and tapping any other
 * kind opens the full-screen MediaViewer, which plays videos with VideoPlayer. PhotoBoard keeps
 * only images and videos and shows either an empty prompt or a larger grid. MediaPicker gathers
 * Uris from the camera, the gallery or the document picker; each one goes into state.items at once
 * as an UploadItem and is uploaded in the process-wide uploadScope, which writes progress, the
 * resulting media or an error back onto that item for the grid to read.
 */
package com.drataro.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.drataro.app.data.Media
import com.drataro.app.data.Session
import com.drataro.app.data.errorMessage
import com.drataro.app.data.uploadUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

/** 通用缩略图网格：点图片全屏预览，点文件用系统打开 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MediaGrid(media: List<Media>, size: Int = 76) {
    // Returning before any remember call means an empty list creates no state and draws nothing,
    // not even the padding.
    if (media.isEmpty()) return
    // Holds the tapped non-file item; while it is non-null a viewer dialog is composed below the
    // grid, and dismissing sets it back to null.
    var viewing by remember { mutableStateOf<Media?>(null) }
    val ctx = LocalContext.current
    FlowRow(
        Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only kind "FILE" goes to openFile; every other kind, IMAGE and VIDEO included, sets
        // viewing.
        media.forEach { m ->
            Thumb(m, size = size, onClick = {
                if (m.kind == "FILE") openFile(ctx, m) else viewing = m
            })
        }
    }
    viewing?.let { m -> MediaViewer(m) { viewing = null } }
}

/**
 * Renders either a stored Media or a local Uri still being uploaded. When both are given, as in
 * MediaPicker after an upload finishes, media decides the branch.
 */
@Composable
private fun Thumb(media: Media?, uri: Uri? = null, size: Int, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFEEF1F6))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // With a Media, only the kind decides. With only a Uri, anything isVideoUri does not flag
        // counts as an image, so a picked document of another type is also handed to AsyncImage.
        val isImage = when {
            media != null -> media.kind == "IMAGE"
            uri != null -> isVideoUri(uri).not()
            else -> false
        }
        when {
            // uri is preferred over the server URL, so a picker item keeps showing its local copy
            // after media is set. media!! is reached only when uri is null, and then isImage can
            // be true only because media was non-null.
            isImage -> AsyncImage(
                model = uri ?: Session.mediaUrl(media!!.id),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // When thumbPath is set, the picture comes from mediaUrl with its second argument true
            // and a PlayCircle icon is drawn over it; otherwise only a grey camcorder icon shows.
            media?.kind == "VIDEO" -> {
                if (media.thumbPath != null) {
                    AsyncImage(
                        model = Session.mediaUrl(media.id, true),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Icon(Icons.Default.PlayCircle, null,
                        modifier = Modifier.size(28.dp), tint = Color.White)
                } else {
                    Icon(Icons.Default.Videocam, null, tint = Color.Gray)
                }
            }
            // Reached for a Uri that isVideoUri flagged, and also when media and uri are both
            // null.
            media == null -> {
                // 待上传的视频
                Icon(Icons.Default.Videocam, null, tint = Color.Gray)
            }
            else -> Column(
                Modifier.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.Description, null, tint = Brand)
                Text(media.originalName ?: "文件", fontSize = 10.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Text heuristic: a content Uri containing "video", or a captured "cap_123.mp4" from captureUri,
 * counts as video. A Uri with neither, even a video one, counts as an image.
 */
private fun isVideoUri(uri: Uri): Boolean =
    uri.toString().contains("video") || uri.toString().endsWith(".mp4")

/** 照片留存板块 */
@Composable
fun PhotoBoard(media: List<Media>, onAdd: () -> Unit) {
    // FILE items are dropped, so a list that holds only files shows the empty placeholder.
    val shown = media.filter { it.kind == "IMAGE" || it.kind == "VIDEO" }
    Column(
        Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("照片", fontSize = 16.sp, modifier = Modifier.weight(1f))
            // The link text depends only on whether anything is shown; both texts call onAdd.
            Text(
                if (shown.isEmpty()) "添加" else "添加照片",
                color = Brand, fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onAdd).padding(6.dp)
            )
        }
        // The placeholder box is clickable too and calls the same onAdd as the header link; with
        // items present, the grid uses 132dp thumbnails instead of the default 76dp.
        if (shown.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().height(148.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF4F6F8))
                    .clickable(onClick = onAdd),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.PhotoCamera, null, modifier = Modifier.size(32.dp), tint = Brand)
                    Text("还没有照片", color = Color.Gray, fontSize = 14.sp,
                        modifier = Modifier.padding(top = 6.dp))
                    Text("点这里拍照，或从相册选择", color = Color.Gray, fontSize = 12.sp)
                }
            }
        } else MediaGrid(shown, size = 132)
    }
}

/**
 * Builds a URL with mediaUrl, passing m.kind == "FILE" as the third argument, and fires
 * ACTION_VIEW on it.
 */
fun openFile(ctx: Context, m: Media) {
    val uri = Uri.parse(Session.mediaUrl(m.id, false, m.kind == "FILE"))
    val i = Intent(Intent.ACTION_VIEW, uri)
    // If no activity handles the Uri, startActivity throws; runCatching turns that into a toast
    // instead of a crash.
    runCatching { ctx.startActivity(i) }.onFailure {
        toast(ctx, "没有可以打开该文件的应用")
    }
}

/**
 * Full-screen black dialog. usePlatformDefaultWidth = false lets the box span the whole width, and
 * a tap anywhere on it dismisses the dialog.
 */
@Composable
fun MediaViewer(m: Media, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // Only VIDEO plays; every other kind is loaded as an image and fitted inside the
            // screen without cropping.
            if (m.kind == "VIDEO") {
                VideoPlayer(Session.mediaUrl(m.id))
            } else {
                AsyncImage(
                    model = Session.mediaUrl(m.id),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * The player is keyed on url, so a new url builds a new ExoPlayer. The DisposableEffect keyed on
 * that player returns releaseOnDispose(player) as its dispose result, which runs when the player
 * changes or this leaves composition.
 */
@Composable
fun VideoPlayer(url: String) {
    val ctx = LocalContext.current
    // prepare() starts loading right away, and playWhenReady = true starts playback as soon as
    // enough is buffered.
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { releaseOnDispose(player) }
    // The PlayerView is built once by the factory and attached to the player remembered at that
    // time; it has a fixed height of 360dp.
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player } },
        modifier = Modifier.fillMaxWidth().height(360.dp)
    )
}

/** 全局 scope：横竖屏重建不丢协程，上传能持续到完成 */
private val uploadScope = CoroutineScope(
    SupervisorJob() + Dispatchers.Main.immediate
)

/**
 * 媒体选择器：拍照、录像、从系统相册多选（最多 9 个），allowFile 时还能选文件。
 * watermark=true 时，加入的每一项先在 IO 线程加水印再上传，code 一并交给水印。
 * asViewModel=true 且有 ViewModelStoreOwner 时，状态放在 ViewModel 里。
 */
@Composable
fun rememberMediaPicker(asViewModel: Boolean = false): MediaPickerState =
    if (asViewModel && LocalViewModelStoreOwner.current != null)
        /**
         * Here the state lives in a MediaPickerHolder ViewModel scoped to the current owner, so it
         * outlives recreation on rotation. Otherwise plain remember keeps it only while this stays
         * in composition.
         */
        viewModel<MediaPickerHolder>().state
    else remember { MediaPickerState() }

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MediaPicker(
    state: MediaPickerState,
    allowFile: Boolean = false,
    allowCamera: Boolean = true,
    watermark: Boolean = false,
    code: String? = null
) {
    val ctx = LocalContext.current
    // The upload coroutines run in uploadScope and can outlast this screen, so they capture the
    // application context rather than the Activity.
    val appCtx = ctx.applicationContext
    // Saveable, so the Uri handed to the camera app survives activity recreation and the result
    // callback can still add it.
    var camUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Plain remember: after recreation it is lost, and a permission granted then runs no action.
    var pendingAfterPerm by remember { mutableStateOf<(() -> Unit)?>(null) }

    /** 加一项：立即进列表（转圈），之后独立协程跑加水印+上传。
     *  加水印放 IO 线程，主线程只负责把项加进列表。 */
    fun add(uri: Uri) {
        // The item enters state.items before its job starts, so the grid shows it at once and the
        // cancellation check below can find it.
        val item = UploadItem(uri)
        state.items.add(item)
        item.job = uploadScope.launch {
            try {
                // With watermark on, the stamping block from stampSource runs on Dispatchers.IO
                // and its result is uploaded instead of the original Uri.
                val target = if (watermark) withContext(Dispatchers.IO, stampSource(appCtx, uri, code)) else uri
                // The callback writes each progress value onto the item for the ring; on success
                // media is set, which ends the uploading state.
                item.media = uploadUri(appCtx, target) { f -> item.progress = f }
            } catch (e: CancellationException) {
                // 已从列表移除（手动删）= 用户主动放弃，不留错；
                // 还在列表里 = 被中断，提示重新选择
                if (item in state.items) {
                    item.error = "上传被中断，请重新选择"
                    toast(appCtx, "上传被中断，请重新选择")
                }
                // Rethrowing lets the coroutine finish as cancelled instead of as completed.
                throw e
            } catch (e: OutOfMemoryError) {
                item.error = "文件太大，手机内存不够"
                toast(appCtx, "上传失败：" + item.error)
            } catch (e: Exception) {
                item.error = errorMessage(e)
                toast(appCtx, "上传失败：" + item.error)
            }
        }
    }

    // Both camera contracts report only a Boolean; the saved camUri says where the result was
    // written, and ok = false adds nothing.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        camUri?.let { if (ok) add(it) }
    }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        camUri?.let { if (ok) add(it) }
    }
    // Caps a single pick at 9 items. Each launch appends, so repeated picks can grow the list past
    // 9.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9)  // 照片和录像都能选
    ) { uris -> uris.forEach { add(it) } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        it.forEach { u -> add(u) }
    }
    // pendingAfterPerm is cleared on both grant and denial, so a stale action never runs on a
    // later result.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingAfterPerm?.invoke() else toast(ctx, "需要相机权限")
        pendingAfterPerm = null
    }

    // With permission already granted, the action runs at once; otherwise it is parked and runs
    // only from the askCamera callback.
    fun withCamera(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) action()
        else { pendingAfterPerm = action; askCamera.launch(Manifest.permission.CAMERA) }
    }

    Column(Modifier.padding(vertical = 4.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (allowCamera) {
                OutlinedButton(onClick = {
                    withCamera {
                        // Each press makes a new timestamped file and stores its Uri before
                        // launching, so the callback adds the Uri of that shot.
                        val u = captureUri(ctx, "jpg"); camUri = u; takePhoto.launch(u)
                    }
                }) { Text("拍照") }
                OutlinedButton(onClick = {
                    withCamera {
                        val u = captureUri(ctx, "mp4"); camUri = u; takeVideo.launch(u)
                    }
                }) { Text("录像") }
            }
            OutlinedButton(onClick = {
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }) { Text("相册") }
            if (allowFile)
                OutlinedButton(onClick = {
                    pickFile.launch(arrayOf("*/*"))
                }) { Text("文件") }
        }
        if (state.items.isNotEmpty()) {
            FlowRow(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each item is in one of three states: uploading (no media and no error), done
                // (media set) or failed (error set).
                state.items.forEach { item ->
                    Box {
                        // The empty click handler means tapping a picker thumbnail does nothing;
                        // only the close icon acts.
                        Thumb(item.media, item.uri, 76) {}
                        if (item.media == null && item.error == null) {  // 上传中：进度环
                            Box(Modifier.size(76.dp).background(Color(0x66000000)),
                                contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    progress = { item.progress },  // 上传进度
                                    modifier = Modifier.size(32.dp), color = Color.White
                                )
                            }
                        }
                        if (item.error != null) {  // 上传失败：红底提示，等你手动删
                            Text("失败", color = Color.White, fontSize = 11.sp,
                                modifier = Modifier.align(Alignment.BottomCenter)
                                    .background(Color.Red).padding(horizontal = 4.dp))
                        }
                        // The close icon is drawn in every state, so an item can be removed while
                        // it uploads, after success, or after failure.
                        Icon(Icons.Default.Close, "移除",
                            modifier = Modifier.align(Alignment.TopEnd).size(20.dp)
                                .background(Color(0x99000000), RoundedCornerShape(10.dp))
                                .clickable { state.remove(item) },
                            tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Only the capture directory is made here (mkdirs does nothing if it exists); the camera app
 * writes the file through the returned Uri. The authority is the package name plus ".files", so
 * for a package named com.example it is "com.example.files", and it must match a FileProvider
 * declaration that covers this cache path.
 */
private fun captureUri(ctx: Context, ext: String): Uri {
    val dir = File(ctx.cacheDir, "capture").apply { mkdirs() }
    val f = File(dir, "cap_${System.currentTimeMillis()}.$ext")
    return FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
}
