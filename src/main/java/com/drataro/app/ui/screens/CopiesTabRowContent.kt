/*
 * Renders one sample copy inside a column as its piece summary, a registration-status label, a
 * scrapped marker and a single row of action buttons. Which buttons appear depends on the copy's
 * arrival value and alive flag. Confirming arrival runs through act with the shared busy flag.
 * Edit and scrap only store this copy in state holders owned by the caller.
 */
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
fun ColumnScope.CopiesTabRow(c: SampleCopy, busy: MutableState<Boolean>, scope: CoroutineScope,
                         context: Context, sample: Sample, reload: () -> Unit,
                         editingCopy: MutableState<SampleCopy?>, scrappingCopy: MutableState<SampleCopy?>) {
        // Nullable status, owner and creator are passed as null names rather than replaced here.
        PieceLine(c.qrText, c.arrival, c.status?.name, c.owner?.name, c.location, c.createdBy?.name)
        // The label lookup falls back to the raw audit code, then to "-" when that is null too; an
        // unmapped code "X" shows as "X".
        Text("登记：" + (AUDIT_STATE[c.auditStatus] ?: c.auditStatus ?: "-"),
            fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 2.dp))
        if (!c.alive) Text("已报废", fontSize = 12.sp, color = Color.Red,
            modifier = Modifier.padding(top = 4.dp))
        // 操作按钮单排
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // 未到样且未报废 → 确认到样
            if (c.arrival != "ARRIVED" && c.alive) TextButton(onClick = { act(scope, context, busy) {
                // The list reloads only after a successful reply.
                arriveSampleCopyAction(sample, c, context, reload)
            } }, enabled = !busy.value) { Text("确认到样") }
            // 未报废时可编辑或报废
            if (c.alive) {
                // Edit is not disabled while busy, because it only records the copy and starts no
                // request.
                TextButton(onClick = { editingCopy.value = c }) { Text("编辑") }
                // Scrap likewise only records the target copy, so nothing is scrapped in this
                // function.
                TextButton({ scrappingCopy.value = c }) { Text("报废") }
            }
        }
}
