/*
 * Session keeps the process-wide login state as Compose-observable values and saves the server
 * address, token, user and grants to the "pms" SharedPreferences. The Retrofit Api is built lazily
 * and cached; its interceptor adds the current bearer token to every request and posts a logout
 * when any request other than login gets a 401. init must run first, because every method that
 * writes preferences uses prefs. setServer drops the cached Api so the next access rebuilds it
 * against the new base URL. errorMessage turns thrown failures into the text shown to the user.
 */
package com.drataro.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.drataro.app.VivoPush
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 进程级会话：服务器地址、token、字典、常用选项。Compose 自动订阅这些 mutableState。 */
object Session {
    /**
     * Assigned only in init; login, logout, setServer, applyGrants and refreshMe all write through
     * it.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context
    private val gson = Gson()

    var serverUrl by mutableStateOf("")
        private set
    var token by mutableStateOf<String?>(null)
        private set
    var user by mutableStateOf<UserInfo?>(null)
        private set
    var dicts by mutableStateOf(Dicts())
    var users by mutableStateOf<List<UserBrief>>(emptyList())

    /** 当前登录人若在用户选项名单中则返回其 id，否则返回 null */
    val meAsStaff: Int?
        get() {
            val me = user?.id ?: return null
            return if (users.any { it.id == me }) me else null
        }
    /** 角色 → 授权页键。 */
    var grants by mutableStateOf<Map<String, List<String>>>(emptyMap())
        private set

    /**
     * A null value forces build() on the next api access; setServer sets it to null when the
     * address changes.
     */
    private var _api: Api? = null
    /** 首次取用时构建并缓存 */
    val api: Api
        get() = _api ?: build().also { _api = it }

    /** 启动时恢复会话；server 优先取 assets 中 app.properties 的地址，否则取已保存的地址。 */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        prefs = ctx.getSharedPreferences("pms", Context.MODE_PRIVATE)
        // If app.properties is missing or unreadable, the result is null. Otherwise the value
        // comes from the first line that starts with "server=".
        val fixed = runCatching {
            ctx.assets.open("app.properties").bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .firstOrNull { it.startsWith("server=") }
                    ?.substringAfter("=")?.trim()
            }
        }.getOrNull()
        // A blank asset value counts as absent. The saved "server" preference is used next, then
        // an empty string.
        val chosen = (fixed?.takeIf { it.isNotBlank() }
            ?: prefs.getString("server", "")
            ?: "")
        serverUrl = normalize(chosen)
        // 把生效地址回写保存
        if (serverUrl.isNotBlank()) prefs.edit().putString("server", serverUrl).apply()
        token = prefs.getString("token", null)
        user = prefs.getString("user", null)?.let { runCatching { gson.fromJson(it, UserInfo::class.java) }.getOrNull() }
        // A stored value that cannot be parsed gives an empty map, so allows denies every key for
        // non-ADMIN roles.
        grants = prefs.getString("grants", null)
            ?.let { runCatching { gson.fromJson<Map<String, List<String>>>(it, object : TypeToken<Map<String, List<String>>>() {}.type) }.getOrNull() }
            ?: emptyMap()
    }

    /** 设置服务器地址；地址变化时丢弃旧 API，下次取用再重建 */
    fun setServer(url: String) {
        val n = normalize(url)
        // An unchanged address keeps the existing Api and its connection settings.
        if (n != serverUrl) {
            serverUrl = n
            prefs.edit().putString("server", n).apply()
            _api = null
        }
    }

    fun login(resp: LoginResp) {
        token = resp.token
        user = resp.user
        prefs.edit().putString("token", resp.token).putString("user", gson.toJson(resp.user)).apply()
    }

    fun logout() {
        // 先记下旧 token 与地址，供推送解绑使用
        val tk = token
        val server = serverUrl
        token = null
        user = null
        prefs.edit().remove("token").remove("user").apply()
        // The address and token were captured before clearing, so this call still gets the old
        // session's values.
        if (::app.isInitialized) VivoPush.drop(app, server, tk)
    }

    fun hasRole(vararg roles: String): Boolean {
        val r = user?.roles ?: return false
        // ADMIN matches regardless of the requested roles, even when none are passed.
        if (r.contains("ADMIN")) return true
        return roles.any { it in r }
    }

    /** 按角色的授权判定某能力键；ADMIN 全量放行。 */
    fun allows(key: String): Boolean {
        val r = user?.roles ?: return false
        if (r.contains("ADMIN")) return true
        // For example, roles ["A"] with grants {"A": ["x"]} makes allows("x") true and allows("y")
        // false.
        return r.any { grants[it]?.contains(key) == true }
    }

    fun applyGrants(next: Map<String, List<String>>) {
        grants = next
        prefs.edit().putString("grants", gson.toJson(next)).apply()
    }

    /** 加载字典、用户选项与权限勾选；权限拉取独立容错。 */
    suspend fun loadBase() {
        // Failures from dicts or userOptions propagate to the caller. A failed permissions call is
        // swallowed and leaves the previous grants in place.
        dicts = api.dicts()
        users = api.userOptions()
        runCatching { api.permissions() }.getOrNull()?.let { applyGrants(it.grants) }
    }

    /** 基础数据未载入（users/dicts 缺失） */
    val baseMissing: Boolean get() = users.isEmpty() || dicts.stages.isEmpty()

    suspend fun refreshMe() {
        val u = api.me()
        // 请求期间若已登出（token 被清空），丢弃响应，避免旧会话写回
        if (token == null) return
        user = u
        prefs.edit().putString("user", gson.toJson(u)).apply()
    }

    /** 带 token 的媒体文件地址（可选缩略图 / 下载） */
    fun mediaUrl(id: Int, thumb: Boolean = false, download: Boolean = false): String {
        val t = StringBuilder("?token=").append(token.orEmpty())
        if (thumb) t.append("&thumb=1")
        if (download) t.append("&download=1")
        return "${serverUrl}api/media/$id/file$t"
    }

    private fun normalize(url: String): String {
        var s = url.trim()
        if (s.isEmpty()) return ""
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        return s.trimEnd('/').removeSuffix("/api").let { "$it/" }
    }

    private fun build(): Api {
        val http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder().apply {
                    // The token is read on each request, so login and logout take effect without
                    // rebuilding the client.
                    token?.let { header("Authorization", "Bearer $it") }
                }.build()
                val resp = chain.proceed(req)
                // 登录请求的 401 交给调用方处理，其余 401 回主线程登出
                if (resp.code == 401 && !chain.request().url.encodedPath.endsWith("/auth/login")) {
                    // The interceptor runs on an OkHttp thread, so the state writes are posted to
                    // the main looper. Several concurrent 401 responses each post their own
                    // logout.
                    Handler(Looper.getMainLooper()).post { logout() }
                }
                resp
            }
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
        // An empty address falls back to localhost so that Retrofit accepts the base URL. The
        // resulting Api stays cached until setServer changes the address.
        val base = (if (serverUrl.isEmpty()) "http://localhost/" else serverUrl) + "api/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }
}

/** 把异常翻译成给用户看的提示文本 */
fun errorMessage(e: Throwable): String = when (e) {
    is HttpException -> {
        // A failure reading the error body yields null.
        val raw = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        // This reads only a top-level "message" field. A body that is not a JSON object, or whose
        // array items are not strings, yields null.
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
            // These texts appear only when the body gave no usable message.
            401 -> "登录已过期，请重新登录"
            403 -> "没有权限"
            else -> "请求失败（${e.code()}）"
        }
    }
    is IOException -> "无法连接服务器：${e.message ?: ""}"
    else -> e.message ?: e.toString()
}
