/*
 * Shows one sample, with its tabs drawn by SampleDetailContent, plus the dialogs the page can
 * raise: confirm arrival, add photos, costs and a new task. The flags held here are passed into
 * the content, which sets them, and the dialogs below read them once the sample has loaded. Each
 * change bumps refresh, which reloads the sample through st.reload and is also passed to the tabs.
 * A scan result comes back through OnScanned. Only when an add-copy scan was started does it open
 * the copy registration page for this sample.
 */
package com.drataro.app.ui.screens

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.drataro.app.OnScanned
import com.drataro.app.Routes
import com.drataro.app.data.CostLine
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.ConfirmDialog
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.MediaPicker
import com.drataro.app.ui.Picker
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.UserPicker
import com.drataro.app.ui.act
import com.drataro.app.ui.money
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.rememberMediaPicker
import com.drataro.app.ui.toast
import java.time.LocalDate

/** The dialog the header or the info tab opened on the sample page. */
enum class Action { NONE, ARRIVE, MEDIA }

/** 样品详情：加载样品，7 个 Tab，到样/照片/成本/新增任务对话框；添加备用件扫码回来后去登记。 */
@Composable
fun SampleDetailScreen(nav: NavController, entry: NavBackStackEntry, id: Int, copy: Int?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Busy flag shared by the arrival and photo dialogs. It is handed to act and also disables the
    // photo save button.
    val busy = remember { mutableStateOf(false) }
    // Saveable: the tab and the add-copy flag outlive a trip to the scan, document or copy page.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val forCopy = rememberSaveable { mutableStateOf(false) }
    // Which of the two header dialogs is open, so only one can show at a time. It uses plain
    // remember, so unlike the tab it is not restored.
    val action = remember { mutableStateOf(Action.NONE) }
    val costing = remember { mutableStateOf(false) }
    val addingTask = remember { mutableStateOf(false) }
    val refresh = remember { mutableIntStateOf(0) }
    // Keyed only on id; refreshes go through the effect below rather than a changing key.
    val st = rememberLoad(id) { Session.api.sample(id) }
    // A bump of refresh reloads the sample in place (the tabs take the new value themselves).
    LaunchedEffect(refresh.intValue) { if (refresh.intValue > 0) st.reload() }
    // Scan results are acted on only while forCopy is set. The flag is cleared before navigating,
    // so a later result does not open the copy page again.
    OnScanned(entry) { qr ->
        if (forCopy.value) { forCopy.value = false; nav.navigate(Routes.sampleCopy(id, qr)) }
    }
    Scaffold(topBar = { TopBar(st.data?.name ?: "样品", onBack = { nav.popBackStack() }) }) { pad ->
        LoadBox(st, Modifier.padding(pad)) { s ->
            SampleDetailContent(s, nav, copy, forCopy, id, action, tab, costing, refresh, addingTask)
        }
    }
    // The dialogs below need the loaded sample, so nothing more is drawn until it exists.
    val s = st.data ?: return
    when (action.value) {
        Action.ARRIVE -> ConfirmDialog("确认到样", "确认「${s.name}」已到样？", { action.value = Action.NONE }) {
            act(scope, ctx, busy) {
                // The sample's arrival is its main piece's: the copy endpoint with its own id.
                Session.api.arriveSampleCopy(s.id, s.id, emptyMap())
                // Closing and the refresh happen only after the request returns.
                ctx.toast("已确认到样"); action.value = Action.NONE; refresh.intValue++
            }
        }
        Action.MEDIA -> {
            // Remembered inside this branch, so the picker and its uploads start empty each time
            // the dialog opens.
            val picker = rememberMediaPicker()
            // Dismissing clears the picker before closing.
            AlertDialog(
                onDismissRequest = { picker.clear(); action.value = Action.NONE },
                title = { Text("添加照片") },
                text = { MediaPicker(picker, watermark = true, code = s.qrText) },
                confirmButton = {
                    Button(onClick = {
                        act(scope, ctx, busy) {
                            // Sends the ids of the uploaded media. Saving is enabled only when at
                            // least one id exists, no upload is running and busy is false.
                            Session.api.sampleAction(s.id, "media", mapOf("mediaIds" to picker.ids))
                            ctx.toast("照片已保存"); action.value = Action.NONE; refresh.intValue++
                        }
                    }, enabled = !busy.value && !picker.uploading && picker.ids.isNotEmpty()) {
                        Text(if (picker.uploading) "上传中…" else "保存")
                    }
                },
                dismissButton = { TextButton({ picker.clear(); action.value = Action.NONE }) { Text("取消") } },
            )
        }
        Action.NONE -> {}
    }
    // The cost dialog stays open after a save; onChanged only bumps refresh, so the page behind it
    // shows the new cost.
    if (costing.value) CostDialog(s, { costing.value = false }, { refresh.intValue++ })
    // A submitted task closes the dialog and reloads the page.
    if (addingTask.value) AddTaskDialog(id, { addingTask.value = false }) { addingTask.value = false; refresh.intValue++ }
}

