package com.drataro.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drataro.app.data.Session
import com.drataro.app.ui.Privacy
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PmsServer

/** MainActivity under Robolectric against an in-process server stand-in on a free port. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /** A standard test dispatcher resumes Compose's coroutines on the main thread after a call, as a device does. */
    @get:Rule val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
    lateinit var server: PmsServer
    open val releases = File("stubs/server/releases")

    @Before fun startServer() {
        server = PmsServer(releases).start()
        Session.setServer(server.url)
    }

    /** The activity closes first, so that no call of its screen is left to fail against a stopped server. */
    @After fun stopServer() {
        rule.activityRule.scenario.close()
        server.stop()
    }

    fun agree() {
        waitForText("同意并继续")
        rule.onNodeWithText("同意并继续").performClick()
        waitForText("我已阅读并同意")
    }

    /** Logs in through the login screen and waits for home. */
    fun login(user: String, pass: String = PASSWORD) {
        if (!Privacy.agreed) agree()
        rule.onNodeWithText("账号").performTextReplacement(user)
        rule.onNodeWithText("密码").performTextReplacement(pass)
        rule.onNodeWithText("我已阅读并同意").performClick()
        rule.onNodeWithText("登录").performClick()
        waitForText("我的项目")
    }

    /** Waits for [condition], running the main looper too (Dispatchers.Main work lands there). */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    fun waitForText(text: String) = until { has(text, substring = true) }

    fun has(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitExact(text: String) = until { has(text) }

    fun waitGone(text: String, substring: Boolean = false) = until { !has(text, substring) }

    /** Waits for the exact [text], then clicks it. */
    fun tap(text: String) {
        waitExact(text)
        rule.onNodeWithText(text).performClick()
    }

    fun tapIcon(description: String) {
        until { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(description).performClick()
    }

    /** A tab of a scrollable row, which may lie outside the screen: its click action is invoked. */
    fun tab(text: String) {
        waitForText(text)
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    fun toast(text: String) = until { ShadowToast.showedToast(text) }

    /** Calls the server stand-in as [user] over HTTP, outside the app (setup and checks). */
    fun call(user: String, method: String, path: String, body: Any? = null): JsonElement {
        val token = send(null, "POST", "auth/login", mapOf("username" to user, "password" to PASSWORD))
            .asJsonObject["token"].asString
        return send(token, method, path, body)
    }

    /** Approves, as the auditor, every audit waiting for a decision. */
    fun approveAll() {
        call(AUDITOR, "GET", "audits/pending").asJsonArray.forEach {
            call(AUDITOR, "POST", "audits/${it.asJsonObject["id"].asInt}/approve", mapOf("comment" to ""))
        }
    }

    /** A field of the server stand-in's state, read by [read] under the stand-in's lock (checks only). */
    fun <T> storeField(name: String, read: (Any?) -> T): T {
        val store = PmsServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        return synchronized(store) { read(store.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(store)) }
    }

    private fun send(token: String?, method: String, path: String, body: Any?): JsonElement {
        val req = Request.Builder().url(server.url + "api/" + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) }
                ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody())
        token?.let { req.header("Authorization", "Bearer $it") }
        OkHttpClient().newCall(req.build()).execute().use {
            val text = it.body?.string().orEmpty()
            check(it.isSuccessful) { "$method $path: ${it.code} $text" }
            return JsonParser.parseString(text.ifEmpty { "null" })
        }
    }

    companion object {
        const val PASSWORD = "123456"
        const val ADMIN = "admin"
        const val PM = "pm"
        const val ENGINEER = "engineer"
        const val AUDITOR = "auditor"
        const val FINANCE = "finance"
        const val PROCUREMENT = "procurement"
    }
}
