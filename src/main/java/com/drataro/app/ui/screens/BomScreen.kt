/*
 * Shows a project's BOMs: it picks a BOM and version, loads that version's details, and draws its
 * info card and item list, with dialogs to create a BOM, freeze or derive a version, compare
 * versions, and add, edit or delete items. BomScreen holds all selection and dialog state in
 * remembered values and passes setters down to the child composables. Every mutation runs through
 * scope.act and then increments reloadKey, which is a key of both the BOM list load and the
 * version load, so both refetch. Comparing fetches a diff between two versions, always passing the
 * lower id first.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.JsonElement
import com.drataro.app.data.BomItem
import com.drataro.app.data.BomVersion
import com.drataro.app.data.Session
import com.drataro.app.ui.BOM_STATUS
import com.drataro.app.ui.ConfirmDialog
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.Picker
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.Tag
import com.drataro.app.ui.TextInputDialog
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.fmtTime
import com.drataro.app.ui.money
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.toast

/**
 * Labels for the field keys in a diff; a key missing here is shown raw by the compare dialog.
 */
private val FIELD_LABEL = mapOf(
    "name" to "名称", "spec" to "规格", "qty" to "数量", "unit" to "单位",
    "unitPrice" to "单价", "supplier" to "供应商", "refDes" to "位号", "level" to "层级",
)

/**
 * FROZEN is blue and REVIEWING is amber; every other status, DEVELOPING included, falls to green.
 */
private fun statusColor(s: String) = when (s) {
    "FROZEN" -> Color(0xFF409EFF)
    "REVIEWING" -> Color(0xFFE6A23C)
    else -> Color(0xFF67C23A)
}

