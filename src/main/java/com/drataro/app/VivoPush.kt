package com.drataro.app

import android.content.Context
import android.os.Build
import com.drataro.app.data.Session
import com.vivo.push.PushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/** vivo 系统推送：仅在 vivo 设备上开启厂商推送，并把 regId 登记到服务器；登出时用旧地址与旧 token 解绑。 */
object VivoPush {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val isVivo get() = Build.MANUFACTURER.equals("vivo", ignoreCase = true)

    fun start(ctx: Context) {
        if (!isVivo) return
        val client = PushClient.getInstance(ctx)
        client.turnOnPush { state ->
            // state 0 = 开启成功；登记失败下次启动/回到前台再试
            val regId = client.getRegId()
            if (state == 0 && regId != null) scope.launch {
                runCatching { Session.api.registerPush(mapOf("vendor" to "vivo", "token" to regId)) }
            }
        }
    }

    fun drop(app: Context, server: String, token: String?) {
        if (!isVivo || token == null) return
        PushClient.getInstance(app).turnOffPush { }
        // Session 已清空 token，这里直接用旧地址与旧 token 请求
        scope.launch {
            runCatching {
                OkHttpClient().newCall(
                    Request.Builder().url("${server}api/push/device?vendor=vivo").delete()
                        .header("Authorization", "Bearer $token").build()
                ).execute().close()
            }
        }
    }
}
