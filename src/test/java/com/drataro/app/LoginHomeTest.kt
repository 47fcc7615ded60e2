/*
 * Drives MainActivity under Robolectric through the privacy gate, login and logout, the home
 * lists, the overflow menu, audit message badges and notifications, the push service and in-app
 * updates, using AppTest's server lifecycle and UI helpers. Most tests first prepare data over
 * HTTP as PM, have the auditor approve it, and then log in with loginAs, which agrees on the gate
 * only while Privacy.agreed is false. UpdateCenter and MessageCenter keep state outside the
 * activity, so a @Before clears them for each test. releaseDir builds the release directory the
 * server is started with, and SignedPm supplies the certificate check that the update path needs.
 */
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

/** Issue 4: privacy gate, login, home, menu, messages, push and update, driven through MainActivity. */
class LoginHomeTest : AppTest() {
    /**
     * The server is started on a release of versionCode 60 named 1.56.0, so a manual check here
     * reports 已是最新版本 1.56.0.
     */
    override val releases = releaseDir(60, "1.56.0")
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * These UpdateCenter fields hold the offered release, the downloaded path, the progress, the
     * dismissed code and the collapsed flag across activities, so each one is cleared for every
     * test.
     */
    @Before fun resetUpdate() {
        UpdateCenter.release = null; UpdateCenter.readyPath = null; UpdateCenter.progress = -1f
        UpdateCenter.dismissedCode = 0; UpdateCenter.collapsed = false
        MessageCenter.stop(app)   // its state is process-wide: drop what an earlier test left
    }

    // ---------- jobs ----------

    @Test fun privacyGateAgreeOrStay() {
        // Refusing first shows a second choice, and 继续使用 returns to the agreement screen.
        rule.onNodeWithText("不同意").performClick()
        rule.onNodeWithText("继续使用").performClick()
        rule.onNodeWithText("同意并继续").assertExists()
        rule.onNodeWithText("同意并继续").performClick()
        rule.onNodeWithText("我已阅读并同意").assertExists()
        // After a recreate the agreement is remembered: Privacy.agreed is true and the login
        // screen shows without the gate.
        restart()
        assertTrue(Privacy.agreed)
        rule.onNodeWithText("我已阅读并同意").assertExists()
        rule.onNodeWithText("同意并继续").assertDoesNotExist()
    }

    @Test fun revokeFromMenuThenDisagreeExits() {
        loginAs(PM)
        // Draining the stopped-service queue first means the later wait sees only a stop caused by
        // the revoke.
        drain { shadowOf(app).nextStoppedService }
        menu("撤回隐私同意")
        waitForText("同意并继续")
        // Revoking logs out, stops PushService and empties the notice list.
        assertNull(Session.token)
        untilService(stopped = true)
        assertEquals(0, MessageCenter.notices.size)
        rule.onNodeWithText("不同意").performClick()
        rule.onNodeWithText("退出应用").performClick()
        // Disagreeing after the revoke offers 退出应用, which finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun loginAndLogout() {
        agreeOnGate()
        val button = rule.onNodeWithText("登录")
        // 登录 stays disabled until both fields are filled and the agreement box is ticked.
        button.assertIsNotEnabled()
        rule.onNodeWithText("账号").performTextReplacement(PM)
        rule.onNodeWithText("密码").performTextReplacement("wrong1")
        button.assertIsNotEnabled()
        rule.onNodeWithText("我已阅读并同意").performClick()
        button.assertIsEnabled().performClick()
        // A wrong password shows the server's message and leaves no token.
        until { ShadowToast.showedToast("用户名或密码错误") }
        assertNull(Session.token)
        rule.onNodeWithText("密码").performTextReplacement(PASSWORD)
        button.performClick()
        waitForText("我的项目")
        // A successful login loads the dictionaries and the user list into Session.
        assertTrue(Session.dicts.stages.isNotEmpty() && Session.users.isNotEmpty())
        restart() // the token is kept in prefs
        waitForText("我的项目")
        // A 401 on a later call logs out: a fresh server does not know this token.
        val other = PmsServer(releases).start()
        Session.setServer(other.url)
        rule.onNodeWithText("我的任务").performClick()
        waitForText("我已阅读并同意")
        assertNull(Session.token)
        other.stop()
        // Session is pointed back at the first server, whose store still knows PM, before logging
        // in again.
        Session.setServer(server.url)
        loginAs(PM)
        menu("退出登录")
        waitForText("我已阅读并同意")
        assertNull(Session.token)
    }

