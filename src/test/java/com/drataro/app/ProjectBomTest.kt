package com.drataro.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drataro.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 6: project detail (summary, tree, tabs, sub-projects, menu) and the BOM screen, through MainActivity. */
@Config(qualifiers = "w480dp-h1600dp")
class ProjectBomTest : AppTest() {

    // ---------- jobs ----------

    @Test fun projectPageSummaryPendingAndRefresh() {
        val pid = project()
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        call(PROCUREMENT, "POST", "samples/$board/cost", mapOf("unitPrice" to 150))
        call(PM, "POST", "samples/$board/costs", mapOf("type" to "测试费", "amount" to 50))
        signIn(PM)
        open("星舰")
        waitForText("到样 1/2 · 待到样 1")
        rule.onNodeWithText("编号 XJ-01 · 阶段 - · 负责人 王项目").assertExists()
        rule.onNodeWithText("预算 ¥10,000.00").assertExists()
        rule.onNodeWithText("样品成本 ¥150.00 · 其他费用 ¥50.00 · 合计 ¥200.00 · 预算已用 2.0%").assertExists()
        rule.onNodeWithText("扫码登记节点").assertExists()
        sample(pid, "电源", "QR-0003", root(pid), arrived = true)
        project("待审项目", qr = null, approve = false)
        rule.onNodeWithContentDescription("刷新").performClick()
        waitForText("到样 2/3")
        // A PENDING project (found through the status filter of all projects) shows only the notice.
        back()
        rule.onNodeWithText("全部项目").performClick()
        rule.onNodeWithText("状态").performClick()
        rule.onNodeWithText("立项审核中").performClick()
        waitForText("待审项目")
        rule.onNodeWithText("待审项目").performClick()
        waitForText("立项审核中，总工程师通过后才能绑定产品码和登记节点")
        listOf("扫码绑定产品码", "扫码登记节点", "BOM清单").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun productTree() {
        val pid = project()
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        sample(pid, "电源", "QR-0003", root(pid))
        val chip = sample(pid, "芯片", "QR-0004", board, arrived = true)
        sample(pid, "芯片 V2", "QR-0005", arrived = true, extra = mapOf("iterationOfId" to chip))
        signIn(PM)
        open("星舰")
        waitForText("芯片 V2")
        rule.onNodeWithText("├ ").assertExists()          // 主板, more siblings below
        rule.onNodeWithText("└ ").assertExists()          // 电源, the last child
        rule.onNodeWithText("│ └ ").assertExists()        // 芯片 V2 under 主板
        rule.onAllNodesWithText("待到样").assertCountEquals(2)   // root and 电源: red dots
        rule.onNodeWithText("芯片").assertDoesNotExist()
        rule.onNode(isToggleable()).performClick()        // 旧版本
        waitForText("已被迭代")
        rule.onNodeWithText("芯片").assertExists()
        rule.onAllNodesWithContentDescription("收起").onFirst().performClick()
        waitGone("主板")
        rule.onNodeWithContentDescription("展开").performClick()
        waitForText("主板")
        rule.onNodeWithText("电源").performClick()
        waitForText("时间线")
    }

    @Test fun samplesAuditsAndCostTabs() {
        val pid = project()
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        call(PM, "POST", "samples/$board/costs", mapOf("type" to "测试费", "amount" to 80))
        call(PM, "PUT", "projects/$pid", mapOf("memberIds" to listOf(userId(PM), userId(ENGINEER))))
        approveAll()
        signIn(PM)
        open("星舰")
        rule.onNodeWithText("样品").performClick()
        waitForText("PMS QR0002")
        rule.onNodeWithText("审核记录").performClick()
        waitForText("立项：星舰")
        rule.onNodeWithText("费用").performClick()
        waitForText("费用合计 ¥80.00")
        rule.onNodeWithText("测试费 · 主板").assertExists()
        // Without finance.view the cost tab is gone, and the later tabs still show their own content.
        back()
        homeMenu("退出登录")
        signIn(ENGINEER)
        open("星舰")
        rule.onNodeWithText("费用").assertDoesNotExist()
        rule.onNodeWithText("审核记录").performClick()
        waitForText("立项：星舰")
        rule.onNodeWithText("成员 2").performClick()
        waitForText("· 李工程")
    }

    @Test fun subProjects() {
        project()
        signIn(PM)
        open("星舰")
        rule.onNodeWithText("子项目 0").performClick()
        rule.onNodeWithText("新增子项目").performClick()
        rule.onNodeWithText("提交").assertIsNotEnabled()
        rule.onNodeWithText("子项目名称 *").performTextReplacement("电源板")
        rule.onNodeWithText("提交").performClick()
        toast("已提交子项目，审核通过后才能看到")
        waitForText("子项目 1")
        rule.onNodeWithText("立项审核中").assertExists()
        approveAll()
        rule.onNodeWithContentDescription("刷新").performClick()
        waitGone("立项审核中")
        rule.onNodeWithText("电源板").performClick()
        waitForText("该子项目暂无样品")
        rule.onNodeWithText("← 返回子项目列表").performClick()
        waitForText("新增子项目")
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定").performClick()
        waitForText("子项目 0")
        rule.onNodeWithText("电源板").assertDoesNotExist()
    }

    @Test fun editBudgetMembersCloseArchiveAndBom() {
        val pid = project()
        signIn(PM)
        open("星舰")
        menu("编辑")
        rule.onNodeWithText("项目名称 *").performTextReplacement("星舰二号")
        rule.onNodeWithText("保存").performClick()
        toast("已保存")
        waitForText("星舰二号")
        menu("调整预算")
        rule.onNodeWithText("预算（元）*").performTextReplacement("20000")
        rule.onNodeWithText("提交").performClick()
        toast("已提交预算调整，审核通过后生效")
        menu("项目成员")
        rule.onNodeWithText("李工程").performClick()
        rule.onNodeWithText("保存").performClick()
        toast("已保存，成员调整已提交审核，通过后生效")
        approveAll()
        rule.onNodeWithContentDescription("刷新").performClick()
        waitForText("预算 ¥20,000.00")
        waitForText("成员 2")
        openMenu()
        rule.onNodeWithText("删除（归档）").assertDoesNotExist()
        rule.onNodeWithText("关闭项目").performClick()
        rule.onNodeWithText("结稿说明").performTextReplacement("样机验收完成")
        rule.onNodeWithText("确定").performClick()
        waitForText("结稿审核中")
        approveAll()
        rule.onNodeWithContentDescription("刷新").performClick()
        waitForText("已结稿")
        openMenu()
        rule.onNodeWithText("关闭项目").assertDoesNotExist()
        rule.onNodeWithText("删除（归档）").performClick()
        waitForText("已归档")
        assertEquals("ARCHIVED", call(PM, "GET", "projects/$pid").asJsonObject["status"].asString)
        menu("BOM管理")
        waitForText("BOM · 星舰二号")
    }

    @Test fun bomLifecycle() {
        project()
        signIn(PM)
        openBoms()
        waitForText("还没有 BOM")
        rule.onNodeWithContentDescription("新建").performClick()
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNodeWithText("BOM 名称 *").performTextReplacement("整机BOM")
        rule.onNodeWithText("创建").performClick()
        waitForText("V1.0 · 在研")
        rule.onNodeWithText("冻结").assertIsNotEnabled()
        addItem("R1", "电阻", "2", "1.5")
        addItem("R2", "电感", "1", "4")
        waitForText("共 2 项 · 合计 ¥7.00")
        rule.onNodeWithText("R2  电感").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定").performClick()
        waitForText("共 1 项 · 合计 ¥3.00")
        rule.onNodeWithText("冻结").assertIsEnabled().performClick()
        rule.onNodeWithText("确定").performClick()
        toast("已提交冻结，审核通过后才会冻结")
        waitForText("V1.0 · 审核中")
        approveAll()
        back()
        openBoms(fromProject = true)
        waitForText("V1.0 · 已冻结")
        rule.onNodeWithText("基于此版本新建").performClick()
        rule.onNodeWithText("确定").performClick()
        toast("已新建 V1.1")
        waitForText("V1.1 · 在研")
        rule.onNodeWithText("R1  电阻").performClick()
        rule.onNodeWithText("数量").performTextReplacement("3")
        rule.onNodeWithText("保存").performClick()
        waitForText("合计 ¥4.50")
        addItem("C1", "电容", "1", "0.5")
        rule.onNodeWithText("对比").performClick()
        waitForText("V1.0 → V1.1")
        rule.onNodeWithText("＋ C1 电容 × 1").assertExists()
        rule.onNodeWithText("～ R1 电阻").assertExists()
        rule.onNodeWithText("数量：2.0 → 3.0", substring = true).assertExists()
    }

    // ---------- rules ----------

    @Test fun bomRulesRequiredFieldsDuplicatesFrozenAndDeriveNumbers() {
        val pid = project()
        val bom = call(PM, "POST", "boms", mapOf("projectId" to pid, "name" to "整机BOM")).asJsonObject
        val v1 = bom["versions"].asJsonArray[0].asJsonObject["id"].asInt
        call(PM, "POST", "boms/versions/$v1/items", mapOf("partNo" to "R1", "name" to "电阻", "qty" to 1, "unitPrice" to 2))
        signIn(PM)
        openBoms()
        waitForText("R1  电阻")
        // Part number and name are required; a duplicate part number is refused and the dialog stays.
        rule.onNodeWithText("添加子项").performClick()
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("料号 *").performTextReplacement("R1")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("名称 *").performTextReplacement("电阻")
        rule.onNodeWithText("保存").performClick()
        toast("料号 R1 已存在")
        rule.onNodeWithText("取消").performClick()
        // A version under review is read-only: no add, tapping an item opens nothing.
        rule.onNodeWithText("冻结").performClick()
        rule.onNodeWithText("确定").performClick()
        waitForText("冻结审核中，暂不能修改")
        rule.onNodeWithText("添加子项").assertDoesNotExist()
        rule.onNodeWithText("R1  电阻").performClick()
        rule.onNodeWithText("编辑子项").assertDoesNotExist()
        // A given version number is used (V prefix added); a taken one is refused.
        derive("2.0")
        toast("已新建 V2.0")
        waitForText("V2.0 · 在研")
        rule.onNodeWithText("V1.0 · 审核中").performClick()
        derive("V2.0")
        toast("版本号 V2.0 已存在")
    }

    @Test fun projectRulesMenuByPermissionAndSubProjectWithSamples() {
        val pid = project()
        val sub = call(PM, "POST", "projects/$pid/subprojects", mapOf("name" to "电源板")).asJsonObject["id"].asInt
        call(PM, "PUT", "projects/$pid", mapOf("memberIds" to listOf(userId(PM), userId(ENGINEER))))
        approveAll()
        sample(pid, "电源模块", "QR-0002", root(pid), extra = mapOf("subProjectId" to sub))
        // Without project.update and project.delete the menu offers only the BOM, and no sub-project can be added or removed.
        signIn(ENGINEER)
        open("星舰")
        openMenu()
        rule.onNodeWithText("BOM管理").assertExists()
        listOf("编辑", "调整预算", "项目成员", "关闭项目").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        rule.onNodeWithText("BOM管理").performClick()
        waitForText("BOM · 星舰")
        back()
        waitForText("子项目 1")
        rule.onNodeWithText("子项目 1").performClick()
        rule.onNodeWithText("新增子项目").assertDoesNotExist()
        rule.onNodeWithText("删除").assertDoesNotExist()
        // Its detail lists its samples; system back returns to the list.
        rule.onNodeWithText("电源板").performClick()
        waitForText("电源模块")
        back()
        waitForText("子项目 1")
        // The owner cannot remove a sub-project that still holds samples.
        back()
        homeMenu("退出登录")
        signIn(PM)
        open("星舰")
        rule.onNodeWithText("子项目 1").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("确定").performClick()
        toast("子项目下还有样品，不能删除")
        rule.onNodeWithText("电源板").assertExists()
    }

    // ---------- helpers ----------

    private fun project(name: String = "星舰", qr: String? = "QR-0001", approve: Boolean = true): Int {
        val id = call(PM, "POST", "projects", mapOf("name" to name, "code" to "XJ-01", "budget" to 10000, "qr" to qr))
            .asJsonObject["id"].asInt
        if (approve) approveAll()
        return id
    }

    private fun signIn(user: String) {
        login(user)
        rule.waitUntil(10_000) { Session.allows("project.view") }
    }

    private fun root(pid: Int) = call(PM, "GET", "projects/$pid").asJsonObject["root"].asJsonObject["id"].asInt

    private fun sample(pid: Int, name: String, qr: String, parent: Int? = null, arrived: Boolean = false,
                       extra: Map<String, Any> = emptyMap()): Int {
        val body = mapOf("projectId" to pid, "name" to name, "qr" to qr, "parentId" to parent,
            "arrival" to if (arrived) "ARRIVED" else "PENDING") + extra
        val id = call(PM, "POST", "samples", body).asJsonObject["id"].asInt
        approveAll()
        return id
    }

    private fun userId(name: String) = call(ADMIN, "GET", "users/options").asJsonArray
        .first { it.asJsonObject["username"].asString == name }.asJsonObject["id"].asInt

    private fun open(name: String) {
        waitForText(name)
        rule.onNodeWithText(name).performClick()
        waitForText("产品树")
    }

    private fun openBoms(fromProject: Boolean = false) {
        if (!fromProject) open("星舰")
        waitForText("BOM清单")
        rule.onNodeWithText("BOM清单").performClick()
        waitForText("BOM · 星舰")
    }

    private fun addItem(partNo: String, name: String, qty: String, price: String) {
        rule.onNodeWithText("添加子项").performClick()
        rule.onNodeWithText("料号 *").performTextReplacement(partNo)
        rule.onNodeWithText("名称 *").performTextReplacement(name)
        rule.onNodeWithText("数量").performTextReplacement(qty)
        rule.onNodeWithText("单价").performTextReplacement(price)
        rule.onNodeWithText("保存").performClick()
        waitForText("$partNo  $name")
    }

    private fun derive(version: String) {
        rule.onNodeWithText("基于此版本新建").performClick()
        rule.onNodeWithText("版本号（留空自动递增）").performTextReplacement(version)
        rule.onNodeWithText("确定").performClick()
    }

    private fun openMenu() {
        rule.onNodeWithContentDescription("更多").performClick()
        rule.waitForIdle()
    }

    private fun menu(row: String) {
        openMenu()
        rule.onNodeWithText(row).performClick()
    }

    private fun homeMenu(row: String) {
        waitForText("我的项目")
        menu(row)
        waitForText("我已阅读并同意")
    }

    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun toast(text: String) = rule.waitUntil(10_000) { ShadowToast.showedToast(text) }

    private fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }
}
