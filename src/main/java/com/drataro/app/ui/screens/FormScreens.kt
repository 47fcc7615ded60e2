package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.drataro.app.OnScanned
import com.drataro.app.Routes
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.InfoRow
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.Picker
import com.drataro.app.ui.ScrollColumn
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.UserPicker
import com.drataro.app.ui.act
import com.drataro.app.ui.Brand
import com.drataro.app.ui.flatten
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.rememberMediaPicker
import com.drataro.app.ui.shortCode
import com.drataro.app.ui.toast

/** 新建项目（可带着扫到的空码作产品码）。 */
@Composable
fun ProjectNewScreen(nav: NavController, qr: String?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val stageId = remember { mutableStateOf<Int?>(null) }
    val budget = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    Scaffold(topBar = { TopBar("新建项目", onBack = { nav.popBackStack() }) }) { pad ->
        ScrollColumn(Modifier.padding(pad).imePadding()) {
            ProjectNewScreenColumnContent(busy, scope, ctx, qr, nav, name, code, stageId, budget, description)
        }
    }
}

/** 立项按钮文字 */
@Composable
internal fun ProjectSubmitLabel(busy: Boolean) {
    Text(if (busy) "提交中…" else "提交立项")
}

/** 绑定按钮文字 */
@Composable
internal fun BindRootButtonLabel() {
    Text("绑定为产品码")
}

/** 把空码绑定为项目的产品码（根节点）。 */
@Composable
fun BindRootScreen(nav: NavController, entry: NavBackStackEntry, qr: String?, preselectProjectId: Int?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val qrState = rememberSaveable { mutableStateOf(qr.orEmpty()) }
    val projectId = rememberSaveable { mutableStateOf(preselectProjectId) }
    val name = rememberSaveable { mutableStateOf("") }
    val arrived = rememberSaveable { mutableStateOf(false) }
    OnScanned(entry) { qrState.value = it }
    // 只列进行中、还没有产品码的项目
    val projects = rememberLoad { Session.api.projects(status = "ACTIVE").filter { it.root == null } }
    Scaffold(topBar = { TopBar("绑定产品码", onBack = { nav.popBackStack() }) }) { pad ->
        ScrollColumn(Modifier.padding(pad).imePadding()) {
            BindRootScreenColumnContent(busy, scope, ctx, projectId, qrState, name, arrived, nav, projects)
        }
    }
}

/** 二维码行：显示已扫的码，未扫显示“点此扫码”；点击去扫码。 */
@Composable
fun QrRow(code: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.QrCodeScanner, null, tint = Brand)
        Text(
            if (code.isEmpty()) "点此扫码" else shortCode(code),
            Modifier.padding(start = 10.dp),
            color = if (code.isEmpty()) Brand else Color.Unspecified, fontSize = 16.sp,
        )
    }
}

/** 新样品登记的“二维码”区块：二维码行 + 已到样开关。 */
internal class QrSectionContent(
    private val nav: NavController,
    private val qrState: MutableState<String>,
    private val arrivedState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        QrRow(qrState.value) { nav.navigate(Routes.scan(true)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("已到样（已贴码）")
                Text("还没到样就保持关闭", fontSize = 12.sp, color = Color.Gray)
            }
            Switch(arrivedState.value, { arrivedState.value = it })
        }
    }
}

/** 节点选择：按树的深度缩进显示。 */
@Composable
fun NodePicker(label: String, nodes: List<Pair<Sample, Int>>, value: Int?, onSelect: (Int?) -> Unit, enabled: Boolean = true) {
    Picker(label, nodes.map { (s, depth) -> s.id to "　".repeat(depth) + s.name }, value, onSelect, allowEmpty = false, enabled = enabled)
}

