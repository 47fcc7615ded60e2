/*
 * Drives the sample page and the document screens end to end. `seed` builds an active project with
 * root QR-0001 and sample 主板 QR-0002, keeps the project id in `project`, and returns the sample
 * id. Tests then log in and reach the sample through `scan`, which always uses manual code entry.
 * File pickers are answered with a cache file through Robolectric's activity shadow. Toasts,
 * dialogs and button states are polled through `until` rather than asserted once. Several tests
 * end by reading the sample through `call` to confirm what the UI sent.
 */
package com.drataro.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 7: the sample page (header, info, copies, tasks, tabs, cost) and the documents. */
@Config(qualifiers = "h2000dp")
class SampleDocsTest : AppTest() {
    /**
     * Holds the project id set by `seed`, and stays 0 until `seed` runs. Tests read it to add
     * further samples to the same project.
     */
    private var project = 0

    /** An active project with its product code and an approved sample 主板 (QR-0002); its id. */
    private fun seed(arrival: String = "PENDING"): Int {
        // The project is created without a code; the root is bound separately once the project is
        // approved.
        project = call(PM, "POST", "projects", mapOf("name" to "项目甲")).asJsonObject["id"].asInt
        approveAll()
        call(PM, "POST", "projects/$project/root", mapOf("qr" to "QR-0001"))
        val id = call(PM, "POST", "samples", mapOf("projectId" to project, "name" to "主板", "qr" to "QR-0002", "arrival" to arrival))
            .asJsonObject["id"].asInt
        approveAll()
        return id
    }

