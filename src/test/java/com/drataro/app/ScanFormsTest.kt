/*
 * Drives the app's scan-code and registration screens with Compose test rules, then reads back
 * what the server stored. Each test first builds projects and samples over HTTP as the PM, using
 * `call` and `approveAll`. It then logs in and walks the screens with `click`, `type`, `choose`
 * and `enterCode`, each of which waits for its text before acting. Gallery and camera picks are
 * faked by `answer`, which replies to the activity the app last started. The reply carries a
 * content URI that `served` backs with a byte stream, and with the `Gallery` provider for the
 * file's name and size.
 */
package com.drataro.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Issue 5: scan by manual entry, the pick round trip, the registration forms and media upload. */
@Config(qualifiers = "h2000dp")
class ScanFormsTest : AppTest() {
    // ---- set-up over HTTP (as the PM; audits approved by the auditor) ----
    private fun project(name: String, root: String? = null): Int {
        // The new project is approved before any root is bound, so the root request meets an
        // approved project. The root is named "<project>-根", which is the text the tests later
        // pick as the parent node.
        val id = call(PM, "POST", "projects", mapOf("name" to name)).asJsonObject["id"].asInt
        approveAll()
        if (root != null) call(PM, "POST", "projects/$id/root", mapOf("qr" to root, "name" to "$name-根"))
        return id
    }
    private fun get(path: String) = call(PM, "GET", path).asJsonObject
    private fun rootOf(pid: Int) = get("projects/$pid")["root"].asJsonObject["id"].asInt
    /**
     * Approves right after creating, so the sample is already approved when the UI lists it.
     */
    private fun sample(pid: Int, parent: Int, qr: String, name: String): Int =
        call(PM, "POST", "samples", mapOf("projectId" to pid, "parentId" to parent, "qr" to qr, "name" to name))
            .asJsonObject["id"].asInt.also { approveAll() }

    // ---- driving the app ----
    private fun click(text: String) { waitExact(text); rule.onAllNodesWithText(text).onFirst().performClick(); rule.waitForIdle() }
    /**
     * Replaces the whole field content, so any earlier text in the field is dropped.
     */
    private fun type(label: String, value: String) { waitExact(label); rule.onNodeWithText(label).performTextReplacement(value) }
    private fun choose(label: String, option: String) {
        // The option is matched as a substring and the first match is clicked, so an option label
        // that only contains the given text still works.
        click(label); waitForText(option); rule.onAllNodesWithText(option, substring = true).onFirst().performClick(); rule.waitForIdle()
    }
    private fun openScan() {
        tapIcon("扫码"); waitForText("手动输入")
    }
    private fun enterCode(code: String) {
        // Waits for the manual-entry link before clicking it. Without the wait, the scan screen
        // may not be composed yet.
        waitForText("不扫描，手动输入样品编码")
        click("不扫描，手动输入样品编码")
        rule.onNodeWithText("样品编码").performTextReplacement(code)
        click("确定")
    }
    private fun openProject(name: String) { waitForText(name); click(name); waitForText("扫码登记节点") }

    /** Answers the picker or camera activity the app just started. */
    private fun answer(data: Intent?) {
        val sa = shadowOf(rule.activity)
        // Takes the last intent the activity started for a result. `receiveResult` then hands that
        // intent back with RESULT_OK and the given data, as a real picker would.
        val started = sa.nextStartedActivityForResult
        sa.receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }
    private fun served(uri: Uri, size: Long? = null, open: () -> InputStream): Uri {
        // Registers the jpg and mp4 extension types, so type lookups for the test URIs give
        // image/jpeg and video/mp4 rather than nothing.
        MimeTypeMap.getSingleton().let { shadowOf(it).addExtensionMimeTypeMapping("jpg", "image/jpeg"); shadowOf(it).addExtensionMimeTypeMapping("mp4", "video/mp4") }
        // Every open of the URI calls the supplier again. A test can therefore return different
        // streams on different opens.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { open() }
        // A missing size stays null, so the provider reports no size for that file.
        Gallery.sizes[uri] = size
        // Creates a Gallery under the URI's authority, so name and size queries for these URIs
        // reach it.
        Robolectric.buildContentProvider(Gallery::class.java).create(uri.authority)
        return uri
    }

