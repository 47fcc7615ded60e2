/*
 * Checks the server for a newer app version, lets the user download it, and hands the verified APK
 * to the system installer. AppUpdate only reads and writes state kept in UpdateCenter (release,
 * progress, readyPath, collapsed, dismissedCode) and draws either a dialog or a bottom progress
 * bar from it. fetchRelease reads the version metadata. downloadApk streams the APK into the cache
 * and checks its size and signature before installApk passes it on as a FileProvider URI.
 * canInstall makes sure the unknown-sources permission is granted first.
 */
package com.drataro.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.drataro.app.BuildConfig
import com.drataro.app.data.Session
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 检查更新。
 *
 *   GET {server}api/app/version             -> { versionCode, versionName, note, size }
 *   GET {server}api/app/download?code={code} -> APK 二进制
 *
 * 发现新版 -> 弹窗问 -> 点"立即升级"才下载；选"稍后"就不再提示这一版。
 * 下载进度画在同一个弹窗里，下完变"安装"，由用户亲手点安装。
 * 下载中弹窗点"收起"缩小成底部小进度条，不挡页面。
 */

/** 服务器地址变化时查一次。 */
@Composable
fun AppUpdate() {
    val ctx = LocalContext.current
    val serverUrl = Session.serverUrl

    // Keyed on serverUrl, so the check runs on first composition and again whenever the server
    // address changes, not on every recomposition.
    LaunchedEffect(serverUrl) { UpdateCenter.check(ctx, false) }

    val release = UpdateCenter.release
    // A negative progress means no download is running; values above 1 are shown below as unknown
    // progress.
    val downloading = UpdateCenter.progress >= 0
    val ready = UpdateCenter.readyPath != null

    // 弹窗：有新版、没忽略、且没缩成小条。
    if (release != null && UpdateCenter.dismissedCode != release.versionCode && !UpdateCenter.collapsed) {
        if (ready) {
            // 下完了：再点一次才装，不替用户决定时机。
            AlertDialog(
                onDismissRequest = { UpdateCenter.collapsed = true },
                confirmButton = {
                    TextButton(onClick = { UpdateCenter.installDownloaded(ctx) }) { Text("安装") }
                },
                dismissButton = { TextButton(onClick = { UpdateCenter.collapsed = true }) { Text("稍后") } },
                title = { Text("新版本已下载") },
                text = { Text("${release.versionName} 已下载完成，可以安装。") },
            )
        } else {
            // Before the download this dialog offers upgrade or later. While downloading,
            // dismissing it or pressing the button only sets collapsed and leaves the download
            // state alone. Dismissing before the download records the versionCode, which the
            // condition above then uses to hide this version.
            AlertDialog(
                onDismissRequest = {
                    if (downloading) UpdateCenter.collapsed = true
                    else UpdateCenter.dismissedCode = release.versionCode
                },
                confirmButton = {
                    if (downloading) TextButton(onClick = { UpdateCenter.collapsed = true }) { Text("收起") }
                    else TextButton(onClick = { UpdateCenter.startUpgrade(ctx, release) }) { Text("立即升级") }
                },
                dismissButton = {
                    if (!downloading) TextButton(onClick = { UpdateCenter.dismissedCode = release.versionCode }) { Text("稍后") }
                },
                title = { Text(if (downloading) "正在下载 ${release.versionName}" else "发现新版本 ${release.versionName}") },
                text = {
                    Column {
                        if (release.note.isNotBlank()) Text(release.note)
                        Text("当前版本 ${BuildConfig.VERSION_NAME}", modifier = Modifier.padding(top = 6.dp))
                        if (downloading) {
                            // Progress is a fraction of the expected size. Example: 2,500,000 of
                            // 10,000,000 bytes gives 0.25 and "已下载 25%". If more bytes arrive than
                            // expected, the value passes 1, and the bar then shows 0 with "正在下载…"
                            // instead of a percentage over 100.
                            val p = UpdateCenter.progress
                            LinearProgressIndicator(
                                progress = { if (p > 1f) 0f else p },
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            )
                            Text(if (p > 1f) "正在下载…" else "已下载 ${(p * 100).toInt()}%", modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                },
            )
        }
    }

    // 收起后的小进度条：钉在底部，不挡页面。下完了也收在这儿，点一下即安装。
    if (UpdateCenter.collapsed && (downloading || ready)) {
        // The full-size Box only serves to pin the Surface to the bottom centre, above the
        // navigation bar.
        Box(Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                    .fillMaxWidth()
                    .clickable {
                        // Tapping installs once the file is ready. During the download it clears
                        // collapsed, which brings the dialog back if the release is still set and
                        // not dismissed.
                        if (ready) UpdateCenter.installDownloaded(ctx) else UpdateCenter.collapsed = false
                    },
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                shadowElevation = 8.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    if (ready) {
                        Text("已下载完成，可以安装", color = Brand, fontWeight = FontWeight.Bold)
                        // release can be null here because the bar's condition does not check it,
                        // so the name falls back to empty.
                        Text("点这里安装 ${release?.versionName.orEmpty()}", modifier = Modifier.padding(top = 2.dp), color = Color.Gray, fontSize = 12.sp)
                    } else {
                        val p = UpdateCenter.progress
                        Row {
                            Text(
                                if (p > 1f) "正在下载…" else "正在下载 ${(p * 100).toInt()}%",
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.Medium,
                            )
                            Text("展开", color = Brand, fontSize = 13.sp)
                        }
                        LinearProgressIndicator(
                            progress = { if (p > 1f) 0f else p },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/** 装包要系统现场授权，没授权先弹设置页。 */
fun canInstall(ctx: Context): Boolean {
    // If the permission is missing, this opens this app's unknown-sources settings page and
    // returns false. The caller has to stop, and the user taps upgrade again after granting.
    if (ctx.packageManager.canRequestPackageInstalls()) return true
    ctx.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    toast(ctx, "请允许本应用安装更新，然后再点一次下载升级")
    return false
}

/** 只查服务器当前版本，不下载安装包。 */
fun fetchRelease(base: String): Release {
    val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    // base must end with a slash, since the path is appended directly. A non-2xx status throws
    // IllegalStateException through error().
    http.newCall(Request.Builder().url("${base}api/app/version").build()).execute().use { resp ->
        if (!resp.isSuccessful) error("版本检查失败")
        // An empty body parses to JSON null, and asJsonObject then throws, so a blank reply fails
        // the check instead of yielding an empty release.
        val j = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
        // These readers treat a missing key and an explicit JSON null alike and return null, so
        // the defaults below apply. A missing size becomes 0, which later turns off the exact-size
        // check in downloadApk.
        fun JsonObject.s(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
        fun JsonObject.i(k: String): Int? = get(k)?.takeIf { !it.isJsonNull }?.asInt
        fun JsonObject.l(k: String): Long? = get(k)?.takeIf { !it.isJsonNull }?.asLong
        return Release(
            versionCode = j.i("versionCode") ?: 0,
            versionName = j.s("versionName") ?: "",
            note = j.s("note").orEmpty(),
            size = j.l("size") ?: 0,
        )
    }
}

/**
 * 下载 APK，只报真实读到的进度。大小和服务器给的不符或过小都视为不完整。
 */
suspend fun downloadApk(ctx: Context, base: String, target: Release, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher, with longer timeouts than the version check because the body is
    // the whole APK.
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    http.newCall(Request.Builder().url("${base}api/app/download?code=${target.versionCode}").build()).execute().use { resp ->
        if (!resp.isSuccessful) error("安装包不存在")
        val body = resp.body ?: error("安装包为空")
        // Bytes go to a .part file, which becomes the .apk only after the size checks, so a
        // partial download never sits at the final path. The fixed names mean each download
        // replaces the previous one.
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val part = File(dir, "pms-update.part")
        val apk = File(dir, "pms-update.apk")
        // contentLength is -1 when the server sends no length, and then the size from the version
        // reply is used. If both are unknown, onProgress is never called.
        val total = body.contentLength().takeIf { it > 0 } ?: target.size
        body.byteStream().use { input ->
            part.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                // done counts bytes actually written. With total 10,000,000 and one 65,536-byte
                // chunk read, onProgress gets about 0.0066.
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    done += n
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
        // The exact-size check applies only when the version reply gave a positive size. The
        // 1024-byte floor below still rejects tiny bodies either way.
        if (target.size > 0 && part.length() != target.size) {
            part.delete()
            error("安装包不完整")
        }
        if (part.length() < 1024) {
            part.delete()
            error("安装包不完整")
        }
        // Any earlier APK is removed first, so the rename does not depend on overwrite behaviour.
        if (apk.exists()) apk.delete()
        if (!part.renameTo(apk)) error("无法保存安装包")
        // The signature is checked on the final file. A mismatch deletes the file, so nothing
        // unverified stays at the path the installer would use.
        if (!signedLikeSelf(ctx, apk)) {
            apk.delete()
            error("安装包签名不符")
        }
        // Any failure above throws IllegalStateException out of this suspend function, so callers
        // receive only a file that passed every check.
        apk
    }
}

/** 安装包须是本应用的包名，并由与当前安装版本相同的证书签名。 */
private fun signedLikeSelf(ctx: Context, apk: File): Boolean {
    val pm = ctx.packageManager
    // From API 28 the signing-certificate API is used. With multiple signers, every signer must
    // match the installed app. With one signer, any certificate in its rotation history that
    // matches the installed app is accepted, so a rotated key still passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
        if (archive.packageName != ctx.packageName) return false
        val info = archive.signingInfo ?: return false
        return if (info.hasMultipleSigners()) {
            val signers = info.apkContentsSigners ?: return false
            signers.isNotEmpty() && signers.all { pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
        } else {
            val history = info.signingCertificateHistory ?: return false
            history.any { pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
        }
    }
    // Before API 28 the deprecated signature arrays are compared as sets. The APK then needs
    // exactly the installed app's signer set, in any order.
    @Suppress("DEPRECATION")
    val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
    if (archive.packageName != ctx.packageName) return false
    @Suppress("DEPRECATION")
    val own = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
    @Suppress("DEPRECATION")
    val theirs = archive.signatures ?: return false
    return theirs.isNotEmpty() && own.toSet() == theirs.toSet()
}

/** 交给系统装包。 */
fun installApk(ctx: Context, file: File) {
    // getUriForFile throws IllegalArgumentException unless this authority matches a declared
    // FileProvider whose paths cover the updates cache directory.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read-URI grant lets the installer open the content URI, and NEW_TASK allows
            // starting from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    )
}
