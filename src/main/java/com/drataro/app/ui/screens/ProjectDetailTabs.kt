/*
 * Builds the parts shown inside the project page: the summary card, the product tree, the sample
 * list, the sub-project list and detail, costs and audit records. Each tab loads its own data
 * through rememberLoad with the project id and the refresh value passed in from the screen, so a
 * bump of that counter upstream reloads it. treeLines flattens the tree into rows that carry
 * depth, guide flags and a last-child flag, and TreeNode turns those into text guide lines. Both
 * steps read the list of collapsed node ids. Sample rows are shared by the project's sample tab
 * and the sub-project detail.
 */
package com.drataro.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Project
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.ArrivalTag
import com.drataro.app.ui.ConfirmDialog
import com.drataro.app.ui.InfoRow
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.PROJECT_STATUS
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.StatusTag
import com.drataro.app.ui.Tag
import com.drataro.app.ui.act
import com.drataro.app.ui.fmtDate
import com.drataro.app.ui.money
import com.drataro.app.ui.projectStatusColor
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.shortCode

/**
 * Dot colours for sample rows: green once the sample has arrived, red while it is pending. Both
 * the tree and the flat list use them.
 */
private val ARRIVED = Color(0xFF67C23A)
private val PENDING = Color(0xFFE34D59)

/** 项目摘要：编号、状态、阶段、负责人、预算与到样/成本进度 */
@Composable
fun Summary(p: Project) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A weight with fill false lets a long name shrink instead of pushing the status tag
            // off the row, while a short name keeps the tag right beside it.
            Text(p.name, Modifier.weight(1f, false), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Falls back to the raw status string when PROJECT_STATUS has no label for it.
            Tag(PROJECT_STATUS[p.status] ?: p.status, projectStatusColor(p.status))
        }
        Text(
            "编号 ${p.code ?: "-"} · 阶段 ${p.stage?.name ?: "-"} · 负责人 ${p.owner?.name ?: "-"}",
            color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
        )
        Text("预算 ${money(p.budget)}", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // Read into a local so the null check below covers every use of the progress fields.
        val pr = p.progress
        if (pr != null) {
            Text("到样 ${pr.arrived}/${pr.total} · 待到样 ${pr.pending}", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            // Guards against a zero total, which would otherwise divide 0 by 0. For example, 3
            // arrived of 4 gives 0.75, and 0 of 0 gives an empty bar.
            LinearProgressIndicator(
                progress = { if (pr.total > 0) pr.arrived.toFloat() / pr.total else 0f },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
            // budgetRate is a fraction scaled to a percent with one decimal, so 0.4567 shows as
            // 45.7%. The part is left out when the rate is null.
            Text(
                "样品成本 ${money(pr.sampleCost)} · 其他费用 ${money(pr.otherCost)} · 合计 ${money(pr.totalCost)}" +
                    (pr.budgetRate?.let { " · 预算已用 ${"%.1f".format(it * 100)}%" } ?: ""),
                fontSize = 12.sp, color = Color.Gray,
            )
        }
    }
}

/** 产品树：带引导线的节点行，可折叠；superseded 节点只在 showOld 时返回 */
@Composable
fun TreeList(nav: NavController, id: Int, refresh: Int, showOld: Boolean) {
    // showOld is a load key, so flipping the switch fetches the tree again, with or without
    // superseded nodes.
    val st = rememberLoad(id, refresh, showOld) { Session.api.tree(id, showOld) }
    // Ids of collapsed nodes. It starts empty, so every node is expanded. It is remembered without
    // keys, so it keeps its content when refresh or showOld cause a reload.
    val collapsed = remember { mutableStateListOf<Int>() }
    LoadBox(st) { roots ->
        val lines = treeLines(roots, collapsed)
        if (lines.isEmpty()) Empty("还没有节点，先绑定产品码再扫码登记")
        else LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by sample id, so collapsing or expanding keeps each remaining row's
            // state attached to the right sample.
            items(lines.size, key = { lines[it].sample.id }) { i -> TreeListItemContent(lines, collapsed, nav)(this, i) }
        }
    }
}

// Depth-first rows; children of a collapsed node are left out. guides[k] tells whether the ancestor
// at depth k + 1 still has siblings below, so its vertical line continues past this row.
private fun treeLines(
    nodes: List<Sample>, collapsed: List<Int>, depth: Int = 0, guides: List<Boolean> = emptyList(),
    out: MutableList<TreeLine> = mutableListOf(),
): List<TreeLine> {
    // Worked example: root A has children B and C, and C has child D. A is depth 0. B gets guides
    // [] and last false, drawing "├ ". C gets guides [] and last true, drawing "└ ". D gets guides
    // [false] because C is last, drawing "  └ ". Depth 0 adds no guide because roots draw no
    // connector column.
    nodes.forEachIndexed { i, n ->
        val last = i == nodes.lastIndex
        // A null children list counts as none.
        val kids = n.children.orEmpty()
        // hasChildren comes from the real children even when the node is collapsed, so the toggle
        // stays visible to expand it again.
        out += TreeLine(n, depth, guides, last, kids.isNotEmpty())
        if (kids.isNotEmpty() && n.id !in collapsed) {
            // Every level appends to the same out list, which keeps the rows in depth-first order.
            treeLines(kids, collapsed, depth + 1, if (depth == 0) guides else guides + !last, out)
        }
    }
    return out
}