    @Test fun home() {
        // Creates two projects and a task on 星河项目's root sample assigned to PM, then approves
        // every pending audit so that all of them show after login.
        val star = project("星河项目", "XH-01", "QR-0001")
        project("北斗项目", "BD-02")
        val root = star["root"].asJsonObject["id"].asInt
        call(PM, "POST", "samples/$root/tasks", mapOf("title" to "跌落测试", "assigneeId" to userId(PM)))
        approveAll()
        loginAs(PM)
        waitForText("星河项目")
        rule.onNodeWithText("北斗项目").assertExists()
        rule.onNodeWithText("全部项目").performClick()
        rule.onNodeWithText("关键字").performTextReplacement("北斗")
        // The 北斗 keyword filter hides 星河项目 in 全部项目.
        until { !has("星河项目") && has("北斗项目") }
        rule.onNodeWithText("我的任务").performClick()
        waitForText("跌落测试")
        rule.onNodeWithText("0%").assertExists()
        rule.onNodeWithText("任务推进").performClick()
        rule.onNodeWithText("进度（%）").performTextReplacement("40.5")   // the field offers a decimal keyboard
        rule.onNodeWithText("说明").performTextReplacement("完成一半")
        rule.onNodeWithText("提交").performClick()
        // The 40.5 entered above is shown as 40%, so the fraction is dropped from the shown
        // progress.
        waitForText("40%")
        assertTrue(ShadowToast.showedToast("进度已更新"))
        // Clicking the task card opens its sample, whose page shows 时间线.
        rule.onNodeWithText("跌落测试").performClick()   // the task opens its sample
        waitForText("时间线")
        back()
        waitForText("我的项目")
        rule.onNodeWithText("我的项目").performClick()
        waitForText("XH-01")
        // The project row opens its page, which shows 产品树.
        rule.onNodeWithText("星河项目").performClick()    // the project row opens its page
        waitForText("产品树")
    }

