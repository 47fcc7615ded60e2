/*
 * Drives the project detail page and the BOM screen end to end. Each test first builds its data
 * through `call` as PM or PROCUREMENT and runs `approveAll` so pending items take effect. It then
 * signs in, moves through the app by visible text, and asserts on labels and toasts. `project()`
 * must run before `open` and `openBoms`, because they find the project by the name it creates.
 * `signIn` holds UI steps until the session allows project.view. Some tests read state back
 * through `call` to confirm that a UI action reached the server.
 */
package com.drataro.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.drataro.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Issue 6: project detail (summary, tree, tabs, sub-projects, menu) and the BOM screen, through MainActivity. */
@Config(qualifiers = "h1000dp")
class ProjectBomTest : AppTest() {

    // ---------- jobs ----------

    @Test fun projectPageSummaryPendingAndRefresh() {
        val pid = project()
        // Passing `root(pid)` as the parent puts 主板 directly under the node bound to the project
        // code QR-0001.
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        call(PROCUREMENT, "POST", "samples/$board/cost", mapOf("unitPrice" to 150))
        call(PM, "POST", "samples/$board/costs", mapOf("type" to "测试费", "amount" to 50))
        signIn(PM)
        open("星舰")
        // Two nodes exist here: the root, still pending, and 主板, arrived. That gives 1 of 2
        // arrived and 1 still pending.
        waitForText("到样 1/2 · 待到样 1")
        rule.onNodeWithText("编号 XJ-01 · 阶段 - · 负责人 王项目").assertExists()
        rule.onNodeWithText("预算 ¥10,000.00").assertExists()
        // 150 unit price plus 50 other cost is 200, and 200 / 10000 (the budget set in
        // `project()`) is 2.0%.
        rule.onNodeWithText("样品成本 ¥150.00 · 其他费用 ¥50.00 · 合计 ¥200.00 · 预算已用 2.0%").assertExists()
        rule.onNodeWithText("扫码登记节点").assertExists()
        // Data added after the page loaded only appears once the refresh icon is tapped. Root, 主板
        // and 电源 make three nodes, two of them arrived.
        sample(pid, "电源", "QR-0003", root(pid), arrived = true)
        // `approve = false` and a null code leave this project under review with no root node.
        project("待审项目", qr = null, approve = false)
        tapIcon("刷新")
        waitForText("到样 2/3")
        // A PENDING project (found through the status filter of all projects) shows only the notice.
        back()
        tap("全部项目")
        tap("状态")
        tap("立项审核中")
        waitForText("待审项目")
        tap("待审项目")
        waitForText("立项审核中，总工程师通过后才能绑定产品码和登记节点")
        // Binding a product code, registering nodes and the BOM entry are all hidden while the
        // project is under review.
        listOf("扫码绑定产品码", "扫码登记节点", "BOM清单").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test fun productTree() {
        val pid = project()
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        sample(pid, "电源", "QR-0003", root(pid))
        val chip = sample(pid, "芯片", "QR-0004", board, arrived = true)
        // No parent is given. The test still expects 芯片 V2 to be drawn under 主板, where the chip it
        // iterates sits.
        sample(pid, "芯片 V2", "QR-0005", arrived = true, extra = mapOf("iterationOfId" to chip))
        signIn(PM)
        open("星舰")
        waitForText("芯片 V2")
        rule.onNodeWithText("├ ").assertExists()          // 主板, more siblings below
        rule.onNodeWithText("└ ").assertExists()          // 电源, the last child
        rule.onNodeWithText("│ └ ").assertExists()        // 芯片 V2 under 主板
        rule.onAllNodesWithText("待到样").assertCountEquals(2)   // root and 电源: red dots
        // A node that has been iterated stays hidden until the old-version toggle is switched on.
        rule.onNodeWithText("芯片").assertDoesNotExist()
        rule.onNode(isToggleable()).performClick()        // 旧版本
        waitForText("已被迭代")
        rule.onNodeWithText("芯片").assertExists()
        // Collapsing the first node hides 主板 and the other children of the root, and "展开" brings
        // them back.
        rule.onAllNodesWithContentDescription("收起").onFirst().performClick()
        waitGone("主板")
        tapIcon("展开")
        waitForText("主板")
        // Tapping a tree node opens the sample page, recognised by its "时间线" tab.
        tap("电源")
        waitForText("时间线")
    }

    @Test fun samplesAuditsAndCostTabs() {
        val pid = project()
        val board = sample(pid, "主板", "QR-0002", root(pid), arrived = true)
        call(PM, "POST", "samples/$board/costs", mapOf("type" to "测试费", "amount" to 80))
        // PM and ENGINEER become members once approved. That is why ENGINEER can open the project
        // later and why the members tab reads "成员 2".
        call(PM, "PUT", "projects/$pid", mapOf("memberIds" to listOf(userId(PM), userId(ENGINEER))))
        approveAll()
        signIn(PM)
        open("星舰")
        tap("样品")
        waitForText("PMS QR0002")
        tab("审核记录")
        waitForText("立项：星舰")
        tab("费用")
        // No unit price was set, so the total is just the 80 cost line.
        waitForText("费用合计 ¥80.00")
        rule.onNodeWithText("测试费 · 主板").assertExists()
        // Without finance.view the cost tab is gone, and the later tabs still show their own content.
        back()
        homeMenu("退出登录")
        signIn(ENGINEER)
        open("星舰")
        // ENGINEER lacks finance.view, so the cost tab must be absent.
        rule.onNodeWithText("费用").assertDoesNotExist()
        tab("审核记录")
        waitForText("立项：星舰")
        tab("成员 2")
        waitForText("· 李工程")
        // An audit row opens its target.
        tab("审核记录")
        tap("登记样品：主板")
        waitForText("时间线")
    }

    @Test fun subProjects() {
        project()
        signIn(PM)
        open("星舰")
        tap("子项目 0")
        tap("新增子项目")
        // Submit stays disabled until a sub-project name is typed.
        rule.onNodeWithText("提交").assertIsNotEnabled()
        rule.onNodeWithText("子项目名称 *").performTextReplacement("电源板")
        tap("提交")
        toast("已提交子项目，审核通过后才能看到")
        waitForText("子项目 1")
        // The new sub-project is counted and listed right away, tagged as under review until
        // `approveAll` runs and the page is refreshed.
        rule.onNodeWithText("立项审核中").assertExists()
        approveAll()
        tapIcon("刷新")
        waitGone("立项审核中")
        tap("电源板")
        waitForText("该子项目暂无样品")
        tap("← 返回子项目列表")
        waitForText("新增子项目")
        // This sub-project has no samples, so deletion succeeds, unlike the case at the end of
        // this class.
        tap("删除")
        tap("确定")
        waitForText("子项目 0")
        rule.onNodeWithText("电源板").assertDoesNotExist()
    }

    @Test fun editBudgetMembersCloseArchiveAndBom() {
        val pid = project()
        signIn(PM)
        open("星舰")
        menu("编辑")
        rule.onNodeWithText("项目名称 *").performTextReplacement("星舰二号")
        // A rename saves at once, while the budget and member changes below only apply after
        // review and a refresh.
        tap("保存")
        toast("已保存")
        waitForText("星舰二号")
        menu("调整预算")
        rule.onNodeWithText("预算（元）*").performTextReplacement("20000")
        tap("提交")
        toast("已提交预算调整，审核通过后生效")
        menu("项目成员")
        tap("李工程")
        tap("保存")
        toast("已保存，成员调整已提交审核，通过后生效")
        approveAll()
        tapIcon("刷新")
        waitForText("预算 ¥20,000.00")
        waitForText("成员 2")
        openMenu()
        // Archiving is not offered while the project is open. Only after the close passes review
        // does "关闭项目" vanish and "删除（归档）" appear.
        rule.onNodeWithText("删除（归档）").assertDoesNotExist()
        tap("关闭项目")
        rule.onNodeWithText("结稿说明").performTextReplacement("样机验收完成")
        tap("确定")
        waitForText("结稿审核中")
        approveAll()
        tapIcon("刷新")
        waitForText("已结稿")
        openMenu()
        rule.onNodeWithText("关闭项目").assertDoesNotExist()
        tap("删除（归档）")
        waitForText("已归档")
        // Confirms on the server that the archive tap set the status to ARCHIVED.
        assertEquals("ARCHIVED", call(PM, "GET", "projects/$pid").asJsonObject["status"].asString)
        menu("BOM管理")
        // The BOM stays reachable after archiving and carries the new project name.
        waitForText("BOM · 星舰二号")
    }

    @Test fun bomLifecycle() {
        project()
        signIn(PM)
        openBoms()
        waitForText("还没有 BOM")
        tapIcon("新建")
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNodeWithText("BOM 名称 *").performTextReplacement("整机BOM")
        tap("创建")
        waitForText("V1.0 · 在研")
        // The freeze button is waited for, then checked to be disabled while the version has no
        // items.
        until { rule.onAllNodesWithText("冻结").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("冻结").assertIsNotEnabled()
        addItem("R1", "电阻", "2", "1.5")
        addItem("R2", "电感", "1", "4")
        // 2 × 1.5 + 1 × 4 = 7.00.
        waitForText("共 2 项 · 合计 ¥7.00")
        // Item rows read "partNo  name" with two spaces, the same form `addItem` waits for.
        tap("R2  电感")
        tap("删除")
        tap("确定")
        // After R2 is removed, only 2 × 1.5 = 3.00 remains.
        waitForText("共 1 项 · 合计 ¥3.00")
        rule.onNodeWithText("冻结").assertIsEnabled().performClick()
        tap("确定")
        toast("已提交冻结，审核通过后才会冻结")
        waitForText("V1.0 · 审核中")
        approveAll()
        back()
        // `fromProject = true` skips opening the project again, because `back()` already returned
        // to its page.
        openBoms(fromProject = true)
        waitForText("V1.0 · 已冻结")
        // The new version copies the frozen items into V1.1, which is editable again.
        tap("基于此版本新建")
        tap("确定")
        toast("已新建 V1.1")
        waitForText("V1.1 · 在研")
        tap("R1  电阻")
        rule.onNodeWithText("数量").performTextReplacement("3")
        tap("保存")
        // R1 quantity 3 × 1.5 = 4.50.
        waitForText("合计 ¥4.50")
        addItem("C1", "电容", "1", "0.5")
        tap("对比")
        waitForText("V1.0 → V1.1")
        rule.onNodeWithText("＋ C1 电容 × 1").assertExists()
        rule.onNodeWithText("～ R1 电阻").assertExists()
        // The diff marks C1 as added with ＋ and R1 as changed with ～, and shows the quantity
        // moving from 2.0 to 3.0.
        rule.onNodeWithText("数量：2.0 → 3.0", substring = true).assertExists()
    }

    // ---------- rules ----------

    @Test fun bomRulesRequiredFieldsDuplicatesAndFrozen() {
        val pid = project()
        val bom = call(PM, "POST", "boms", mapOf("projectId" to pid, "name" to "整机BOM")).asJsonObject
        // Creating a BOM returns its versions, and the first one's id is where items are posted.
        val v1 = bom["versions"].asJsonArray[0].asJsonObject["id"].asInt
        call(PM, "POST", "boms/versions/$v1/items", mapOf("partNo" to "R1", "name" to "电阻", "qty" to 1, "unitPrice" to 2))
        signIn(PM)
        openBoms()
        waitForText("R1  电阻")
        // Part number and name are required; a duplicate part number is refused and the dialog stays.
        tap("添加子项")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("料号 *").performTextReplacement("R1")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        rule.onNodeWithText("名称 *").performTextReplacement("电阻")
        tap("保存")
        toast("料号 R1 已存在")
        // The save is refused, and cancelling only works because the dialog stayed open.
        tap("取消")
        // A version under review is read-only: no add, tapping an item opens nothing.
        tap("冻结")
        tap("确定")
        waitForText("冻结审核中，暂不能修改")
        rule.onNodeWithText("添加子项").assertDoesNotExist()
        tap("R1  电阻")
        rule.onNodeWithText("编辑子项").assertDoesNotExist()
    }

    @Test fun projectRulesMenuByPermissionAndSubProjectWithSamples() {
        val pid = project()
        // The sub-project is created by API, and the sample is placed in it through
        // `subProjectId`.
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
        tap("BOM管理")
        waitForText("BOM · 星舰")
        back()
        waitForText("子项目 1")
        tap("子项目 1")
        rule.onNodeWithText("新增子项目").assertDoesNotExist()
        rule.onNodeWithText("删除").assertDoesNotExist()
        // Its detail lists its samples; system back returns to the list.
        tap("电源板")
        waitForText("电源模块")
        back()
        waitForText("子项目 1")
        // The owner cannot remove a sub-project that still holds samples.
        back()
        homeMenu("退出登录")
        signIn(PM)
        open("星舰")
        tap("子项目 1")
        tap("删除")
        tap("确定")
        toast("子项目下还有样品，不能删除")
        rule.onNodeWithText("电源板").assertExists()
    }

    // ---------- helpers ----------

    private fun project(name: String = "星舰", qr: String? = "QR-0001", approve: Boolean = true): Int {
        // Every project gets code XJ-01 and budget 10000, which the summary assertions in the
        // first test rely on.
        val id = call(PM, "POST", "projects", mapOf("name" to name, "code" to "XJ-01", "budget" to 10000, "qr" to qr))
            .asJsonObject["id"].asInt
        // Without approval the project stays under review.
        if (approve) approveAll()
        return id
    }

    private fun signIn(user: String) {
        login(user)
        // UI steps start only once the session reports the project.view permission.
        until { Session.allows("project.view") }
    }

    /**
     * Reads the id of the root node, the node bound to the project's product code.
     */
    private fun root(pid: Int) = call(PM, "GET", "projects/$pid").asJsonObject["root"].asJsonObject["id"].asInt

    private fun sample(pid: Int, name: String, qr: String, parent: Int? = null, arrived: Boolean = false,
                       extra: Map<String, Any> = emptyMap()): Int {
        // `extra` is added last, so its keys override any of the defaults; a null parent is sent
        // as null.
        val body = mapOf("projectId" to pid, "name" to name, "qr" to qr, "parentId" to parent,
            "arrival" to if (arrived) "ARRIVED" else "PENDING") + extra
        val id = call(PM, "POST", "samples", body).asJsonObject["id"].asInt
        // Each sample is approved as soon as it is created, so it counts in the tree and summary.
        approveAll()
        return id
    }

    private fun userId(name: String) = call(ADMIN, "GET", "users/options").asJsonArray
        .first { it.asJsonObject["username"].asString == name }.asJsonObject["id"].asInt

    private fun open(name: String) {
        waitForText(name)
        rule.onNodeWithText(name).performClick()
        // "产品树" marks that the project detail page has loaded.
        waitForText("产品树")
    }

    private fun openBoms(fromProject: Boolean = false) {
        // Opens the project first unless the caller is already on its page.
        if (!fromProject) open("星舰")
        waitForText("BOM清单")
        tap("BOM清单")
        waitForText("BOM · 星舰")
    }

    private fun addItem(partNo: String, name: String, qty: String, price: String) {
        tap("添加子项")
        rule.onNodeWithText("料号 *").performTextReplacement(partNo)
        rule.onNodeWithText("名称 *").performTextReplacement(name)
        rule.onNodeWithText("数量").performTextReplacement(qty)
        rule.onNodeWithText("单价").performTextReplacement(price)
        tap("保存")
        // Waits for the new row so the next action sees the item.
        waitForText("$partNo  $name")
    }

    private fun openMenu() {
        tapIcon("更多")
        // Lets the popup menu compose before its rows are searched.
        rule.waitForIdle()
    }

    private fun menu(row: String) {
        openMenu()
        rule.onNodeWithText(row).performClick()
    }

    private fun homeMenu(row: String) {
        // Waits for the home title so the menu opened is the home menu. After the row is tapped,
        // waits for the agreement text shown after logging out.
        waitForText("我的项目")
        menu(row)
        waitForText("我已阅读并同意")
    }

}