/** 成本：采购填供应商与单价（单价必须是数字），另加/删其它费用行。 */
@Composable
private fun CostDialog(s: Sample, onClose: () -> Unit, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The form starts from the sample's current supplier and unit price. The price field is empty
    // when none is set.
    val supplierId = remember { mutableStateOf(s.supplierId) }
    val unitPrice = remember { mutableStateOf(s.unitPrice?.toString() ?: "") }
    val extraType = remember { mutableStateOf("") }
    val extraAmount = remember { mutableStateOf("") }
    val extraSupplierId = remember { mutableStateOf<Int?>(null) }
    val extraNote = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<CostLine?>(null) }
    // Counter local to this dialog. It reloads only the extra cost lines after one is added or
    // deleted, without reloading the page.
    val lineRefresh = remember { mutableIntStateOf(0) }
    val lines = rememberLoad(s.id, lineRefresh.intValue) { Session.api.sampleCosts(s.id) }
    // Suppliers flagged active false are left out; those with true or null stay, as id and name
    // pairs for both pickers.
    val suppliers = (Session.dicts.suppliers ?: emptyList()).filter { it.active != false }.map { it.id to it.name }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("成本") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Picker("供应商", suppliers, supplierId.value, { supplierId.value = it })
                Field(unitPrice.value, { unitPrice.value = it }, "单价 *", decimal = true)
                // Saving is enabled only while the price text parses as a number and no other
                // request is running.
                Button(onClick = { act(scope, ctx, busy) { fillCost(s, ctx, onChanged, supplierId, unitPrice) } },
                    enabled = !busy.value && unitPrice.value.toDoubleOrNull() != null) { Text("保存成本") }
                Text("其它费用", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
                // Nothing is listed while the lines have no data.
                lines.data?.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A missing type shows as "-", and a missing supplier or note as empty
                        // text.
                        Text("${l.type ?: "-"} ${money(l.amount)} ${l.supplier ?: ""} ${l.note ?: ""}", Modifier.weight(1f), fontSize = 13.sp)
                        TextButton({ deleting.value = l }) { Text("删除") }
                    }
                }
                Field(extraType.value, { extraType.value = it }, "费用类型 *")
                Field(extraAmount.value, { extraAmount.value = it }, "金额 *", decimal = true)
                Picker("费用供应商", suppliers, extraSupplierId.value, { extraSupplierId.value = it })
                Field(extraNote.value, { extraNote.value = it }, "备注")
                // Adding needs a non-blank type and an amount that parses as a number.
                OutlinedButton(
                    onClick = { act(scope, ctx, busy) { addCostLine(s, ctx, extraType, extraAmount, extraSupplierId, extraNote, lineRefresh) } },
                    enabled = !busy.value && extraType.value.isNotBlank() && extraAmount.value.toDoubleOrNull() != null,
                ) { Text("添加费用") }
            }
        },
        confirmButton = { TextButton(onClose) { Text("关闭") } },
    )
    // Deleting a line asks for confirmation first; dismissing clears the pending line.
    deleting.value?.let { l ->
        ConfirmDialog("删除费用", "确定删除「${l.type ?: "-"} ${money(l.amount)}」吗？", { deleting.value = null }) {
            act(scope, ctx, busy) { removeCostLine(s, l, ctx, deleting, lineRefresh) }
        }
    }
}

/** 新增任务（标题必填，负责人，截止日期），提交后待审核。 */
@Composable
private fun AddTaskDialog(sampleId: Int, onClose: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val standard = remember { mutableStateOf("") }
    val assigneeId = remember { mutableStateOf<Int?>(null) }
    // Empty until a date is picked; it then holds LocalDate.toString text in year-month-day form.
    val due = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("新增任务") },
        text = {
            Column {
                Field(title.value, { title.value = it }, "任务标题 *")
                Field(standard.value, { standard.value = it }, "完成标准", singleLine = false)
                UserPicker("负责人", assigneeId.value, { assigneeId.value = it })
                // The platform date picker counts months from 0, while LocalDate counts from 1.
                // Hence the minus one when opening on today and the plus one on return: month
                // index 2 becomes month 3.
                TextButton(onClick = {
                    val d = LocalDate.now()
                    DatePickerDialog(ctx, { _, y, m, day -> due.value = LocalDate.of(y, m + 1, day).toString() },
                        d.year, d.monthValue - 1, d.dayOfMonth).show()
                }) { DueDateLabel(due) }
            }
        },
        confirmButton = {
            Button(onClick = { act(scope, ctx, busy) { submitTask(sampleId, ctx, onDone, title, standard, assigneeId, due) } },
                enabled = !busy.value && title.value.isNotBlank()) { Text("提交") }
        },
        dismissButton = { TextButton(onClose) { Text("取消") } },
    )
}
