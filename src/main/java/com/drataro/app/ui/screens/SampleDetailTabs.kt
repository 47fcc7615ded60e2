/*
 * Renders the header and the tabs of one sample's detail page. Header, InfoTab and CopiesTab draw
 * an already loaded Sample and pass user actions out through callbacks. TasksTab, TimelineTab,
 * ScansTab, DocsTab and IterationsTab each fetch their own data by giving rememberLoad the sample
 * id and a refresh counter, and they draw the result inside LoadBox. CopiesTab holds the open or
 * closed state of its edit, scrap and handover dialogs and shares it with CopiesTabContent and the
 * action helpers, which also receive onCopyChanged. Links to projects and other samples go through
 * Routes on the shared NavController.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Sample
import com.drataro.app.data.SampleCopy
import com.drataro.app.data.SampleTask
import com.drataro.app.data.Session
import com.drataro.app.ui.AUDIT_STATE
import com.drataro.app.ui.ArrivalTag
import com.drataro.app.ui.ConfirmDialog
import com.drataro.app.ui.EVENT_LABEL
import com.drataro.app.ui.Field
import com.drataro.app.ui.InfoRow
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.MediaGrid
import com.drataro.app.ui.PhotoBoard
import com.drataro.app.ui.ScrollColumn
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.StatusTag
import com.drataro.app.ui.Tag
import com.drataro.app.ui.UserPicker
import com.drataro.app.ui.act
import com.drataro.app.ui.fmtTime
import com.drataro.app.ui.money
import com.drataro.app.ui.rememberLoad

/** 头部：名称、到样与状态标签、所属项目；待到样时可确认到样。 */
@Composable
fun Header(s: Sample, nav: NavController, onArrive: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(s.name, Modifier.weight(1f, false), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            ArrivalTag(s)
            StatusTag(s.status)
        }
        // Only the names that are present are joined, so a sample with no project, sub-project or
        // stage shows an empty line. The click is enabled only when projectId is non-null, which
        // is why the !! inside it is reached only in that case.
        Text(
            listOfNotNull(s.project?.name, s.subProject?.name, s.stage?.name).joinToString(" · "),
            Modifier.padding(top = 4.dp).clickable(s.projectId != null) { nav.navigate(Routes.project(s.projectId!!)) },
            color = Color.Gray, fontSize = 13.sp,
        )
        // Only pending samples get this button, and the arrival itself is left to onArrive.
        if (s.pending) Button(onClick = onArrive, modifier = Modifier.padding(top = 6.dp)) { Text("确认到样") }
    }
}

/** 信息：字段、成本与照片留存。 */
@Composable
fun InfoTab(s: Sample, nav: NavController, onMedia: () -> Unit, onCost: () -> Unit) {
    ScrollColumn {
        SectionCard("基本信息") {
            InfoRow("二维码", s.qrText)
            // The third argument is a click action, built only when there is an id or a linked
            // node to open; otherwise null is passed.
            InfoRow("项目", s.project?.name, s.projectId?.let { { nav.navigate(Routes.project(it)) } })
            InfoRow("子项目", s.subProject?.name)
            InfoRow("上级节点", s.parent?.name, s.parent?.let { { nav.navigate(Routes.sample(it.id)) } })
            InfoRow("迭代自", s.iterationOf?.name, s.iterationOf?.let { { nav.navigate(Routes.sample(it.id)) } })
            InfoRow("阶段", s.stage?.name)
            InfoRow("状态", s.status?.name)
            InfoRow("数量", s.quantity?.toString())
            InfoRow("制作人", s.maker?.name)
            InfoRow("负责人", s.owner?.name)
            InfoRow("审核人", s.auditor?.name)
            InfoRow("登记人", s.createdBy?.name)
            InfoRow("登记时间", fmtTime(s.createdAt))
            InfoRow("到样时间", s.arrivedAt?.let { fmtTime(it) })
            // If AUDIT_STATE has no label for the code, the raw auditStatus is shown instead.
            InfoRow("登记审核", AUDIT_STATE[s.auditStatus] ?: s.auditStatus)
            InfoRow("说明", s.description)
        }
        SectionCard("成本") {
            InfoRow("供应商", s.supplier)
            InfoRow("单价", s.unitPrice?.let { money(it) })
            // Comparing with true treats a null costPending as not pending.
            if (s.costPending == true) Text("待采购填写成本", color = Color(0xFFE6A23C), fontSize = 13.sp)
            // This button depends only on the permission check, not on whether a cost is already
            // filled in.
            if (Session.allows("procurement.update")) OutlinedButton(onCost) { Text("填写成本") }
        }
        // The media list is used only when photos is null; an empty photos list is still used as
        // it is. orEmpty covers the case where both are null.
        PhotoBoard((s.photos ?: s.media).orEmpty(), onMedia)
    }
}