    private fun sample(id: Int): JsonObject = call(PM, "GET", "samples/$id").asJsonObject
    private fun tap(n: SemanticsNodeInteraction) { n.performClick(); rule.waitForIdle() }
    /**
     * Waits until at least i + 1 nodes match, then taps the i-th, counting from 0. For example,
     * `click("报废", 1)` taps the second scrap button.
     */
    private fun click(text: String, i: Int = 0) { until { rule.onAllNodesWithText(text).fetchSemanticsNodes().size > i }; tap(rule.onAllNodesWithText(text)[i]) }
    private fun type(label: String, value: String) { waitForText(label); rule.onNodeWithText(label).performTextReplacement(value) }
    /**
     * Taps the last node carrying the label, so a label that also appears elsewhere still opens
     * the field, then chooses the option.
     */
    private fun pick(label: String, option: String) { waitForText(label); tap(rule.onAllNodesWithText(label).onLast()); click(option) }
    /**
     * `assertIsEnabled` throws while disabled; `runCatching` turns that into a false result so
     * polling continues.
     */
    private fun enabled(text: String) = until { runCatching { rule.onNodeWithText(text).assertIsEnabled() }.isSuccess }
    /**
     * Stays false while no toast exists, because of the null check.
     */
    private fun latestToastContains(text: String) = until { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /** Scans [code] by manual entry from the screen shown (home or a pick). */
    private fun scan(code: String, fromHome: Boolean = true) {
        // From a pick screen the code entry is already showing, so the home scan icon is skipped.
        if (fromHome) tapIcon("扫码")
        click("不扫描，手动输入样品编码")
        type("样品编码", code)
        click("确定")
    }

    /** Answers the picker the app launched last with a new file [name]. */
    private fun answerPick(name: String) {
        // Writes a 64-byte file into the cache and returns it as a file Uri in an OK result for
        // the launched picker's intent.
        val f = File(rule.activity.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val a = shadowOf(rule.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        rule.waitForIdle()
    }

    @Test fun samplePageArrivalInfoPhotosAndCopyLabel() {
        val id = seed()
        // Adds a second physical copy, QR-0003, to the same sample.
        call(PM, "POST", "samples/$id/copies", mapOf("qr" to "QR-0003"))
        login(PM)
        scan("QR-0002")
        waitForText("基本信息"); waitForText("项目甲"); waitForText("待到样")
        click("确认到样")
        click("确定")
        latestToastContains("已确认到样")
        // The arrival button disappears once arrival is confirmed, and the server then reports
        // ARRIVED.
        waitGone("确认到样", substring = true)
        assertEquals("ARRIVED", sample(id)["arrival"].asString)
        // Index 0 is the add button in the photo section.
        click("添加", 0)
        click("相册")
        answerPick("board.jpg")
        enabled("保存"); click("保存")
        latestToastContains("照片已保存")
        waitForText("添加照片")
        assertEquals(1, sample(id)["photos"].asJsonArray.size())
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        scan("QR-0003", fromHome = false)
        // Scanning a copy's code opens the same sample, labelled as its second copy.
        waitForText("扫码进入：第 2 件")
    }

    @Test fun procurementFillsCostAndCostLines() {
        val id = seed()
        login(PROCUREMENT)
        scan("QR-0002")
        waitForText("待采购填写成本")
        click("填写成本")
        pick("供应商", "深圳华强电子")
        // A non-numeric price keeps "保存成本" disabled.
        type("单价 *", "abc")
        rule.onNodeWithText("保存成本").assertIsNotEnabled()
        type("单价 *", "12.5")
        click("保存成本")
        latestToastContains("成本已保存")
        type("费用类型 *", "运费"); type("金额 *", "30")
        click("添加费用")
        waitForText("运费 ¥30.00")
        click("删除")
        click("确定")
        // The cost line is deleted, so the server cost list checked below is empty.
        waitGone("运费 ¥30.00", substring = true)
        click("关闭")
        waitForText("¥12.50")
        sample(id).let { assertEquals(12.5, it["unitPrice"].asDouble, 0.0); assertEquals("深圳华强电子", it["supplier"].asString) }
        assertEquals(0, call(PM, "GET", "samples/$id/costs").asJsonArray.size())
    }

    @Test fun copiesArriveEditScrapMoveAndSameModel() {
        val id = seed("ARRIVED")
        // The second copy is pending, so only it shows "确认到样".
        call(PM, "POST", "samples/$id/copies", mapOf("qr" to "QR-0003", "arrival" to "PENDING"))
        // A separate node with the same name 主板 feeds the same-model list, which later reports 1
        // node.
        call(PM, "POST", "samples", mapOf("projectId" to project, "name" to "主板", "qr" to "QR-0004"))
        approveAll()
        login(PM)
        scan("QR-0002")
        click("实物件")
        waitForText("第 1 件（主件·本节点登记的码）")
        click("确认到样")
        latestToastContains("第 2 件已确认到样")
        click("编辑")
        pick("负责人", "李工程")
        type("存放位置", "A柜"); type("备注", "备用")
        click("保存")
        waitForText("负责人 李工程 · 位置 A柜")
        // Index 1 scraps the second copy; index 0 further down scraps the first. Both requests
        // show up as the two pending SCRAP audits.
        click("报废", 1); click("确定")
        latestToastContains("已提交报废申请")
        click("移动")
        pick("接收人", "李工程")
        click("交接")
        latestToastContains("已交接")
        click("报废", 0); click("确定")
        latestToastContains("已提交报废申请")
        sample(id).let {
            assertEquals("李工程", it["owner"].asJsonObject["name"].asString)
            // The edit applied to the first copy, so copies[0] keeps ARRIVED and location A柜.
            it["copies"].asJsonArray[0].asJsonObject.let { c -> assertEquals("ARRIVED", c["arrival"].asString); assertEquals("A柜", c["location"].asString) }
        }
        assertEquals(2, call(AUDITOR, "GET", "audits/pending").asJsonArray.count { it.asJsonObject["targetType"].asString == "SCRAP" })
        click("添加备用件")
        // QR-0005 becomes the third copy.
        scan("QR-0005", fromHome = false)
        click("添加")
        waitForText("第 3 件")
        waitForText("同型号的其它实物（1 个节点）")
        click("QR-0004")
        waitForText("基本信息"); waitForText("QR-0004")
    }

    @Test fun tasksAddAdvanceDelete() {
        val id = seed()
        login(PM)
        scan("QR-0002")
        click("任务")
        click("+ 新增任务")
        rule.onNodeWithText("提交").assertIsNotEnabled()
        type("任务标题 *", "焊接")
        pick("负责人", "李工程")
        click("选择截止日期")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 31); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitForText("截止 2030-01-31")
        click("提交")
        latestToastContains("已提交审核")
        approveAll()
        // A second task with no assignee is added through the API.
        call(PM, "POST", "samples/$id/tasks", mapOf("title" to "清洗"))
        approveAll()
        // Leaving and re-entering the tasks tab shows both approved tasks.
        click("信息"); click("任务")
        waitForText("李工程 · 0% · 截止 2030-01-31")
        // Index 0 advances 焊接, which is shown at 0%.
        click("推进进度", 0)
        type("进度（%）", "40"); type("说明", "完成一半")
        click("提交")
        latestToastContains("进度已更新")
        waitForText("40%  完成一半")
        // Exactly one delete button is rendered. Tapping it removes 清洗, leaving only 焊接 on the
        // server.
        assertEquals(1, rule.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        click("删除")
        waitGone("清洗", substring = true)
        assertEquals(listOf("焊接"), call(PM, "GET", "samples/$id/tasks").asJsonObject["list"].asJsonArray.map { it.asJsonObject["title"].asString })
    }

    @Test fun timelineScansAndIterationsShowTheRecords() {
        val id = seed()
        // 主板二版 iterates the seeded sample, which produces the QR-0002 → QR-0006 timeline entry.
        call(PM, "POST", "samples", mapOf("projectId" to project, "name" to "主板二版", "qr" to "QR-0006", "iterationOfId" to id))
        approveAll()
        login(PM)
        scan("QR-0002")
        click("时间线")
        waitForText("登记"); waitForText("QR-0002 → QR-0006")
        click("谁扫过")
        // PM's scan is the only one recorded so far.
        waitForText("共扫码 1 次，1 人"); waitForText("王项目")
        click("迭代")
        waitForText("主板二版"); waitForText("本节点"); waitForText("已被迭代")
        click("主板二版")
        waitForText("迭代自")
        // The iterate form opens without a code and cannot be submitted until one is scanned; what
        // was typed stays through the scan.
        tab("迭代"); click("登记迭代版本"); waitForText("点此扫码")
        type("名称 *", "主板三版")
        rule.onNodeWithText("提交").assertIsNotEnabled()
        click("点此扫码"); scan("QR-0007", fromHome = false)
        enabled("提交"); click("提交"); waitGone("名称 *")
    }

    @Test fun documentsNewViewVersionDelete() {
        val id = seed()
        login(PM)
        scan("QR-0002")
        tab("资料")
        waitForText("还没有装配说明")
        click("+ 新建技术文档")
        pick("分类 *", "装配说明")
        type("标题 *", "装配步骤")
        click("文件")
        answerPick("manual.pdf")
        // Three steps are added: the first two get text, the third is deleted, then an up-move
        // leaves 装外壳 first, as checked below.
        click("+ 添加步骤"); click("+ 添加步骤"); click("+ 添加步骤")
        rule.onAllNodesWithText("操作说明").let { it[0].performTextReplacement("拧螺丝"); it[1].performTextReplacement("装外壳") }
        tap(rule.onAllNodes(hasContentDescription("删除"))[2])
        tap(rule.onAllNodes(hasContentDescription("上移"))[0])
        // Index 1 is the photo button of a step; the test checks the first saved step carries one
        // media id.
        click("相册", 1)
        answerPick("step.jpg")
        enabled("保存"); click("保存")
        latestToastContains("已保存 V1")
        waitForText("第 2 步"); waitForText("manual.pdf")
        val doc = call(PM, "GET", "samples/$id/documents").asJsonArray[0].asJsonObject["id"].asInt
        call(PM, "GET", "documents/$doc").asJsonObject["versions"].asJsonArray[0].asJsonObject["steps"].asJsonArray.let {
            assertEquals("装外壳", it[0].asJsonObject["text"].asString); assertEquals(1, it[0].asJsonObject["mediaIds"].asJsonArray.size())
            assertEquals(2, it.size())
        }
        click("manual.pdf")
        // Tapping the file launches an activity whose data points at a media path.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.contains("media/"))
        click("新版本")
        waitForText("发布新版本")
        type("本次修改说明", "改螺丝")
        enabled("保存"); click("保存")
        latestToastContains("已保存 V2")
        waitForText("改螺丝")
        // Selecting V1 hides V2's change note.
        click("V1")
        waitGone("改螺丝", substring = true)
        tap(rule.onNodeWithContentDescription("删除"))
        click("确定")
        latestToastContains("已删除")
        waitForText("还没有装配说明")
        assertEquals(0, call(PM, "GET", "samples/$id/documents").asJsonArray.size())
    }

    @Test fun whoMayDoWhat() {
        val id = seed()
        // Matches on the display name, unlike `userId` in the project tests, which matches on
        // username.
        val eng = call(PM, "GET", "users/options").asJsonArray.first { it.asJsonObject["name"].asString == "李工程" }.asJsonObject["id"].asInt
        call(PM, "POST", "samples/$id/tasks", mapOf("title" to "我的", "assigneeId" to eng))
        call(PM, "POST", "samples/$id/tasks", mapOf("title" to "别人的"))
        approveAll()
        login(ENGINEER)
        scan("QR-0002")
        waitForText("基本信息")
        assertEquals(0, rule.onAllNodesWithText("填写成本").fetchSemanticsNodes().size)
        click("任务")
        waitForText("别人的")
        listOf("+ 新增任务", "删除").forEach { assertEquals(0, rule.onAllNodesWithText(it).fetchSemanticsNodes().size) }
        // Only the task assigned to ENGINEER offers "推进进度".
        assertEquals(1, rule.onAllNodesWithText("推进进度").fetchSemanticsNodes().size)
        tab("资料")
        click("+ 新建技术文档")
        type("标题 *", "说明书")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        click("+ 添加步骤")
        rule.onNodeWithText("操作说明").performTextReplacement("开机")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        pick("分类 *", "使用说明")
        // Save needs a title, a step and a category; it enables only once all three are set.
        rule.onNodeWithText("保存").assertIsEnabled()
    }
}
