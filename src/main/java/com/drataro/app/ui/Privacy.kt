/*
 * Keeps privacy-consent state in private SharedPreferences and exposes it as Compose state.
 * Consent is valid only when the stored flag is true and the stored version equals VERSION. `init`
 * must run before `setAgreed` for changes to be written to disk. Withdrawing consent stops push
 * and the message center, and `revoke` also logs out. PrivacyGate draws the consent screen from a
 * header, a scrolling summary and fixed buttons. Agreeing is handed to the caller's callback,
 * while disagreeing opens a dialog that can end the app's task.
 */
package com.drataro.app.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.PushService
import com.drataro.app.R
import com.drataro.app.data.Session
import com.drataro.app.ui.screens.openPrivacyPolicy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 隐私政策同意状态：持久化在本地，按协议版本判定是否需要重新确认。 */
object Privacy {
    /**
     * The preferences file is opened with MODE_PRIVATE, so only this app can read it.
     */
    private const val FILE = "pms-privacy"
    private const val KEY = "agreed"
    private const val KEY_AT = "agreedAt"
    // 协议版本：启动时本地记录的版本不等于此项即要求重新同意。
    private const val VERSION = "v1.1"
    /**
     * This is Compose state, so any composable that reads it recomposes when it changes. The
     * setter is private, so only `init` and `setAgreed` can change it.
     */
    var agreed by mutableStateOf(false); private set
    /**
     * Stays null until `init` runs. Before then, every null-safe edit in `setAgreed` is skipped,
     * and only the in-memory flag and the service stops take effect.
     */
    private var prefs: SharedPreferences? = null
    fun init(ctx: Context) {
        // `init` must be called before `setAgreed` for consent to persist across launches.
        prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // 存了 KEY 且版本号等于当前才算同意，其余（旧版本/未记录版本）按未确认重走弹窗。
        agreed = prefs?.getBoolean(KEY, false) == true && prefs?.getString("version", "") == VERSION
    }
    /** 撤回同意：清除持久化与内存态、停止推送，并登出。 */
    fun revoke(ctx: Context) {
        // `setAgreed(false)` runs first, so the flag is cleared and push is stopped before the
        // session logs out.
        setAgreed(ctx, false)
        Session.logout()
    }