    @Test fun menuPasswordPolicyAndNotifySettings() {
        loginAs(PM)
        menu("修改密码")
        // A wrong old password fails with 原密码不正确; the dialog stays open, and the retry replaces
        // the old-password field with the right one.
        rule.onNodeWithText("原密码").performTextReplacement("000000")
        rule.onNodeWithText("新密码").performTextReplacement("654321")
        rule.onNodeWithText("确定").performClick()
        until { ShadowToast.showedToast("原密码不正确") }
        rule.onNodeWithText("原密码").performTextReplacement(PASSWORD)
        rule.onNodeWithText("确定").performClick()
        until { ShadowToast.showedToast("密码已修改") }
        // After a successful change the dialog closes.
        rule.onNodeWithText("修改密码").assertDoesNotExist()
        // Activities started earlier are drained, so started below holds only the intents from the
        // two menu rows.
        drain { shadowOf(app).nextStartedActivity }
        menu("隐私协议")
        menu("消息通知设置")
        val started = drain { shadowOf(app).nextStartedActivity }
        // The privacy row sends a view intent for the policy page, and the notification row opens
        // this app's notification settings.
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == "https://app.example/privacy.html" })
        assertTrue(started.any { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS && it.getStringExtra(Settings.EXTRA_APP_PACKAGE) == app.packageName })
        // Logging out and back in with 654321 proves that the new password was stored.
        menu("退出登录")
        loginAs(PM, "654321")
    }

    @Test fun messages() {
        loginAs(AUDITOR)
        // The project is created after login and left pending; after resume, pendingUnread must
        // reach 1.
        project("雷达项目", approve = false)
        resume()
        until { MessageCenter.pendingUnread == 1 }
        rule.onNodeWithText("1").assertExists()   // badge on the audits button
        // title reads the single posted notification, so exactly one notification must exist.
        assertEquals("待审核：立项：雷达项目", title())
        rule.onNodeWithContentDescription("审核").performClick()
        waitForText("立项：雷达项目")
        // Opening the audit marks it read both in MessageCenter and in the server's inbox.
        rule.onNodeWithText("立项：雷达项目").performClick()
        until { MessageCenter.pendingUnread == 0 }
        val inbox = call(AUDITOR, "GET", "audits/inbox").asJsonObject
        assertEquals(0, inbox["unread"].asInt)
        back()   // from the project page through the audits to home
        waitForText("待我审核")
        back()
        menu("退出登录")
        // Logging out empties the notice list and leaves no posted notifications.
        until { MessageCenter.notices.isEmpty() && notifications().isEmpty() }
    }

    @Test fun pushServiceAndVivo() {
        loginAs(ENGINEER)   // not a vivo device: nothing registered
        // drain collects every started service, so the check does not depend on the order in which
        // services started.
        assertTrue(drain { shadowOf(app).nextStartedService }.any { it.component?.className == PushService::class.java.name })
        // With a manufacturer other than vivo, no device registration reaches the server.
        assertTrue(devices().isEmpty())
        resume()
        // Resuming starts PushService again.
        assertTrue(drain { shadowOf(app).nextStartedService }.any { it.component?.className == PushService::class.java.name })
        menu("退出登录")
        assertTrue(drain { shadowOf(app).nextStoppedService }.any { it.component?.className == PushService::class.java.name })
        // Once the manufacturer is vivo, login registers the regId saved in the vivo_push prefs
        // under the key of the engineer's id and "vivo".
        ShadowBuild.setManufacturer("vivo")
        loginAs(ENGINEER)
        until { devices().isNotEmpty() }
        val regId = app.getSharedPreferences("vivo_push", Context.MODE_PRIVATE).getString("regId", null)
        assertEquals(mapOf((userId(ENGINEER) to "vivo") to regId), devices())
        // The registration is removed from the server after logout.
        menu("退出登录")   // the old token drops the registration
        until { devices().isEmpty() }
    }

    /**
     * SignedPm answers hasSigningCertificate for the signature check made during this test.
     */
    @Test @Config(shadows = [SignedPm::class], qualifiers = "h1000dp") fun update() {
        agreeOnGate()
        manualCheck()
        assertTrue(ShadowToast.showedToast("已是最新版本 1.56.0"))
        val dir = releaseDir(61, "1.57.0")
        server.stop(); server = PmsServer(dir).start(); Session.setServer(server.url)   // auto check on a new server
        waitForText("发现新版本 1.57.0")
        rule.onNodeWithText("修复问题").assertExists()
        // 稍后 hides the offer, and manualCheck brings it back.
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("发现新版本 1.57.0").assertDoesNotExist()
        manualCheck()
        // Without the install permission the settings page opens and nothing is downloaded.
        drain { shadowOf(app).nextStartedActivity }
        rule.onNodeWithText("立即升级").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Allowing package installs and giving the installed package the signer ours prepares a
        // matching signature for the last download.
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("ours")
        val apk = File(app.cacheDir, "updates/pms-update.apk")
        // A file longer than the release said is incomplete.
        val served = File(dir, "app-61.apk").apply { appendBytes(ByteArray(10)) }
        // download clicks 立即升级, waits for the refusal toast, and then waits for the button to
        // return.
        download("下载失败：安装包不完整")
        // Cutting the file back to its first 4096 bytes restores the length and the bytes
        // releaseDir wrote.
        served.writeBytes(served.readBytes().copyOf(4096))
        // Signed by someone else: refused and deleted.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing("theirs") })
        download("下载失败：安装包签名不符")
        assertTrue(!apk.exists())
        // With a matching signer the download completes and the install offer appears.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing("ours") })
        rule.onNodeWithText("立即升级").performClick()
        waitForText("新版本已下载")
        rule.onNodeWithText("安装").performClick()
        // The install intent views the apk through a content URI of authority
        // com.drataro.app.files and grants read permission on it.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.drataro.app.files", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The kept file has exactly the served 4096 bytes.
        assertEquals(4096L, apk.length())
    }

    // ---------- rules ----------

    @Test fun applicantGetsResultNotice() {
        loginAs(PM)
        project("天线项目")   // approved by the auditor
        resume()
        // For the applicant, the approved creation is one unread result, and nothing is pending.
        until { MessageCenter.mineUnread == 1 && MessageCenter.pendingUnread == 0 }
        assertEquals("已通过：立项：天线项目", title())
        // A second resume must not post the same notice again; settle gives a late call time to
        // finish before the notifications are counted.
        resume()   // a notice already seen is not posted again
        settle()
        assertEquals(1, notifications().size)
    }

    @Test @Config(qualifiers = "h1000dp") fun menuRowsFollowRoleAndPermission() {
        val rows = listOf("提交新项目", "管理员后台", "供应商名录")
        // For each user, only the restricted rows in shown appear, while 检查更新 appears for every
        // user.
        for ((user, shown) in listOf(ENGINEER to listOf<String>(), PROCUREMENT to listOf("供应商名录"), ADMIN to rows)) {
            loginAs(user)
            rule.onNodeWithContentDescription("更多").performClick()
            rule.onNodeWithText("检查更新").assertExists()
            // The message names the user and the row, so a failure points at the case.
            rows.forEach { assertEquals("$user $it", it in shown, has(it)) }
            // Each round logs out through the open menu so that the next user can log in.
            rule.onNodeWithText("退出登录").performClick()
            waitForText("我已阅读并同意")
        }
    }

    @Test fun pushServiceRefreshesWhileRunning() {
        loginAs(AUDITOR)
        MessageCenter.stop(rule.activity)   // only the service polls from here
        project("一号", approve = false)
        // Building and creating the service directly runs its onCreate, after which pendingUnread
        // reaches 1 for 一号.
        val service = Robolectric.buildService(PushService::class.java).create()
        until { MessageCenter.pendingUnread == 1 }
        project("二号", approve = false)
        // Advancing the main looper by one PERIOD_MS lets the running service poll again and count
        // 二号.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(PushService.PERIOD_MS))
        until { MessageCenter.pendingUnread == 2 }
        // Once the service is destroyed, a further period brings no poll, so 三号 leaves the count
        // at 2; the sleep and idle give any stray call time to land first.
        service.destroy()
        project("三号", approve = false)
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(PushService.PERIOD_MS))
        Thread.sleep(300); rule.waitForIdle()
        assertEquals(2, MessageCenter.pendingUnread)
    }

    // ---------- helpers ----------

    /** Agrees on the privacy gate as a user does, then logs in through the login screen. */
    private fun agreeOnGate() {
        // Returns at once when consent is already stored, as it is after a restart.
        if (Privacy.agreed) return
        rule.onNodeWithText("同意并继续").performClick()
        waitForText("我已阅读并同意")
    }

    /**
     * Logs in through the screen and waits for home.
     */
    private fun loginAs(user: String, pass: String = PASSWORD) { agreeOnGate(); login(user, pass); waitForText("我的项目") }

    /** Lets calls in flight land before checking that nothing more happened. */
    private fun settle() { repeat(5) { Thread.sleep(100); ShadowLooper.idleMainLooper(); rule.mainClock.advanceTimeByFrame() } }

    /**
     * Waits for 我的项目 first, so the 更多 button is looked for on the home screen.
     */
    private fun menu(row: String) {
        waitForText("我的项目")
        rule.onNodeWithContentDescription("更多").performClick()
        waitForText(row)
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
            // Only the lifecycle events are sent, without a real stop and start, so observers of
            // the activity's lifecycle see pause and then resume.
            handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
    }

    /**
     * Drains the stopped or started service queue on each poll until PushService appears in it.
     */
    private fun untilService(stopped: Boolean): Unit = until {
        drain { if (stopped) shadowOf(app).nextStoppedService else shadowOf(app).nextStartedService }
            .any { it.component?.className == PushService::class.java.name }
    }

    /**
     * generateSequence calls next until it returns null, so the queue is emptied into a list; an
     * empty queue gives an empty list.
     */
    private fun <T : Any> drain(next: () -> T?) = generateSequence(next).toList()

    /**
     * single throws unless exactly one notification is posted.
     */
    private fun title() = notifications().single().extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Lists the notifications posted to the shadow NotificationManager.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Finds a user's id by username in the options list; ?. skips entries that have no username.
     */
    private fun userId(name: String) = call(ADMIN, "GET", "users/options").asJsonArray
        .first { it.asJsonObject["username"]?.asString == name }.asJsonObject["id"].asInt

    /**
     * Returns the whole created project object, which home reads root from.
     */
    private fun project(name: String, code: String? = null, qr: String? = null, approve: Boolean = true) =
        call(PM, "POST", "projects", mapOf("name" to name, "code" to code, "qr" to qr)).asJsonObject.also { if (approve) approveAll() }

    /** The vendor registrations the server stand-in holds: (userId, vendor) → token. */
    private fun devices() = storeField("devices") { HashMap(it as Map<*, *>) }

    /**
     * Repeats the check while the result is the busy toast; each round resets toasts and waits for
     * either a toast or the new-version dialog.
     */
    private fun manualCheck() {
        do {
            ShadowToast.reset()
            rule.onNodeWithText("检查更新").performClick()
            until { ShadowToast.getTextOfLatestToast() != null || has("发现新版本 ", substring = true) }
        } while (ShadowToast.showedToast("正在处理更新，请稍候"))
    }

    private fun download(refusal: String) {
        rule.onNodeWithText("立即升级").performClick()
        until { ShadowToast.showedToast(refusal) }
        waitForText("立即升级")
    }

    /**
     * The signature's bytes are who's UTF-8 bytes, so equal names give signers that SignedPm finds
     * equal.
     */
    private fun signing(who: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(who.toByteArray()))) }

    companion object {
        /**
         * Writes a 4096-byte apk and a properties file that gives the code, the name and the note
         * shown in the update offer.
         */
        fun releaseDir(code: Int, name: String): File = Files.createTempDirectory("releases").toFile().also {
            File(it, "app-$code.apk").writeBytes(ByteArray(4096) { i -> i.toByte() })
            File(it, "app-$code.properties").writeText("versionCode=$code\nversionName=$name\nnote=修复问题\n")
        }
    }
}

/** Robolectric has no hasSigningCertificate: answer it from the installed package's signers. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SignedPm : ShadowApplicationPackageManager() {
    /**
     * Compares the bytes of each signer of the installed package with certificate; with no package
     * or no signing info the list is empty and the answer is false.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        getInternalMutablePackageInfo(packageName)?.signingInfo?.apkContentsSigners.orEmpty()
            .any { it.toByteArray().contentEquals(certificate) }
}