/** 登记样品：挂在节点下，或迭代已有节点（fromVersionId 预设迭代源）。 */
@Composable
fun SampleNewScreen(nav: NavController, entry: NavBackStackEntry, qr: String?, preselectProjectId: Int?, fromVersionId: Int?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val from = fromVersionId
    val busy = remember { mutableStateOf(false) }
    val media = rememberMediaPicker(asViewModel = true)
    val qrState = rememberSaveable { mutableStateOf(qr.orEmpty()) }
    val projectIdState = rememberSaveable { mutableStateOf(preselectProjectId) }
    val nameState = rememberSaveable { mutableStateOf("") }
    val stageIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val statusIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val makerIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val descriptionState = rememberSaveable { mutableStateOf("") }
    val subProjectIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    val arrivedState = rememberSaveable { mutableStateOf(false) }
    val noteState = rememberSaveable { mutableStateOf("") }
    val iterateModeState = rememberSaveable { mutableStateOf(from != null) }
    val sourceIdState = rememberSaveable { mutableStateOf(from) }
    val copyDocsState = rememberSaveable { mutableStateOf(false) }
    val parentIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    OnScanned(entry) { qrState.value = it }
    val pid = projectIdState.value
    val projects = rememberLoad { Session.api.projects(status = "ACTIVE") }
    val project = rememberLoad(pid ?: -1) { Session.api.project(checkNotNull(pid) { "未选择项目" }) }
    val tree = rememberLoad(pid ?: -1) { pid?.let { flatten(Session.api.tree(it)) } ?: emptyList() }
    Scaffold(topBar = { TopBar(if (from != null) "迭代样品" else "登记样品", onBack = { nav.popBackStack() }) }) { pad ->
        ScrollColumn(Modifier.padding(pad).imePadding()) {
            SampleNewScreenContent(
                busy, media, scope, ctx, qrState, projectIdState, nameState, stageIdState, statusIdState,
                makerIdState, descriptionState, subProjectIdState, arrivedState, noteState, iterateModeState,
                sourceIdState, copyDocsState, parentIdState, nav, projects, from, tree, project,
            )(this)
        }
    }
}

/** 给样品添加一件备用件（新码）。 */
@Composable
fun SampleCopyScreen(nav: NavController, entry: NavBackStackEntry, sampleId: Int, copyFromQr: String?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val qr = rememberSaveable { mutableStateOf(copyFromQr.orEmpty()) }
    val ownerId = rememberSaveable { mutableStateOf(Session.meAsStaff) }
    val location = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    OnScanned(entry) { qr.value = it }
    val sample = rememberLoad(sampleId) { Session.api.sample(sampleId) }
    val copies = rememberLoad(sampleId) { Session.api.sampleCopies(sampleId) }
    Scaffold(topBar = { TopBar("添加备用件", onBack = { nav.popBackStack() }) }) { pad ->
        LoadBox(sample, Modifier.padding(pad)) { s ->
            ScrollColumn(Modifier.imePadding()) {
                SectionCard("样品") {
                    InfoRow("名称", s.name)
                    InfoRow("编码", s.qrText ?: shortCode(s.qrCode?.code))
                    InfoRow("项目", s.project?.name)
                    Text("第 1 件（主件）", Modifier.padding(top = 6.dp))
                    copies.data.orEmpty().forEach { c ->
                        Text("第 ${c.seq} 件 · ${shortCode(c.qrCode?.code ?: c.qrText)} · ${c.owner?.name ?: "-"}", fontSize = 13.sp)
                    }
                }
                SectionCard("新件的码") { QrRow(qr.value) { nav.navigate(Routes.scan(true)) } }
                SectionCard("保管") {
                    UserPicker("持有人", ownerId.value, { ownerId.value = it })
                    Field(location.value, { location.value = it }, "存放位置")
                    Field(note.value, { note.value = it }, "备注")
                }
                Button(
                    onClick = {
                        act(scope, ctx, busy) {
                            Session.api.addSampleCopy(
                                sampleId,
                                mapOf(
                                    "qr" to qr.value,
                                    "ownerId" to ownerId.value,
                                    "location" to location.value.trim(),
                                    "note" to note.value.trim(),
                                ),
                            )
                            toast(ctx, "已添加备用件")
                            nav.popBackStack()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                    enabled = !busy.value && qr.value.isNotEmpty(),
                ) { Text("添加") }
            }
        }
    }
}
