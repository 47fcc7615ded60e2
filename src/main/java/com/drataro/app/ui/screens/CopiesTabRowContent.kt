package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.data.Sample
import com.drataro.app.data.SampleCopy
import com.drataro.app.ui.AUDIT_STATE
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

@Composable
private fun CopiesTabRow(c: SampleCopy, busy: MutableState<Boolean>, scope: CoroutineScope,
                         context: Context, sample: Sample, reload: () -> Unit,
                         editingCopy: MutableState<SampleCopy?>, scrappingCopy: MutableState<SampleCopy?>) =
    SectionCard {
        PieceLine(c.qrText, c.arrival, c.status?.name, c.owner?.name, c.location, c.createdBy?.name)
        // Shows the mapped label, else the raw audit status, else "-" when it is null.
        Text("登记：" + (AUDIT_STATE[c.auditStatus] ?: c.auditStatus ?: "-"),
            fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 2.dp))
        if (!c.alive) Text("已报废", fontSize = 12.sp, color = Color.Red,
            modifier = Modifier.padding(top = 4.dp))
        // 操作按钮单排
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // 未到样且未报废 → 确认到样
            if (c.arrival != "ARRIVED" && c.alive) TextButton(onClick = { act(scope, context, busy) {
                // Both ids must be non-null here, or this throws before any request is sent.
                val r = repo.copyArrive(sample.id!!, c.id!!)
                // When the first call returns a prompt instead of a result, its message is shown
                // for confirmation and the arrival is resent with confirm = true. In either path
                // the list reloads only after a successful reply.
                if (asPrompt(r)) PromptBus.ask("确认到样", r.msg) {
                    val g = repo.copyArrive(sample.id, c.id, confirm = true)
                    toast(context, g.msg); if (ok(g)) reload()
                } else { toast(context, r.msg); if (ok(r)) reload() }
            } }, enabled = !busy.value) { Text("确认到样") }
            // 未报废时可编辑或报废
            if (c.alive) {
                // Only records the copy. The caller's state decides which editor or scrap dialog
                // opens.
                TextButton(onClick = { editingCopy.value = c }) { Text("编辑") }
                TextButton({ scrappingCopy.value = c }) { Text("报废") }
            }
        }
    }