    /**
     * With v = true, this writes `agreed` = true, an `agreedAt` timestamp and `version` = VERSION.
     * With v = false, it writes `agreed` = false and removes `agreedAt` but leaves `version` in
     * place. `init` still reads that state as not agreed, because the flag is false.
     */
    fun setAgreed(ctx: Context, v: Boolean) {
        agreed = v
        // The first `apply` is Kotlin's scope function and returns the same Editor. The trailing
        // `?.apply()` is `SharedPreferences.Editor.apply`, which commits the edits asynchronously.
        prefs?.edit()?.putBoolean(KEY, v)?.apply {
            if (v) {
                // The timestamp is formatted in the device's default time zone, which is the
                // behaviour of SimpleDateFormat when no zone is set.
                putString(KEY_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
                // `init` compares this stored version against VERSION. If VERSION changes, the
                // next `init` yields false and the gate is shown again.
                putString("version", VERSION)
            } else remove(KEY_AT)
        }?.apply()
        // 撤回同意 → 停止推送与消息中心。
        if (!v) { runCatching { PushService.stop(ctx) }; runCatching { MessageCenter.stop(ctx) } }
    }
}

/**
 * 隐私政策引导页：
 * - "同意并继续" -> 回调 onAgree
 * - "不同意" -> 弹框告知未同意将无法使用应用，确认后直接退出
 */
@Composable
fun PrivacyGate(onAgree: () -> Unit) {
    // The context is used both to open the full policy and to finish the Activity.
    val context = LocalContext.current
    // `remember` keeps the dialog flag across recompositions, but not across configuration
    // changes, because it is not `rememberSaveable`.
    var showExitDialog by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        // This column stacks three parts: the brand header, a weighted scrolling body and a fixed
        // button area.
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部品牌区
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 28.dp, end = 28.dp, top = 44.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null content description marks the logo as decorative for accessibility
                // services.
                Image(
                    painterResource(R.drawable.ic_launcher),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp)
                )
                Text(
                    "项目管理",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    color = Brand,
                    modifier = Modifier.padding(top = 12.dp)
                )
                Text(
                    "示例科技集团",
                    fontSize = 12.sp,
                    color = Color.Gray,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // 滚动正文（协议 + 隐私政策摘要）
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 24.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    "用户协议与隐私政策",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 26.dp, bottom = 10.dp)
                )
                Text(
                    "欢迎使用「项目管理」。本应用是企业内部管理工具，不面向公众开放注册，账号由你所在企业的管理员创建。\n\n在使用前，请阅读并了解我们的《隐私政策》，它说明了我们收集哪些信息、用于什么目的、如何保护，以及你享有的权利。",
                    fontSize = 14.sp,
                    color = Color(0xFF444B54),
                    lineHeight = 23.sp
                )

                // 隐私政策摘要
                Section("我们需要的信息")
                Text(
                    "· 账号：用户名、姓名、角色权限，用于登录与业务留痕\n" +
                        "· 业务数据：项目、样品、物料、文档等你主动录入的内容\n" +
                        "· 设备与日志：设备型号、应用版本号、操作日志，用于故障排查与安全审计",
                    fontSize = 13.5.sp,
                    color = Color(0xFF4B5563),
                    lineHeight = 22.sp
                )
                Section("我们会向你申请的权限")
                PermissionRow("相机", "仅在你主动点击「扫码」或「拍照」时申请，用于识别二维码和拍照留证")
                PermissionRow("通知", "在你登录后申请，用于推送待审核、审核结果与新任务提醒")
                Text(
                    "本应用不申请定位、通讯录、短信、通话记录、日历、存储等权限，也不读取与此无关的信息。",
                    fontSize = 13.sp,
                    color = Color(0xFF6B7280),
                    lineHeight = 21.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Section("你的权利")
                Text(
                    "你可以随时在本应用「设置 → 应用 → 项目管理 → 权限」中关闭已授予的权限；也可以点击页面底部「不同意」，此时本应用将不会收集任何信息，并直接退出。\n\n完整的收集范围、存储期限、共享情况与联系方式，请点击下方《隐私政策》查看全文。",
                    fontSize = 13.5.sp,
                    color = Color(0xFF4B5563),
                    lineHeight = 22.sp
                )

                // Opens the full policy text through `openPrivacyPolicy`, using the composition's
                // context.
                TextButton(
                    onClick = { openPrivacyPolicy(context) },
                    modifier = Modifier.padding(top = 6.dp)
                ) { Text("查看《隐私政策》全文", color = Brand, fontSize = 13.sp) }
                // Leaves space under the link so it does not sit against the divider when the body
                // is scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }

            // 底部按钮区
            HorizontalDivider(color = Color(0xFFEEF0F3))
            // The buttons sit outside the scrolling column, so they stay visible however long the
            // body text is.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp)) {
                // PrivacyGate never calls `Privacy.setAgreed` itself; saving consent is left to
                // `onAgree`.
                Button(
                    onClick = onAgree,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("同意并继续") }
                // Disagreeing only opens the confirmation dialog; nothing is stored or stopped
                // here.
                TextButton(
                    onClick = { showExitDialog = true },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("不同意", color = Color.Gray, fontSize = 11.sp) }
            }
        }
    }

    // 不同意确认弹框
    if (showExitDialog) {
        // Tapping outside or pressing back just hides the dialog and leaves the gate showing. On
        // confirm, the task is finished only when the context is an Activity. Otherwise the dialog
        // closes and nothing else happens.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { Text("提示", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "若不同意我们的隐私保护政策，您将无法使用本应用的正常功能。",
                    fontSize = 13.5.sp,
                    lineHeight = 21.sp
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    // 直接退出应用：关闭当前 Activity 所属任务栈
                    (context as? Activity)?.finishAffinity()
                }) { Text("退出应用", color = Brand) }
            },
            dismissButton = {
                TextButton(onClick = { showExitDialog = false }) {
                    // Continue using only closes the dialog and returns the user to the gate.
                    Text("继续使用", color = Color.Gray)
                }
            }
        )
    }
}

/**
 * Draws a section heading whose top padding separates it from the previous block of text.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF1F2329),
        modifier = Modifier.padding(top = 22.dp, bottom = 8.dp)
    )
}

@Composable
private fun PermissionRow(name: String, desc: String) {
    // Top alignment keeps the bullet level with the first line of the name when the description
    // wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A 6dp box with 3dp corner radius is drawn as a circular bullet. The 3dp top padding
        // lowers it toward the first text line.
        Box(
            modifier = Modifier
                .padding(top = 3.dp)
                .size(6.dp)
                .background(Brand, RoundedCornerShape(3.dp))
        )
        // The 9dp spacer sets the gap between the bullet and the text column.
        Spacer(Modifier.width(9.dp))
        // The name is stacked above its description; only the description sets a line height for
        // wrapped text.
        Column {
            Text(name, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, color = Color(0xFF374151))
            Text(desc, fontSize = 12.5.sp, color = Color(0xFF6B7280), lineHeight = 20.sp)
        }
    }
}