/** 树的一行：引导线、折叠按钮、到样圆点（绿已到样/红待到样）、名称与标签 */
@Composable
fun TreeNode(line: TreeLine, collapsed: Boolean, onToggle: () -> Unit, onClick: () -> Unit) {
    val s = line.sample
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Roots draw no guide text. Deeper rows draw one two-character cell per guide flag and
        // then their own connector, in a monospace font so the cells line up.
        if (line.depth > 0) {
            val guide = line.guides.joinToString("") { if (it) "│ " else "  " } + if (line.last) "└ " else "├ "
            Text(guide, color = Color.LightGray, fontFamily = FontFamily.Monospace)
        }
        // Leaves get an empty box of the same 32 dp width as the toggle button, so dots and names
        // stay aligned at each depth.
        if (line.hasChildren) {
            IconButton(onClick = onToggle, modifier = Modifier.size(32.dp)) {
                if (collapsed) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "展开")
                else Icon(Icons.Filled.KeyboardArrowDown, "收起")
            }
        } else {
            Box(Modifier.width(32.dp))
        }
        Box(Modifier.size(8.dp).background(if (s.pending) PENDING else ARRIVED, CircleShape))
        Column(Modifier.weight(1f).padding(start = 8.dp, top = 8.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only root samples are bold.
                Text(s.name, Modifier.weight(1f, false), fontWeight = if (s.isRoot) FontWeight.Bold else FontWeight.Normal)
                StatusTag(s.status)
                ArrivalTag(s)
            }
            // Uses the stored QR text, and otherwise the code of the attached QR object.
            Text(shortCode(s.qrText ?: s.qrCode?.code), color = Color.Gray, fontSize = 12.sp)
        }
    }
}

/** 折叠/展开一个节点 */
fun toggleCollapsed(collapsed: SnapshotStateList<Int>, id: Int) {
    // remove returns false when the id was absent, and only then is it added, so one call flips
    // the state. Calling with 5 on [5] leaves [], and calling again leaves [5].
    if (!collapsed.remove(id)) collapsed.add(id)
}

/** 点节点打开其样品页 */
fun openTreeLine(nav: NavController, line: TreeLine) {
    nav.navigate(Routes.sample(line.sample.id))
}

/** 项目下的样品列表 */
@Composable
fun SampleListTab(nav: NavController, projectId: Int, project: Project, refresh: Int) {
    // Takes the list field of the response. refresh is a load key, so the screen's counter reloads
    // it.
    val st = rememberLoad(projectId, refresh) { Session.api.samples(projectId).list }
    LoadBox(st) { list -> SampleRows(list, nav, "${project.name} 暂无样品") }
}

@Composable
private fun SampleRows(list: List<Sample>, nav: NavController, empty: String) {
    // Shared by the project sample tab and the sub-project detail; the caller supplies the
    // empty-state text.
    if (list.isEmpty()) Empty(empty)
    else LazyColumn(Modifier.fillMaxSize()) {
        items(list, key = { it.id }) { s ->
            Row(
                Modifier.fillMaxWidth().clickable { nav.navigate(Routes.sample(s.id)) }.padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).background(if (s.pending) PENDING else ARRIVED, CircleShape))
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(s.name, fontWeight = FontWeight.Medium)
                    // listOfNotNull drops null parts, so a sample without a stage or owner shows
                    // no empty segment between the dots.
                    Text(
                        listOfNotNull(shortCode(s.qrText ?: s.qrCode?.code), s.stage?.name, s.subProject?.name, s.owner?.name).joinToString(" · "),
                        color = Color.Gray, fontSize = 12.sp,
                    )
                }
                StatusTag(s.status)
                ArrivalTag(s)
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
        }
    }
}

