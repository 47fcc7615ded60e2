package com.drataro.app.data

import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.HttpException

/** 把异常翻译成给用户看的提示文本 */
fun errorMessage(e: Throwable): String = when (e) {
    is HttpException -> {
        // A failure reading the error body yields null.
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val serverMsg = raw?.let {
            runCatching {
                val el = JsonParser.parseString(it).asJsonObject.get("message")
                // Server "message" may be a string or an array; array items are joined with "；".
                if (el?.isJsonArray == true) el.asJsonArray.joinToString("；") { m -> m.asString }
                else el?.asString
            }.getOrNull()
        }
        // A blank, missing or unparseable server message falls back to status-code text.
        if (!serverMsg.isNullOrBlank()) serverMsg else when (e.code()) {
            401 -> "登录已过期，请重新登录"
            403 -> "没有权限"
            else -> "请求失败（${e.code()}）"
        }
    }
    is IOException -> "无法连接服务器：${e.message ?: ""}"
    else -> e.message ?: e.toString()
}