/** 一件实物的行：码、到样、状态、负责人、位置、登记人。 */
@Composable
fun PieceLine(qr: String?, arrival: String?, status: String?, owner: String?, location: String?, createdBy: String?) {
    Text(qr ?: "-", fontSize = 13.sp)
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any arrival value other than exactly "ARRIVED", including null, is shown as pending.
        Tag(if (arrival == "ARRIVED") "已到样" else "待到样", if (arrival == "ARRIVED") Color(0xFF67C23A) else Color(0xFFE6A23C))
        status?.let { Tag(it) }
        // For example, owner null, location "A3" and createdBy null give "负责人 - · 位置 A3 · 登记人 -".
        // The location part is left out entirely when location is null.
        Text(
            "负责人 ${owner ?: "-"}" + (location?.let { " · 位置 $it" } ?: "") + " · 登记人 ${createdBy ?: "-"}",
            color = Color.Gray, fontSize = 12.sp,
        )
    }
}

/** 添加备用件卡：件数与扫码登记入口。 */
@Composable
fun ColumnScope.AddCopyCardContent(onAdd: () -> Unit, s: Sample) {
    // Null counts fall back to defaults. With pieceCount null, piecesAlive null and mainAlive
    // null, the text shows 1 and 1. If mainAlive is false, the in-use count becomes 0.
    Text("本节点共 ${s.pieceCount ?: 1} 件，在用 ${s.piecesAlive ?: if (s.mainAlive != false) 1 else 0} 件", fontSize = 13.sp)
    Button(onClick = onAdd, modifier = Modifier.padding(top = 6.dp)) { Text("添加备用件") }
}

/** 实物件：主件、备用件与同型号节点；编辑、报废、移动的对话框。 */
@Composable
fun CopiesTab(s: Sample, nav: NavController, onAddCopy: () -> Unit, onCopyChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One busy flag is shared by every action in this tab, and the handover button is disabled
    // while it is true.
    val busy = remember { mutableStateOf(false) }
    val movingMain = remember { mutableStateOf(false) }
    val scrapMain = remember { mutableStateOf(false) }
    // Each of these holds the piece whose dialog is open, and null means the dialog is closed.
    val editing = remember { mutableStateOf<SampleCopy?>(null) }
    val scrapping = remember { mutableStateOf<SampleCopy?>(null) }
    // A null mainAlive counts as alive here. The returned content is invoked inside ScrollColumn's
    // ColumnScope.
    val content = CopiesTabContent(s, onAddCopy, s.mainAlive != false, busy, scope, ctx, onCopyChanged,
        movingMain, scrapMain, editing, scrapping, nav)
    ScrollColumn { content(this) }
    editing.value?.let { c ->
        val ownerId = remember(c) { mutableStateOf(c.owner?.id) }
        val location = remember(c) { mutableStateOf(c.location ?: "") }
        val note = remember(c) { mutableStateOf(c.note ?: "") }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("编辑第 ${c.seq} 件") },
            text = {
                Column {
                    UserPicker("负责人", ownerId.value, { ownerId.value = it })
                    Field(location.value, { location.value = it }, "存放位置")
                    Field(note.value, { note.value = it }, "备注", singleLine = false)
                }
            },
            confirmButton = { CopyEditDialogContent(busy, scope, ctx, c, { editing.value = null; onCopyChanged() }, ownerId, location, note)() },
            dismissButton = { TextButton({ editing.value = null }) { Text("取消") } },
        )
    }
    scrapping.value?.let { c ->
        ConfirmDialog("报废第 ${c.seq} 件", "报废需审核，通过后生效。确定报废吗？", { scrapping.value = null }) {
            // The scrap runs through act with the shared busy flag. scrapCopyAction receives
            // onCopyChanged and the scrapping state.
            act(scope, ctx, busy) { scrapCopyAction(s, c, ctx, onCopyChanged, scrapping) }
        }
    }
    // A plain boolean is enough here because there is only one main piece to confirm.
    if (scrapMain.value) ConfirmDialog("报废主件", "报废需审核，通过后生效。确定报废吗？", { scrapMain.value = false }) {
        act(scope, ctx, busy) { scrapSampleAction(s, ctx, onCopyChanged, scrapMain) }
    }
    if (movingMain.value) {
        // This state is remembered inside the if block, so it leaves composition when the dialog
        // closes, and reopening starts with no receiver chosen.
        val receiverId = remember { mutableStateOf<Int?>(null) }
        AlertDialog(
            onDismissRequest = { movingMain.value = false },
            title = { Text("移动（交接给）") },
            text = { UserPicker("接收人", receiverId.value, { receiverId.value = it }) },
            confirmButton = {
                Button(onClick = { act(scope, ctx, busy) { handoverSampleAction(s, ctx, onCopyChanged, receiverId, movingMain) } },
                    enabled = !busy.value) { Text("交接") }
            },
            dismissButton = { TextButton({ movingMain.value = false }) { Text("取消") } },
        )
    }
}

