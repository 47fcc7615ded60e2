/*
 * Drives the audit, account, permission-grant and supplier screens of MainActivity under
 * Robolectric, against the PmsServer that AppTest starts for each test. Each test first prepares
 * data over HTTP with call, usually creating projects as PM and deciding audits as the auditor.
 * Only then does it log in, so the first screen load already sees that data. It then acts through
 * the UI and checks the results three ways: by toasts and on-screen text, by MessageCenter's
 * unread counts, and by reading the server's data back over HTTP. The tall h2000dp screen and the
 * semantics-action clicks let long lists be reached without scrolling.
 */
package com.drataro.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import com.drataro.app.data.Session
import com.drataro.app.ui.MessageCenter
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Issue 8: audits, accounts, grants and suppliers, driven through MainActivity. */
@Config(qualifiers = "h2000dp")
class AuditsAccountsTest : AppTest() {

    /**
     * Stopping MessageCenter before each test drops state that an earlier test in this process
     * left, so the unread counts waited on below come only from this test's audits.
     */
    @Before fun resetMessages() = MessageCenter.stop(RuntimeEnvironment.getApplication())

    // ---------- jobs ----------

    @Test fun auditorApprovesAndRejects() {
        // Both projects are created with approve = false, so each one leaves a pending creation
        // audit for the auditor; a keeps the first project's id for the status check after
        // approval.
        val a = project("甲项目", approve = false)
        project("乙项目", approve = false)
        login(AUDITOR)
        openAudits()
        waitForText("立项：甲项目")
        // The two pending audits, one per project, must show up as an unread count of 2 before the
        // badge text "2" is looked for.
        until { MessageCenter.pendingUnread == 2 }
        rule.onNodeWithText("2").assertExists()   // badge of 待我审核
        // button picks the 通过 inside the card titled 立项：甲项目, because every pending card carries
        // its own approve and reject buttons.
        button("通过", "立项：甲项目").performClick()
        rule.onNodeWithText("审核意见（可选）").performTextReplacement("同意立项")
        tap("确定")
        toast("已通过")
        waitGone("立项：甲项目")
        // Approving a creation audit moves the project to ACTIVE on the server, read back here as
        // the PM.
        assertEquals("ACTIVE", call(PM, "GET", "projects/$a")["status"].asString)
        button("驳回", "立项：乙项目").performClick()
        // Rejecting needs a reason: while the reason field is empty the confirm button stays
        // disabled, unlike the optional approval comment.
        rule.onNodeWithText("确定").assertIsNotEnabled()   // a reason is required
        rule.onNodeWithText("驳回原因 *").performTextReplacement("预算不足")
        rule.onNodeWithText("确定").assertIsEnabled().performClick()
        toast("已驳回")
        waitForText("没有待审核的申请")
        // The 已处理 tab lists both decisions with their statuses and the texts given: the reject
        // reason and the approval comment.
        tap("已处理")
        waitForText("预算不足")
        rule.onNodeWithText("已通过").assertExists()
        rule.onNodeWithText("已驳回").assertExists()
        waitForText("同意立项")
    }

    @Test fun applicantOpensResultsAndReminds() {
        // 通过项目 is approved at once, 驳回项目 is rejected directly by id with a comment, and 待定项目 stays
        // pending, so PM has three submissions and two of them are decided.
        project("通过项目")
        project("驳回项目", approve = false)
        call(AUDITOR, "POST", "audits/${auditOf("立项：驳回项目")}/reject", mapOf("comment" to "重复立项"))
        project("待定项目", approve = false)
        login(PM)
        openAudits()
        tap("我提交的")
        waitForText("立项：待定项目")
        // mineUnread must reach 2, which matches the two decided submissions.
        until { MessageCenter.mineUnread == 2 }
        // The pending card shows its current reviewer and step 1 of 1.
        rule.onNodeWithText("当前审核：赵总工 · 第 1/1 步").assertExists()
        // Remind names the approvers.
        tap("催审")
        toast("已提醒 赵总工")
        // A rejected creation only says so; opening marks it read.
        tap("立项：驳回项目")
        // Opening a rejected creation shows only a toast, yet it still marks the result read, so
        // mineUnread drops from 2 to 1.
        toast("已驳回，无法查看")
        until { MessageCenter.mineUnread == 1 }
        tap("立项：通过项目")
        // An approved creation opens the project page, and opening it marks the last result read,
        // so mineUnread reaches 0.
        until { has("通过项目") }   // the project page's title
        until { MessageCenter.mineUnread == 0 }
    }

