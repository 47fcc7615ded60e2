/*
 * Holds app-wide update state as Compose state so that any screen can observe it, and drives a
 * three-step flow. First, check asks the server for a release and sets release when its
 * versionCode is higher than this build's. Next, startUpgrade downloads the APK on an app-level
 * scope, updating progress and then setting readyPath. Finally, installDownloaded passes that file
 * to installApk. The values installing, progress >= 0 and readyPath != null act as shared busy
 * guards, so checks, downloads and installs do not overlap.
 */
package com.drataro.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drataro.app.BuildConfig
import com.drataro.app.data.Session
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * 应用更新中心（全局单例）：更新检测、下载进度与安装流程。
 */
object UpdateCenter {
    /** 待更新的版本。 */
    var release by mutableStateOf<Release?>(null)

    /** 已关闭弹窗的 versionCode。 */
    var dismissedCode by mutableStateOf(0)

    /** 下载进度 0f..1f；-1f = 未在下载。 */
    var progress by mutableFloatStateOf(-1f)

    /** 下载进度是否收起。 */
    var collapsed by mutableStateOf(false)

    /** 已下载好的 APK 路径；非 null 表示新版本已就绪、等待安装。 */
    var readyPath by mutableStateOf<String?>(null)

    /**
     * SupervisorJob keeps one failed download from cancelling the scope for later launches, and
     * Main.immediate runs launched code on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // 同一时刻只允许一次更新检查。
    private val gate = Mutex()
    // 正把 APK 交给系统安装器期间为 true，此时不再启动检查或下载。
    private var installing = false

    /**
     * 向服务器查询更新。发现新版本时设置 [release]（除非正在安装或正在下载/已下好）；
     * 已是最新或检查失败时仅在 [manual] 为 true 时给出提示。
     */
    suspend fun check(ctx: Context, manual: Boolean) {
        // tryLock makes a second concurrent check return at once instead of waiting for the first.
        if (!gate.tryLock()) {
            if (manual) ctx.toast("正在处理更新，请稍候")
            return
        }
        try {
            // 下载或安装进行中时不再检查；若新版已下好，手动点击会把它重新展开。
            if (installing || progress >= 0f || readyPath != null) {
                if (manual && readyPath != null) collapsed = false
                else if (manual) ctx.toast("正在更新，请不要重复操作")
                return
            }
            val base = Session.serverUrl
            if (base.isBlank()) {
                if (manual) ctx.toast("请先填写服务器地址")
                return
            }
            // Fetch errors end the check here, and the finally block still releases gate.
            val r = try {
                withContext(Dispatchers.IO) { fetchRelease(base) }
            } catch (e: Exception) {
                if (manual) ctx.toast("检查失败：${e.message ?: "无法连接服务器"}")
                return
            }
            // Only a versionCode above this build's sets release. An equal or lower code counts as
            // current.
            if (r.versionCode > BuildConfig.VERSION_CODE) {
                // installing is tested again because it may have changed while the fetch was
                // suspended.
                if (!installing) {
                    dismissedCode = 0 // 重新探测到新版 → 解除关闭状态
                    release = r
                }
            } else if (manual) ctx.toast("已是最新版本 ${BuildConfig.VERSION_NAME}")
        } finally {
            gate.unlock()
        }
    }

    /**
     * 开始下载 [target]。下载挂在应用级 [scope] 上，不随页面销毁而停止。
     */
    fun startUpgrade(ctx: Context, target: Release) {
        // 已下好、正等待安装时不再下载，只把进度重新展开。
        if (readyPath != null) { collapsed = false; return }
        if (installing || progress >= 0f) {
            // 已在下载或安装中，仅收起进度。
            collapsed = true
            return
        }
        if (!canInstall(ctx)) return // 未获安装权限时不下载。
        // 2f lies outside the 0..1 progress range, but it still counts as busy in the guards at
        // the top of check and startUpgrade until the first progress callback replaces it.
        progress = 2f  // 占住守卫，表示下载已开始。
        collapsed = true
        scope.launch {
            // 下载前再检查一次，若服务器上有更新的版本则改下它。
            val fresh = runCatching {
                // runCatching makes a failed re-check fall back to target instead of aborting the
                // download.
                withContext(Dispatchers.IO) { fetchRelease(Session.serverUrl) }
            }.getOrNull()
            // With target 12 and fresh 13, version 13 is downloaded and shown as release; if fresh
            // is 12 or null, target is kept.
            val chosen = if (fresh != null && fresh.versionCode > target.versionCode) { release = fresh; fresh } else target
            try {
                val file = downloadApk(ctx, Session.serverUrl, chosen) { f -> progress = f }
                // progress returns to -1 before readyPath is set, so from then on readyPath alone
                // marks the download as ready.
                progress = -1f
                readyPath = file.absolutePath
                collapsed = false          // 下载完成，展开等待安装
            } catch (e: Exception) {
                // Resetting progress frees the guards so a later check or startUpgrade can run
                // again, and readyPath stays null.
                progress = -1f
                collapsed = false
                ctx.toast("下载失败：${e.message ?: "请检查网络"}")
            }
        }
    }

    /**
     * 把已下好的 APK 交给系统安装器。
     */
    fun installDownloaded(ctx: Context) {
        val path = readyPath ?: return
        if (installing) return        // 重复点击：安装已在交接中，忽略。
        if (!canInstall(ctx)) return  // 未获安装权限时不安装。
        // installing is true only while installApk runs, and readyPath stays set afterwards.
        installing = true
        installApk(ctx, File(path))
        installing = false
    }
}
