package com.drataro.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.drataro.app.data.Session
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.Privacy
import com.drataro.app.ui.UpdateCenter
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.PmsServer

/** Issue 4 (so far): privacy gate, revoke, login and logout, the result notice, driven through MainActivity. */
class LoginHomeTest : AppTest() {
    override val releases = releaseDir(60, "1.56.0")
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun resetUpdate() {
        UpdateCenter.release = null; UpdateCenter.readyPath = null; UpdateCenter.progress = -1f
        UpdateCenter.dismissedCode = 0; UpdateCenter.collapsed = false
        MessageCenter.stop(app)   // its state is process-wide: drop what an earlier test left
    }

    // ---------- jobs ----------

    @Test fun privacyGateAgreeOrStay() {
        rule.onNodeWithText("不同意").performClick()
        rule.onNodeWithText("继续使用").performClick()
        rule.onNodeWithText("同意并继续").assertExists()
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithText("我已阅读并同意").assertExists()
        restart()
        assertTrue(Privacy.agreed)
        rule.onNodeWithText("我已阅读并同意").assertExists()
        rule.onNodeWithText("同意并继续").assertDoesNotExist()
    }

    @Test fun revokeFromMenuThenDisagreeExits() {
        loginAs(PM)
        drain { shadowOf(app).nextStoppedService }
        menu("撤回隐私同意")
        untilText("同意并继续")
        assertNull(Session.token)
        untilService(stopped = true)
        assertEquals(0, MessageCenter.notices.size)
        rule.onNodeWithText("不同意").performClick()
        rule.onNodeWithText("退出应用").performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun loginAndLogout() {
        agreeOnGate()
        val button = rule.onNodeWithText("登录")
        button.assertIsNotEnabled()
        rule.onNodeWithText("账号").performTextReplacement(PM)
        rule.onNodeWithText("密码").performTextReplacement("wrong1")
        button.assertIsNotEnabled()
        rule.onNodeWithText("我已阅读并同意").performClick()
        button.assertIsEnabled().performClick()
        until { ShadowToast.showedToast("用户名或密码错误") }
        assertNull(Session.token)
        rule.onNodeWithText("密码").performTextReplacement(PASSWORD)
        button.performClick()
        untilText("我的项目")
        assertTrue(Session.dicts.stages.isNotEmpty() && Session.users.isNotEmpty())
        restart() // the token is kept in prefs
        untilText("我的项目")
        // A 401 on a later call logs out: a fresh server does not know this token.
        val other = PmsServer(releases).start()
        Session.setServer(other.url)
        rule.onNodeWithText("我的任务").performClick()
        untilText("我已阅读并同意")
        assertNull(Session.token)
        other.stop()
        Session.setServer(server.url)
        loginAs(PM)
        menu("退出登录")
        untilText("我已阅读并同意")
        assertNull(Session.token)
    }

    // ---------- rules ----------

    @Test fun applicantGetsResultNotice() {
        loginAs(PM)
        project("天线项目")   // approved by the auditor
        resume()
        until { MessageCenter.mineUnread == 1 && MessageCenter.pendingUnread == 0 }
        assertEquals("已通过：立项：天线项目", title())
        resume()   // a notice already seen is not posted again
        settle()
        assertEquals(1, notifications().size)
    }

    // ---------- helpers ----------

    /** Waits while running the main looper, where MessageCenter's coroutines resume. */
    private fun until(cond: () -> Boolean): Unit = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); cond() }

    /** Agrees on the privacy gate as a user does, then logs in through the login screen. */
    private fun agreeOnGate() {
        if (Privacy.agreed) return
        rule.onNodeWithText("同意并继续").performClick()
        untilText("我已阅读并同意")
    }

    private fun loginAs(user: String, pass: String = PASSWORD) { agreeOnGate(); login(user, pass); untilText("我的项目") }

    /** Lets calls in flight land before checking that nothing more happened. */
    private fun settle() { repeat(5) { Thread.sleep(100); ShadowLooper.idleMainLooper(); rule.mainClock.advanceTimeByFrame() } }

    private fun untilText(text: String): Unit = until { has(text) }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun menu(row: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(row).performClick()
        rule.waitForIdle()
    }

    /** Recreates the activity as a new start would; Session.init takes app.properties' server again. */
    private fun restart() {
        rule.activityRule.scenario.recreate()
        Session.setServer(server.url)
        rule.waitForIdle()
    }

    /** The activity comes back to the foreground (its lifecycle's pause and resume events). */
    private fun resume() = rule.runOnUiThread {
        (rule.activity.lifecycle as LifecycleRegistry).apply {
            handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
    }

    private fun untilService(stopped: Boolean): Unit = until {
        drain { if (stopped) shadowOf(app).nextStoppedService else shadowOf(app).nextStartedService }
            .any { it.component?.className == PushService::class.java.name }
    }

    private fun <T : Any> drain(next: () -> T?) = generateSequence(next).toList()

    private fun title() = notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun userId(name: String) = call(ADMIN, "GET", "users/options").asJsonArray
        .first { it.asJsonObject["username"]?.asString == name }.asJsonObject["id"].asInt

    private fun project(name: String, code: String? = null, qr: String? = null, approve: Boolean = true) =
        call(PM, "POST", "projects", mapOf("name" to name, "code" to code, "qr" to qr)).asJsonObject.also { if (approve) approveAll() }

    /** The vendor registrations the server stand-in holds: (userId, vendor) → token. */
    private fun devices(): Map<*, *> {
        val store = PmsServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        return synchronized(store) { HashMap(store.javaClass.getDeclaredField("devices").apply { isAccessible = true }.get(store) as Map<*, *>) }
    }

    private fun manualCheck() {
        do {
            ShadowToast.reset()
            rule.onNodeWithText("检查更新").performClick()
            until { ShadowToast.getTextOfLatestToast() != null || has("发现新版本") }
        } while (ShadowToast.showedToast("正在处理更新，请稍候"))
    }

    private fun download(refusal: String) {
        rule.onNodeWithText("立即升级").performClick()
        until { ShadowToast.showedToast(refusal) }
        untilText("立即升级")
    }

    private fun signing(who: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(who.toByteArray()))) }

    companion object {
        fun releaseDir(code: Int, name: String): File = Files.createTempDirectory("releases").toFile().also {
            File(it, "app-$code.apk").writeBytes(ByteArray(4096) { i -> i.toByte() })
            File(it, "app-$code.properties").writeText("versionCode=$code\nversionName=$name\nnote=修复问题\n")
        }
    }
}

/** Robolectric has no hasSigningCertificate: answer it from the installed package's signers. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedPm : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners.orEmpty()
            .any { it.toByteArray().contentEquals(certificate) }
}