    @Test fun costAuditOffersNoApprove() {
        val pid = project("成本项目", qr = "QR-0001")
        // The id of the approved project's root sample is read back so that a child sample can be
        // created under it.
        val root = call(PM, "GET", "projects/$pid")["root"].asJsonObject["id"].asInt
        call(PM, "POST", "samples", mapOf("projectId" to pid, "parentId" to root, "name" to "主板", "qr" to "QR-0002"))
        approveAll()   // the approved sample without a cost asks procurement for one
        login(PROCUREMENT)
        openAudits()
        waitForText("填写成本：主板")
        // A cost request offers only 驳回 on its card; the cost itself is filled in on the sample
        // page.
        rule.onNodeWithText("驳回").assertExists()
        rule.onNodeWithText("通过").assertDoesNotExist()
        // tap matches exact text, so it clicks the 填写成本 button and not the card title 填写成本：主板.
        tap("填写成本")
        until { has("主板") }   // the sample page's title
    }

    @Test fun accountsCreateAndEdit() {
        login(ADMIN)
        menu("管理员后台")
        // Waiting for the pm row makes sure the user list has loaded before fab searches the
        // screen for the add button.
        waitForText("@pm · 项目经理")
        fab().performClick()
        rule.onNodeWithText("新建用户").assertExists()
        rule.onNodeWithText("用户名").performTextReplacement("zhangsan")
        rule.onNodeWithText("姓名 *").performTextReplacement("张三")
        rule.onNodeWithText("初始密码 *（至少6位）").performTextReplacement("12345")
        // A 5-character password keeps 保存 disabled; the 6-character abc123 below meets the
        // minimum.
        rule.onNodeWithText("保存").assertIsNotEnabled()   // 6 or more
        rule.onNodeWithText("初始密码 *（至少6位）").performTextReplacement("abc123")
        tap("工程师")
        rule.onNodeWithText("保存").assertIsEnabled().performClick()
        waitForText("@zhangsan · 工程师")
        // canLogin checks the stored password against the server's login endpoint directly,
        // outside the app.
        assertTrue(canLogin("zhangsan", "abc123"))
        // Edit name, phone, roles and reset the password.
        tap("张三")
        rule.onNodeWithText("编辑权限").assertExists()
        rule.onNodeWithText("姓名 *").performTextReplacement("张三丰")
        rule.onNodeWithText("电话").performTextReplacement("13800000000")
        // 采购 is added as a second role, so the row then lists both roles joined by " / ".
        tap("采购")
        rule.onNodeWithText("重置密码（留空不改）").performTextReplacement("xyz789")
        tap("保存")
        waitForText("@zhangsan · 工程师 / 采购")
        // account reads the user back from the admin user list to confirm that the name and phone
        // were saved.
        val u = account("zhangsan")
        assertEquals("张三丰", u["name"].asString)
        assertEquals("13800000000", u["phone"].asString)
        assertTrue(canLogin("zhangsan", "xyz789"))
        // Deactivate, with the password left blank (unchanged).
        tap("张三丰")
        // Clicking the dialog's last toggleable node, the 启用 switch, turns the account off.
        rule.onAllNodes(isToggleable()).onLast().performClick()   // 启用
        tap("保存")
        // The row then shows 停用, the server marks the user inactive, and the unchanged password no
        // longer logs in.
        waitForText("停用")
        assertFalse(account("zhangsan")["active"].asBoolean)
        assertFalse(canLogin("zhangsan", "xyz789"))
    }

