package com.drataro.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drataro.app.PushService
import com.drataro.app.data.Session
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 隐私政策同意状态：持久化在本地，按协议版本判定是否需要重新确认。 */
object Privacy {
    private const val FILE = "pms-privacy"
    private const val KEY = "agreed"
    private const val KEY_AT = "agreedAt"
    // 协议版本：启动时本地记录的版本不等于此项即要求重新同意。
    private const val VERSION = "v1.1"
    /**
     * Compose state, so observing UI recomposes on change; only init and setAgreed write it.
     */
    var agreed by mutableStateOf(false); private set
    private var prefs: SharedPreferences? = null
    fun init(ctx: Context) {
        // Application context keeps this singleton from holding an Activity.
        prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // 存了 KEY 且版本号等于当前才算同意，其余（旧版本/未记录版本）按未确认重走弹窗。
        agreed = prefs?.getBoolean(KEY, false) == true && prefs?.getString("version", "") == VERSION
    }
    /** 撤回同意：清除持久化与内存态、停止推送，并登出。 */
    fun revoke(ctx: Context) {
        setAgreed(ctx, false)
        Session.logout()
    }

    /**
     * Before init, prefs is null and only the in-memory flag changes.
     */
    fun setAgreed(ctx: Context, v: Boolean) {
        agreed = v
        // The first apply is Kotlin's scope function on the editor; the trailing apply() writes
        // asynchronously.
        prefs?.edit()?.putBoolean(KEY, v)?.apply {
            if (v) {
                putString(KEY_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
                // This is the value init compares against VERSION on the next start.
                putString("version", VERSION)
            } else remove(KEY_AT)
        }?.apply()
        // 撤回同意 → 停止推送与消息中心。
        if (!v) { runCatching { PushService.stop(ctx) }; runCatching { MessageCenter.stop(ctx) } }
    }
}