/** 任务：TaskPage 决定谁能新增、推进、删除；推进对话框填进度与说明。 */
@Composable
fun TasksTab(id: Int, refresh: Int, onAddTask: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // tick is passed to rememberLoad as an extra key, so bumping it reloads the task page without
    // an outside refresh.
    val tick = remember { mutableIntStateOf(0) }
    val advancing = remember { mutableStateOf<SampleTask?>(null) }
    val st = rememberLoad(id, refresh, tick.intValue) { Session.api.sampleTasks(id) }
    LoadBox(st) { page ->
        ScrollColumn {
            // Whether the add button appears is decided by canManage in the loaded page.
            if (page.canManage) OutlinedButton(onAddTask, Modifier.padding(12.dp)) { Text("+ 新增任务") }
            if (page.list.isEmpty()) Text("还没有任务", Modifier.padding(16.dp), color = Color.Gray)
            SampleTasksContent(page, scope, ctx, advancing, tick)
        }
    }
    // After an advance, tick is incremented so the list reloads.
    advancing.value?.let { AdvanceDialog(it, advancing) { tick.intValue++ } }
}

/** 时间线：服务端记下的每个事件。 */
@Composable
fun TimelineTab(id: Int, refresh: Int) {
    val st = rememberLoad(id, refresh) { Session.api.events(id) }
    LoadBox(st) { list ->
        ScrollColumn {
            if (list.isEmpty()) Text("还没有记录", Modifier.padding(16.dp), color = Color.Gray)
            list.forEach { e ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An event type with no label in EVENT_LABEL shows its raw code.
                        Tag(EVENT_LABEL[e.type] ?: e.type)
                        Text(fmtTime(e.createdAt), color = Color.Gray, fontSize = 12.sp)
                    }
                    // The receiver part is added only when there is a receiver, for example "-"
                    // alone when there is neither an operator nor a receiver.
                    Text(
                        (e.operator?.name ?: "-") + (e.receiver?.let { " → ${it.name}" } ?: ""),
                        Modifier.padding(top = 4.dp), fontSize = 13.sp,
                    )
                    // The line shows if either side is present, and a missing side prints as "-".
                    // For example, fromValue null and toValue "B" give "- → B".
                    if (e.fromValue != null || e.toValue != null) Text("${e.fromValue ?: "-"} → ${e.toValue ?: "-"}", fontSize = 13.sp)
                    e.location?.let { Text("位置：$it", fontSize = 13.sp) }
                    // Notes that are empty or only whitespace are hidden.
                    e.note?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
                    MediaGrid(e.media ?: emptyList())
                }
            }
        }
    }
}

/** 谁扫过：按人统计与扫码记录。 */
@Composable
fun ScansTab(id: Int, refresh: Int) {
    val st = rememberLoad(id, refresh) { Session.api.scans(id) }
    LoadBox(st) { sc ->
        ScrollColumn {
            Text("共扫码 ${sc.total} 次，${sc.byUser.size} 人", Modifier.padding(12.dp))
            if (sc.byUser.isNotEmpty()) SectionCard("按人统计") {
                // Each person gets one row with their count and their first and latest scan times.
                sc.byUser.forEach { u -> InfoRow(u.user.name, "${u.count} 次 · 首次 ${fmtTime(u.first)} · 最近 ${fmtTime(u.last)}") }
            }
            if (sc.list.isNotEmpty()) SectionCard("扫码记录") {
                sc.list.forEach { i ->
                    Text(
                        "${fmtTime(i.createdAt)}  ${i.user?.name ?: "-"}  ${i.device ?: ""}" +
                            (if (i.lat != null && i.lng != null) "  (${i.lat}, ${i.lng})" else ""),
                        Modifier.padding(vertical = 3.dp), fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** 资料：按分类的技术文档。 */
@Composable
fun DocsTab(nav: NavController, id: Int, refresh: Int) {
    val st = rememberLoad(id, refresh) { Session.api.documents(id) }
    LoadBox(st) { list -> ScrollColumn { DocsTabContent(nav, id, list) } }
}

/** 迭代：这一节点的迭代来源与各版本。 */
@Composable
fun IterationsTab(nav: NavController, id: Int, refresh: Int) {
    val st = rememberLoad(id, refresh) { Session.api.iterations(id) }
    LoadBox(st) { chain ->
        ScrollColumn {
            chain.iterationOf?.let { InfoRow("迭代自", it.name) { nav.navigate(Routes.sample(it.id)) } }
            // The button to register a new version is hidden once this chain is marked superseded,
            // and the new sample is opened with from = id.
            if (!chain.superseded) OutlinedButton(
                { nav.navigate(Routes.sampleNew(projectId = chain.projectId, from = id)) }, Modifier.padding(12.dp),
            ) { Text("登记迭代版本") }
            val list = chain.iterations ?: emptyList()
            if (list.isEmpty()) Text("没有迭代记录", Modifier.padding(16.dp), color = Color.Gray)
            list.forEach { v ->
                SectionCard(modifier = Modifier.clickable { nav.navigate(Routes.sample(v.id)) }) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(v.name, fontWeight = FontWeight.Medium)
                        // The entry for the sample being viewed is marked, so it can be told apart
                        // from the other versions in the list.
                        if (v.id == id) Tag("本节点")
                        if (v.superseded) Tag("已被迭代", Color.Gray)
                    }
                    Text("${v.qrText ?: "-"} · ${fmtTime(v.createdAt)}", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}