    @Test fun grantsSavedAndApplied() {
        login(ADMIN)
        menu("管理员后台")
        tap("权限组")
        waitForText("按查看、修改、审核、删除分别勾选")
        // The long list scrolls: the rows' click actions are invoked wherever they lie.
        rule.onAllNodesWithText("新建项目")[1].performSemanticsAction(SemanticsActions.OnClick)   // PM loses it
        rule.onAllNodesWithText("维护字典")[2].performSemanticsAction(SemanticsActions.OnClick)   // ENGINEER gains it
        rule.onNodeWithText("保存").performSemanticsAction(SemanticsActions.OnClick)
        toast("已保存")
        waitForText("用户 ↔ 权限点（具体功能）")   // the editor closed
        // The app's own Session.grants, keyed by role name, holds the new sets right after the
        // save.
        assertFalse("project.create" in Session.grants.getValue("PM"))
        assertTrue("dict.update" in Session.grants.getValue("ENGINEER"))
        // The server's copy is read back as PM, so the check covers the stored grants and not only
        // the app's copy.
        val saved = call(PM, "GET", "permissions")["grants"].asJsonObject
        assertFalse(saved["PM"].asJsonArray.any { it.asString == "project.create" })
    }

    @Test fun suppliersListAddEdit() {
        // A seeded supplier is deactivated over HTTP before login, so the list shows it with 已停用
        // appended.
        val east = dictId("东莞精密结构件")
        call(ADMIN, "PUT", "dicts/suppliers/$east", mapOf("active" to false))
        login(PROCUREMENT)
        menu("供应商名录")
        // Each row shows the contact and phone separated by two spaces.
        waitForText("周经理  0755-12345678")
        rule.onNodeWithText("吴经理  0769-87654321  已停用").assertExists()
        rule.onNodeWithContentDescription("新增").performClick()
        rule.onNodeWithText("保存").assertIsNotEnabled()   // name required
        rule.onNodeWithText("名称 *").performTextReplacement("苏州模具厂")
        rule.onNodeWithText("联系人").performTextReplacement("郑经理")
        rule.onNodeWithText("保存").assertIsEnabled().performClick()
        toast("已保存")
        waitForText("苏州模具厂")
        rule.onNodeWithText("郑经理").assertExists()
        // Tapping a supplier's name opens the 编辑供应商 dialog on that supplier.
        tap("苏州模具厂")
        rule.onNodeWithText("编辑供应商").assertExists()
        rule.onNodeWithText("电话").performTextReplacement("0512-1111")
        tap("保存")
        waitForText("郑经理  0512-1111")
        // The server's supplier list is searched by name to confirm that the new phone was saved.
        assertEquals("0512-1111", call(PROCUREMENT, "GET", "dicts/suppliers").asJsonArray
            .first { it.asJsonObject["name"].asString == "苏州模具厂" }.asJsonObject["phone"].asString)
    }

    // ---------- rules ----------

    @Test fun failedDecisionKeepsListAndShowsServerMessage() {
        project("丙项目", approve = false)
        login(AUDITOR)
        openAudits()
        waitForText("立项：丙项目")
        // The audit is decided over HTTP while the screen still lists it, so the app's approve
        // call hits an audit that is already decided.
        approveAll()   // decided elsewhere while the list is open
        button("通过", "立项：丙项目").performClick()
        tap("确定")
        // The toast carries the server's error text.
        toast("该申请已处理")
        // The card stays because the list is reloaded only after a successful decision.
        rule.onNodeWithText("立项：丙项目").assertExists()   // no reload after a failure
        tap("已处理")
        waitForText("已通过")
    }