    /** The picked files' provider: answers their name and size as a gallery does. */
    class Gallery : ContentProvider() {
        /**
         * Kept in the companion, so every Gallery instance and every test share one map keyed by
         * URI. Entries are never removed.
         */
        companion object { val sizes = mutableMapOf<Uri, Long?>() }
        /**
         * Projection, selection and sort order are ignored. The result is always one row: the
         * URI's last path segment as the display name, and the size from `sizes` (null if the map
         * has none).
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, sizes[uri])) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
    private fun mediaBytes(id: Int): ByteArray {
        // Logs in again over HTTP for a fresh token. The file route is then read with the token as
        // a query parameter rather than a header.
        val token = call(PM, "POST", "auth/login", mapOf("username" to PM, "password" to PASSWORD)).asJsonObject["token"].asString
        return OkHttpClient().newCall(Request.Builder().url("${server.url}api/media/$id/file?token=$token").build()).execute().body!!.bytes()
    }
    /**
     * Takes the sample with the highest id in the project as the newest one.
     */
    private fun newestSample(pid: Int) = call(PM, "GET", "samples?projectId=$pid").asJsonObject["list"].asJsonArray.maxOf { it.asJsonObject["id"].asInt }

    // ---- one test per job ----
    @Test fun pickFromProjectDetailBringsTheCodeBackIntoNewSample() {
        project("挂码项目", root = "QR-0001")
        login(PM); openProject("挂码项目")
        click("扫码登记节点"); waitForText("扫描空码")
        enterCode("QR-0001")
        // QR-0001 is already the project's root code, so entering it in empty-code mode is
        // refused, and the flow stays on the scan screen.
        waitForText("这个码已经绑定过，请扫一个空码")
        enterCode("QR-0005")
        waitForText("登记样品"); waitForText("PMS QR0005"); waitForText("挂码项目")
        // the new-sample QR row scans again in pick mode
        click("PMS QR0005"); enterCode("QR-0006"); waitForText("PMS QR0006")
    }

    /**
     * The name is typed with spaces on both sides, and the assertion below expects the stored name
     * without them.
     */
    @Test fun newProjectWithScannedCodeGoesToAudit() {
        login(PM); openScan()
        enterCode("QR-0007"); click("新建项目")
        waitForText("产品码：QR-0007")
        // Submitting is blocked until the required name is filled in.
        rule.onNodeWithText("提交立项").assertIsNotEnabled()
        type("项目名称 *", "  新立项  "); type("预算（元）", "3000")
        click("提交立项")
        waitForText("立项审核中")
        val proj = call(PM, "GET", "projects?status=PENDING").asJsonArray.single().asJsonObject
        assertEquals("新立项", proj["name"].asString); assertEquals(3000.0, proj["budget"].asDouble, 0.0)
        assertEquals("PENDING", proj["status"].asString)
    }

    @Test fun bindProductCodeToProjectWithoutRoot() {
        project("有根项目", root = "QR-0001"); val pid = project("无根项目")
        login(PM); openScan()
        enterCode("QR-0008"); click("绑定为产品码")
        click("项目 *")
        // A project that already has a root is not offered as a target for a new product code.
        assertTrue(rule.onAllNodesWithText("有根项目").fetchSemanticsNodes().isEmpty())
        click("无根项目")
        // Clicks the first toggleable node. The server check below shows it set the binding to
        // ARRIVED.
        rule.onNode(isToggleable()).performClick()
        click("绑定为产品码")
        waitForText("扫码登记节点")
        assertEquals("ARRIVED", get("projects/$pid")["root"].asJsonObject["arrival"].asString)
    }

    @Test fun registerSampleUnderNodeWithStampedPhoto() {
        val pid = project("登记项目", root = "QR-0001")
        // 2048 bytes of a fixed repeating pattern. The assertion at the end only needs to see that
        // the stored file differs from them.
        val jpeg = ByteArray(2048) { (it % 251).toByte() }
        login(PM); openScan()
        enterCode("QR-0009"); click("登记样品")
        choose("项目 *", "登记项目")
        choose("挂在哪个节点下面 *", "登记项目-根")
        type("名称 *", "电源板")
        click("状态")
        // The scrap status is not among the choices when a new sample is registered.
        assertTrue(rule.onAllNodesWithText("已报废").fetchSemanticsNodes().isEmpty())
        click("测试中")
        type("备注（写入时间线）", "首件")
        click("相册"); answer(Intent().setData(served(Uri.parse("content://test.media/board.jpg")) { ByteArrayInputStream(jpeg) }))
        waitExact("提交")
        click("提交"); waitGone("名称 *")
        // The registration goes to audit. Approving it before the lookup is what lets the
        // newest-sample query find it.
        approveAll()
        val s = get("samples/${newestSample(pid)}")
        assertEquals("电源板", s["name"].asString); assertEquals("测试中", s["status"].asJsonObject["name"].asString)
        val m = s["media"].asJsonArray.single().asJsonObject
        // A name starting with "stamp_" together with changed bytes shows that the app uploaded a
        // stamped copy rather than the picked file.
        assertTrue(m["originalName"].asString.startsWith("stamp_"))
        assertTrue(!mediaBytes(m["id"].asInt).contentEquals(jpeg))
    }