@Composable
fun BomScreen(nav: NavController, projectId: Int, initialVersionId: Int?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState objects are kept alongside their delegates because some helpers receive the
    // state itself rather than its value.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadKeyState
    val bomIdState = remember { mutableStateOf<Int?>(null) }
    var bomId by bomIdState
    // Starts from the navigation argument, which may be null or belong to any BOM; the effect
    // below corrects it once the list arrives.
    val versionIdState = remember { mutableStateOf(initialVersionId) }
    var versionId by versionIdState

    val newBomState = remember { mutableStateOf(false) }
    var newBom by newBomState
    var freezing by remember { mutableStateOf(false) }
    var deriving by remember { mutableStateOf(false) }
    var comparing by remember { mutableStateOf(false) }
    var editingItem by remember { mutableStateOf<BomItem?>(null) }
    var addingItem by remember { mutableStateOf(false) }

    // The BOM list depends on reloadKey but the project does not, so mutations never refetch the
    // project header.
    val boms = rememberLoad(projectId, reloadKey) { Session.api.boms(projectId) }
    val project = rememberLoad(projectId) { Session.api.project(projectId) }

    // 列表加载完后选中默认 BOM 与最新版本
    LaunchedEffect(boms.data) {
        // Runs each time the list data changes; null data (not yet loaded) leaves the selection
        // untouched.
        val list = boms.data ?: return@LaunchedEffect
        if (bomId == null || list.none { it.id == bomId }) {
            // Example: if initialVersionId is 7 and version 7 belongs to BOM 3, BOM 3 is chosen
            // even when another BOM is listed first; with no match the first BOM is used, and an
            // empty list leaves bomId null.
            val preferred = list.firstOrNull { b -> b.versions.any { it.id == versionId } } ?: list.firstOrNull()
            bomId = preferred?.id
        }
        val cur = list.find { it.id == bomId } ?: return@LaunchedEffect
        // A version outside the selected BOM is replaced by the last entry of its versions list; a
        // BOM with no versions sets versionId to null.
        if (cur.versions.none { it.id == versionId }) {
            versionId = cur.versions.lastOrNull()?.id
        }
    }

    // Reloads when the selection or reloadKey changes; a null versionId yields null data instead
    // of a request.
    val version = rememberLoad(versionId, reloadKey) {
        versionId?.let { Session.api.bomVersion(it) }
    }

    Scaffold(
        topBar = {
            TopBar(title = "BOM · ${project.data?.name ?: ""}", onBack = { nav.popBackStack() }) {
                IconButton(onClick = { newBom = true }) { Icon(Icons.Outlined.Add, contentDescription = "新建") }
            }
        },
    ) { inner ->
        LoadBox(boms, Modifier.padding(inner)) { list ->
            BomListContent(
                list, bomId, { bomId = it }, versionId, { versionId = it }, version,
                { freezing = it }, { deriving = it }, { comparing = it }, { addingItem = it }, { editingItem = it },
            )
        }
    }

    // —— 对话框 ——
    if (newBom) {
        // Remembered inside the if, so the name and sub-project reset every time the dialog is
        // reopened.
        val nameState = remember { mutableStateOf("") }
        var name by nameState
        val subIdState = remember { mutableStateOf<Int?>(null) }
        var subId by subIdState
        AlertDialog(
            onDismissRequest = { newBom = false },
            confirmButton = {
                CreateBomButton(scope, ctx, projectId, nameState, subIdState, newBomState, bomIdState, versionIdState, reloadKeyState)
            },
            dismissButton = { TextButton(onClick = { newBom = false }) { Text("取消") } },
            title = { Text("新建 BOM") },
            text = {
                Column {
                    Field(name, { name = it }, "BOM 名称 *")
                    // Sub-projects with status PENDING are left out, and the picker is hidden when
                    // none remain.
                    val subs = project.data?.children.orEmpty().filter { it.status != "PENDING" }
                    if (subs.isNotEmpty()) Picker("子项目", subs.map { it.id to it.name }, subId, { subId = it })
                    Text("新建后为 V1.0（在研），可添加子项", color = Color.Gray, fontSize = 12.sp)
                }
            },
        )
    }

    // Every dialog below needs the loaded version; a flag set while it is null shows its dialog
    // only once the version loads.
    val v = version.data

    // The flag is cleared before the request starts, so this dialog closes whether or not freezing
    // succeeds.
    if (freezing && v != null) {
        TextInputDialog(
            title = "发起冻结：${v.version}",
            label = "说明（可选）",
            onDismiss = { freezing = false },
            onConfirm = { note ->
                freezing = false
                scope.act(ctx) { freezeBomAction(v, note, ctx, reloadKeyState) }
            },
        )
    }

    if (deriving && v != null) {
        TextInputDialog(
            title = "基于 ${v.version} 新建在研版本",
            label = "版本号（留空自动递增）",
            onDismiss = { deriving = false },
            onConfirm = { ver ->
                deriving = false
                scope.act(ctx) {
                    // The typed text is sent unchanged, even when blank.
                    val created = Session.api.deriveBom(v.id, mapOf("version" to ver))
                    toast(ctx, "已新建 ${created.version}")
                    // versionId is set before reloadKey is bumped so the version load fetches the
                    // new version; the list effect keeps it as long as it appears among the
                    // selected BOM's versions.
                    versionId = created.id
                    reloadKey++
                }
            },
        )
    }

    if (comparing && v != null) {
        // Candidates are the other versions of the same BOM as (id, label) pairs; the list is
        // empty while the BOM list is not loaded.
        val others = boms.data.orEmpty().find { it.id == v.bomId }?.versions.orEmpty()
            .filter { it.id != v.id }.map { it.id to it.version }
        CompareDialog(v, others, onDismiss = { comparing = false })
    }

    if (addingItem && v != null) {
        ItemDialog(
            item = null,
            onDismiss = { addingItem = false },
            onSave = { body ->
                scope.act(ctx) {
                    // The dialog closes only after the add call returns, unlike freezing, so a
                    // failing save keeps the entered values on screen.
                    Session.api.addBomItem(v.id, body)
                    addingItem = false
                    reloadKey++
                }
            },
        )
    }

    // The delete confirmation state lives inside this block, so it resets when editingItem becomes
    // null.
    editingItem?.let { item ->
        var deleting by remember { mutableStateOf(false) }
        ItemDialog(
            item = item,
            onDismiss = { editingItem = null },
            onDelete = { deleting = true },
            onSave = { body ->
                scope.act(ctx) {
                    // Updates target the id of the item that was opened, not anything in the form
                    // body.
                    Session.api.updateBomItem(item.id!!, body)
                    editingItem = null
                    reloadKey++
                }
            },
        )
        // The confirmation is drawn after ItemDialog so it appears above the edit dialog.
        if (deleting) {
            ConfirmDialog(
                title = "删除子项",
                text = "确定删除 ${item.partNo} ${item.name} 吗？",
                onDismiss = { deleting = false },
                onConfirm = {
                    deleting = false
                    scope.act(ctx) {
                        // After removal both the confirmation and the edit dialog close, because
                        // editingItem is cleared.
                        Session.api.removeBomItem(item.id!!)
                        editingItem = null
                        reloadKey++
                    }
                },
            )
        }
    }
}