    @Test fun accountAndSupplierErrorsKeepDialogOpen() {
        login(ADMIN)
        menu("管理员后台")
        waitForText("@pm · 项目经理")
        fab().performClick()
        // pm is an existing username, so the create call fails with 用户名已存在 and the 新建用户 dialog
        // stays on screen.
        rule.onNodeWithText("用户名").performTextReplacement("pm")
        rule.onNodeWithText("姓名 *").performTextReplacement("重名")
        rule.onNodeWithText("初始密码 *（至少6位）").performTextReplacement("123456")
        tap("保存")
        toast("用户名已存在")
        rule.onNodeWithText("新建用户").assertExists()
        tap("取消")
        // Cancelling and going back returns to the screen whose 更多 menu opens the supplier list.
        back()
        menu("供应商名录")
        waitForText("深圳华强电子")
        rule.onNodeWithContentDescription("新增").performClick()
        // 深圳华强电子 already exists, so the create call fails with a message quoting the name, and the
        // 新增供应商 dialog stays open.
        rule.onNodeWithText("名称 *").performTextReplacement("深圳华强电子")
        tap("保存")
        toast("「深圳华强电子」已存在")
        rule.onNodeWithText("新增供应商").assertExists()
    }

    // ---------- helpers ----------

    private fun openAudits() {
        // tapIcon waits for the 审核 icon, and waitForIdle lets the audits screen compose before the
        // test looks for its texts.
        tapIcon("审核")
        rule.waitForIdle()
    }

    /**
     * Opens the 更多 menu and clicks the row named row, waiting for that row to appear first.
     */
    private fun menu(row: String) {
        rule.onNodeWithContentDescription("更多").performClick()
        waitForText(row)   // the grants load after login
        rule.onNodeWithText(row).performClick()
        rule.waitForIdle()
    }

    /** A button inside the card that shows [card]. */
    private fun button(text: String, card: String) =
        (hasText(text) and hasClickAction() and hasAnyAncestor(hasText(card))).let { matcher ->
            until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
            // onNode needs exactly one match, so the card's title must single out one card holding
            // a clickable node with this text.
            rule.onNode(matcher)
        }

    /** The floating add button: the lowest clickable node with neither text nor description. */
    private fun fab(): androidx.compose.ui.test.SemanticsNodeInteraction {
        // Keeps clickable nodes whose own config holds neither a Text nor a ContentDescription
        // property.
        val bare = hasClickAction() and SemanticsMatcher("bare") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        val nodes = rule.onAllNodes(bare).fetchSemanticsNodes()
        // Takes the index whose top edge in root coordinates is largest, which is the lowest node
        // on screen; for example, tops 80, 1900 and 300 give index 1. With no match, maxBy throws
        // NoSuchElementException.
        return rule.onAllNodes(bare)[nodes.indices.maxBy { nodes[it].boundsInRoot.top }]
    }

    /**
     * Returns the new project's id. With approve, approveAll also decides any other pending audit,
     * so a test that needs pending audits creates them with approve = false after any approved
     * ones.
     */
    private fun project(name: String, qr: String? = null, approve: Boolean = true): Int =
        call(PM, "POST", "projects", mapOf("name" to name, "qr" to qr))["id"].asInt.also { if (approve) approveAll() }

    /**
     * Returns the id of PM's own audit with this exact title from the list field of the mine=true
     * reply; first throws NoSuchElementException when no title matches.
     */
    private fun auditOf(title: String) = call(PM, "GET", "audits?mine=true")["list"].asJsonArray
        .map { it.asJsonObject }.first { it["title"].asString == title }["id"].asInt

    /**
     * Returns the whole user object with this username from the admin user list.
     */
    private fun account(username: String) = call(ADMIN, "GET", "users").asJsonArray
        .map { it.asJsonObject }.first { it["username"].asString == username }

    private fun dictId(name: String) = call(ADMIN, "GET", "dicts/suppliers").asJsonArray
        .map { it.asJsonObject }.first { it["name"].asString == name }["id"].asInt

    /**
     * Posts the login itself and reports only whether it succeeded, so a refused login gives false
     * instead of the exception that call raises.
     */
    private fun canLogin(user: String, pass: String): Boolean {
        val body = Gson().toJson(mapOf("username" to user, "password" to pass)).toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(server.url + "api/auth/login").post(body).build()
        return OkHttpClient().newCall(req).execute().use { it.isSuccessful }
    }

    /**
     * Lets an element holding a JSON object be indexed by key, as in reply["status"]; asJsonObject
     * throws IllegalStateException when the element is not an object.
     */
    private operator fun com.google.gson.JsonElement.get(key: String) = asJsonObject[key]
}