/** 子项目列表：新增（提交审核）、打开、删除 */
@Composable
fun SubProjects(
    parentProj: Project,
    canUpdate: Boolean,
    canDelete: Boolean,
    onAddSub: () -> Unit,
    onOpenSub: (Project) -> Unit,
    onChanged: (Project) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy is handed to act with the delete call.
    val busy = remember { mutableStateOf(false) }
    // Holds the sub-project awaiting delete confirmation; while it is non-null the dialog below is
    // shown.
    val removing = remember { mutableStateOf<Project?>(null) }
    val subs = parentProj.children.orEmpty()
    Column(Modifier.fillMaxSize()) {
        // The add button needs canUpdate and each delete button needs canDelete. Adding only calls
        // back to the screen, which owns the dialog.
        if (canUpdate) OutlinedButton(onClick = onAddSub, modifier = Modifier.padding(horizontal = 12.dp)) { Text("新增子项目") }
        if (subs.isEmpty()) Empty("暂无子项目")
        else LazyColumn(Modifier.fillMaxSize()) {
            items(subs, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenSub(c) }.padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(c.name, fontWeight = FontWeight.Medium)
                        Text("编号 ${c.code ?: "-"} · 负责人 ${c.owner?.name ?: "-"}", color = Color.Gray, fontSize = 12.sp)
                    }
                    Tag(PROJECT_STATUS[c.status] ?: c.status, projectStatusColor(c.status))
                    // Pressing delete only records the row; nothing is removed until the dialog is
                    // confirmed.
                    if (canDelete) TextButton(onClick = { removing.value = c }) { Text("删除", color = Color.Red) }
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
            }
        }
    }
    removing.value?.let { c ->
        ConfirmDialog("删除子项目", "确定删除子项目 ${c.name} 吗？", { removing.value = null }) {
            // removing is cleared and onChanged is called only after removeSub returns, so a call
            // that throws leaves the confirmation open.
            act(scope, ctx, busy) { Session.api.removeSub(c.id); removing.value = null; onChanged(c) }
        }
    }
}

/** 子项目详情：基本信息与其样品，返回回到子项目列表 */
@Composable
fun SubProjectDetail(sub: Project, id: Int, nav: NavController, onBack: () -> Unit) {
    // The system back gesture also returns to the list instead of leaving the project page.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack, modifier = Modifier.padding(horizontal = 4.dp)) { Text("← 返回子项目列表") }
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(sub.name, Modifier.weight(1f, false), fontWeight = FontWeight.Bold)
                Tag(PROJECT_STATUS[sub.status] ?: sub.status, projectStatusColor(sub.status))
            }
            InfoRow("编号", sub.code)
            InfoRow("负责人", sub.owner?.name)
            InfoRow("说明", sub.description)
        }
        // Samples are filtered by both project and sub-project. Because both ids are keys, opening
        // another sub-project loads again. The refresh counter is not a key here.
        val st = rememberLoad(id, sub.id) { Session.api.samples(projectId = id, subProjectId = sub.id).list }
        LoadBox(st) { list -> SampleRows(list, nav, "该子项目暂无样品") }
    }
}

/** 费用明细与合计（需 finance.view） */
@Composable
fun CostTab(proj: Project, refresh: Int) {
    val st = rememberLoad(proj.id, refresh) { Session.api.costs(proj.id) }
    LoadBox(st) { lines ->
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                SectionCard {
                    // Null amounts count as zero in the total, so 100, null and 20.5 sum to 120.5.
                    // The count below still includes all three lines.
                    Text("费用合计 ${money(lines.sumOf { it.amount ?: 0.0 })}", fontWeight = FontWeight.Bold)
                    Text("共 ${lines.size} 笔 · 预算 ${money(proj.budget)}", color = Color.Gray, fontSize = 12.sp)
                }
            }
            // The summary card stays at the top even with no lines; the empty message appears
            // under it.
            if (lines.isEmpty()) item { Empty("暂无费用记录") }
            items(lines, key = { it.id }) { c ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // When both type and sample name are null, the joined text is empty and
                        // "-" is shown instead.
                        Text(listOfNotNull(c.type, c.sample?.name).joinToString(" · ").ifBlank { "-" }, fontWeight = FontWeight.Medium)
                        Text(
                            listOfNotNull(c.supplier, c.note?.ifBlank { null }, c.createdBy?.name, fmtDate(c.occurredAt ?: c.createdAt)).joinToString(" · "),
                            color = Color.Gray, fontSize = 12.sp,
                        )
                    }
                    Text(money(c.amount))
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
            }
        }
    }
}

/** 本项目的审核记录 */
@Composable
fun AuditTab(nav: NavController, id: Int, refresh: Int) {
    val st = rememberLoad(id, refresh) { Session.api.audits(projectId = id).list }
    LoadBox(st) { list ->
        if (list.isEmpty()) Empty("暂无审核记录")
        else LazyColumn(Modifier.fillMaxSize()) {
            // Records are read-only here: canDecide is false, and approve and reject do nothing.
            // Tapping a card goes through open.
            items(list, key = { it.id }) { a ->
                AuditCard(a, isNewAudit = false, onOpen = { open(nav, a) }, onApprove = {}, onReject = {}, canDecide = false)
            }
        }
    }
}