/** 版本信息卡片与子项列表，子项按层级缩进。 */
@Composable
fun VersionView(
    v: BomVersion,
    onFreeze: () -> Unit,
    onDerive: () -> Unit,
    onCompare: () -> Unit,
    onAdd: () -> Unit,
    onItem: (BomItem) -> Unit,
) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(v.version, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A status missing from BOM_STATUS is shown as its raw code.
            Tag(BOM_STATUS[v.status] ?: v.status, statusColor(v.status))
            if (v.source == "AUTO_CLOSE") Tag("结稿自动生成", Color.Gray)
        }
        // Only the parts that are present are joined, so a version with none of them shows an
        // empty line.
        Text(
            listOfNotNull(
                v.basedOn?.let { "基于 ${it.version}" },
                v.createdBy?.name?.let { "创建 $it ${fmtTime(v.createdAt)}" },
                v.frozenBy?.name?.let { "冻结 $it ${fmtTime(v.frozenAt)}" },
            ).joinToString(" · "),
            color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp),
        )
        if (!v.note.isNullOrBlank()) Text(v.note, fontSize = 13.sp)
        Text("共 ${v.items.size} 项 · 合计 ${money(v.totalCost)}", modifier = Modifier.padding(top = 4.dp))

        // Only DEVELOPING and REVIEWING are named; any other status gets the frozen message.
        when (v.status) {
            "DEVELOPING" -> Text("在研状态，可以修改子项", color = Color(0xFF67C23A), fontSize = 12.sp)
            "REVIEWING" -> Text("冻结审核中，暂不能修改", color = Color(0xFFE6A23C), fontSize = 12.sp)
            else -> Text("已冻结，不能修改；如需变更请基于此版本新建", color = Color(0xFF409EFF), fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Adding and freezing are offered only while developing, and freezing is disabled for
            // a version with no items; every other status offers deriving instead.
            if (v.status == "DEVELOPING") {
                OutlinedButton(onClick = onAdd) { Text("添加子项") }
                Button(onClick = onFreeze, enabled = v.items.isNotEmpty()) { Text("冻结") }
            } else {
                Button(onClick = onDerive) { Text("基于此版本新建") }
            }
            IconButton(onClick = onCompare) { Text("对比") }
        }
    }

    SectionCard(title = "子项") {
        if (v.items.isEmpty()) Text("暂无子项", color = Color.Gray)
        v.items.forEach { item ->
            val indent = ((item.level ?: 1) - 1).coerceAtLeast(0)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onItem(item) }
                    .padding(start = (indent * 14).dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${item.partNo}  ${item.name}", fontWeight = FontWeight.Medium)
                    Text(
                        listOfNotNull(
                            item.spec,
                            item.supplier,
                            item.refDes?.let { "位号 $it" },
                            item.sample?.name?.let { "样品 $it" },
                        ).joinToString(" · "),
                        color = Color.Gray, fontSize = 12.sp,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("${fmtQty(item.qty)} ${item.unit ?: ""}")
                    Text(money(item.unitPrice), color = Color.Gray, fontSize = 12.sp)
                }
            }
            HorizontalDivider(color = Color(0xFFF0F0F0))
        }
    }
}

/**
 * Whole numbers lose the fraction: 2.0 gives "2", 2.5 gives "2.5", and null gives "-".
 */
private fun fmtQty(q: Double?): String = q?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "-"