    @Test fun mediaUploadsChunksResumesFailsAndCancels() {
        val pid = project("媒体项目", root = "QR-0001")
        login(PM); openScan(); enterCode("QR-0011"); click("登记样品")
        // A large file goes in parts. The first read breaks after three parts; the retry of the same
        // file sends only the rest, so the stored file keeps the first attempt's bytes (7) in front.
        var opened = 0
        val uri = served(Uri.parse("content://test.media/big.mp4"), 4_500_000) {
            // Only the first open gets the breaking stream; every later open gets 4,500,000 bytes
            // of value 1.
            if (++opened > 1) ByteArrayInputStream(ByteArray(4_500_000) { 1 }) else object : InputStream() {
                var n = 0
                // With 512 KiB parts, 1,600,000 readable bytes cover three whole parts (3 ×
                // 524,288 = 1,572,864) before the read throws inside the fourth.
                override fun read() = if (n++ < 1_600_000) 7 else throw IOException("读到一半断了")
            }
        }
        click("相册"); answer(Intent().setData(uri))
        // The broken first read shows up as a failed attachment.
        waitForText("失败")
        // Removes the failed attachment, so the next pick of the same URI starts as a new
        // attachment rather than a second one.
        rule.onNodeWithContentDescription("移除").performClick()
        click("相册"); answer(Intent().setData(uri))
        waitExact("提交")
        assertTrue(rule.onAllNodesWithText("失败").fetchSemanticsNodes().isEmpty())
        // a running upload holds the submit button; removing it cancels it and frees the button
        val gate = CountDownLatch(1)
        // The supplier blocks on the latch, so this upload stays running until the test releases
        // it.
        click("相册"); answer(Intent().setData(served(Uri.parse("content://test.media/slow.jpg")) { gate.await(); ByteArrayInputStream(ByteArray(10)) }))
        waitExact("附件上传中…")
        // Index 1 is the slow photo's remove button. Index 0 belongs to the video that is already
        // uploaded.
        rule.onAllNodes(hasContentDescription("移除"))[1].performClick()
        // The latch is released only after the submit button is back, which shows removal alone
        // freed it. Releasing it also unblocks the supplier's waiting thread.
        waitExact("提交"); gate.countDown()
        choose("项目 *", "媒体项目"); choose("挂在哪个节点下面 *", "媒体项目-根"); type("名称 *", "视频样品")
        click("提交"); waitGone("名称 *")
        approveAll()
        val m = get("samples/${newestSample(pid)}")["media"].asJsonArray.single().asJsonObject
        assertEquals("VIDEO", m["kind"].asString)
        val bytes = mediaBytes(m["id"].asInt)
        // 4,500,000 bytes make nine 512 KiB parts (4,500,000 / 524,288 ≈ 8.6, rounded up). Byte 0
        // comes from the first attempt's parts and so holds 7. Byte 4,000,000 lies in a later part
        // sent by the retry and so holds 1.
        assertEquals(4_500_000, bytes.size); assertEquals(7, bytes[0].toInt()); assertEquals(1, bytes[4_000_000].toInt())
    }

    // ---- rules ----
    @Test fun scanOutcomesAndDebounce() {
        login(PM); openScan()
        click("不扫描，手动输入样品编码")
        // With an empty code field the confirm button is disabled. Cancel closes the dialog
        // without a lookup.
        rule.onNodeWithText("确定").assertIsNotEnabled(); click("取消")
        enterCode("NOPE-1"); waitForText("不是本系统的二维码：NOPE-1")
        // QR-0003 is not bound to anything, so the screen offers binding it as a product code or
        // starting a project with it.
        enterCode("QR-0003"); waitForText("绑定为产品码"); waitForText("新建项目"); click("取消")
        enterCode("QR-0003")   // the same code within 2 s is skipped: no lookup
        // Moves the clock 3 seconds, past the 2 second window, so the same code is looked up
        // again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        enterCode("QR-0003"); waitForText("绑定为产品码")
        assertEquals(3, storeField("scans") { (it as List<*>).size })   // NOPE-1 and QR-0003 twice
    }

    @Test fun iterateRegistersANewVersionOfASample() {
        val pid = project("迭代项目", root = "QR-0001")
        val a = sample(pid, rootOf(pid), "QR-0002", "旧主板")
        login(PM); openScan(); enterCode("QR-0004"); click("登记样品")
        choose("项目 *", "迭代项目")
        // Switches the form to iterating an existing sample, so the parent field is replaced by
        // the source field below.
        click("迭代已有样品")
        choose("迭代自哪个节点 *", "旧主板")
        type("名称 *", "新主板")
        click("提交"); waitGone("名称 *")
        approveAll()
        // The new sample's iterationOf must point at the sample created during set-up.
        assertEquals(a, get("samples/${newestSample(pid)}")["iterationOf"].asJsonObject["id"].asInt)
    }
}