/** 添加 / 编辑子项。item 为 null 时是添加。 */
@Composable
private fun ItemDialog(
    item: BomItem?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onSave: (Map<String, Any?>) -> Unit,
) {
    // Each field is seeded once from item; a new item starts at level 1, quantity 1 and unit PCS.
    val level = remember { mutableStateOf((item?.level ?: 1).toString()) }
    val partNo = remember { mutableStateOf(item?.partNo ?: "") }
    val name = remember { mutableStateOf(item?.name ?: "") }
    val spec = remember { mutableStateOf(item?.spec ?: "") }
    // The default goes through fmtQty so 1.0 shows as "1".
    val qty = remember { mutableStateOf(fmtQty(item?.qty ?: 1.0)) }
    val unit = remember { mutableStateOf(item?.unit ?: "PCS") }
    // The price uses plain toString, so 3.0 shows as "3.0", unlike the quantity.
    val unitPrice = remember { mutableStateOf(item?.unitPrice?.toString() ?: "") }
    val supplier = remember { mutableStateOf(item?.supplier ?: "") }
    val refDes = remember { mutableStateOf(item?.refDes ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ItemDialogSaveButton(onSave, partNo, name, level, spec, qty, unit, unitPrice, supplier, refDes)
        },
        dismissButton = {
            Row {
                // Delete appears only when onDelete is given, which BomScreen does only when
                // editing.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("删除", color = Color.Red) }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = { Text(if (item == null) "添加子项" else "编辑子项") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Non-digit characters are stripped, so the level text can only hold digits or
                    // be empty.
                    Field(level.value, { level.value = it.filter(Char::isDigit) }, "层级", Modifier.weight(1f), true)
                    Field(partNo.value, { partNo.value = it }, "料号 *", Modifier.weight(2f))
                }
                Field(name.value, { name.value = it }, "名称 *")
                Field(spec.value, { spec.value = it }, "规格")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Field(qty.value, { qty.value = it }, "数量", Modifier.weight(1f), true)
                    Field(unit.value, { unit.value = it }, "单位", Modifier.weight(1f))
                }
                Field(unitPrice.value, { unitPrice.value = it }, "单价", decimal = true)
                Field(supplier.value, { supplier.value = it }, "供应商")
                Field(refDes.value, { refDes.value = it }, "位号")
            }
        },
    )
}

@Composable
private fun CompareDialog(version: BomVersion, others: List<Pair<Int, String>>, onDismiss: () -> Unit) {
    // Defaults to the last candidate with a lower id than this version, otherwise to the first
    // one. Example: this version is 5 and the others are 2, 4 and 8, so 4 is chosen; for version 2
    // with others 4 and 8 there is no lower id, so 4 is chosen.
    var otherId by remember { mutableStateOf<Int?>(others.lastOrNull { it.first < version.id }?.first ?: others.firstOrNull()?.first) }
    val diff = rememberLoad(otherId) {
        val oid = otherId ?: return@rememberLoad null
        // The lower id always goes first, so the diff runs from the lower-id version to the higher
        // whichever one is picked.
        if (oid < version.id) Session.api.bomDiff(oid, version.id) else Session.api.bomDiff(version.id, oid)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("版本对比") },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                // With no other versions the picker and diff are skipped; the diff load then has a
                // null key and returns null.
                if (others.isEmpty()) {
                    Text("这个 BOM 只有一个版本", color = Color.Gray)
                } else {
                    Picker("对比版本", others, otherId, { otherId = it }, false)
                    val d = diff.data
                    if (d == null) {
                        // Shows a loading note while pending, else the error text, or nothing when
                        // there is neither.
                        Text(if (diff.loading) "加载中…" else diff.error.orEmpty(), color = Color.Gray)
                    } else {
                        Text("${d.a.version} → ${d.b.version}", fontWeight = FontWeight.Bold)
                        // The no-difference note appears only when all three lists are empty.
                        if (d.added.isEmpty() && d.removed.isEmpty() && d.changed.isEmpty()) {
                            Text("两个版本没有差异", color = Color.Gray)
                        }
                        d.added.forEach { Text("＋ ${it.partNo} ${it.name} × ${fmtQty(it.qty)}", color = Color(0xFF67C23A)) }
                        d.removed.forEach { Text("－ ${it.partNo} ${it.name}", color = Color.Red) }
                        d.changed.forEach { ch ->
                            Text("～ ${ch.partNo} ${ch.name}", Modifier.padding(top = 4.dp), color = Color(0xFFE6A23C))
                            ch.diffs.forEach { f ->
                                Text("    ${FIELD_LABEL[f.field] ?: f.field}：${jsonText(f.before)} → ${jsonText(f.after)}", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Null and JSON null both show "空"; primitives use asString, so strings appear without quotes,
 * while arrays and objects print as JSON text.
 */
private fun jsonText(e: JsonElement?): String = when {
    e == null || e.isJsonNull -> "空"
    e.isJsonPrimitive -> e.asString
    else -> e.toString()
}
