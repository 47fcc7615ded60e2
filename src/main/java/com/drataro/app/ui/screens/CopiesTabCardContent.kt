/*
 * Draws the main sample's card body inside a column: a piece line for the main item, a red
 * scrapped label when mainAlive is false, and a row of action buttons. Arrival confirmation runs
 * through act with the shared busy state and calls arriveSampleCopy with the sample id as both the
 * sample and copy id. Move and scrap do no work here and only set the caller-owned movingMain and
 * scrapMain flags.
 */
package com.drataro.app.ui.screens

import android.content.Context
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
import com.drataro.app.data.Session
import com.drataro.app.ui.act
import com.drataro.app.ui.toast
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.CopiesTabCardContent(
    sample: Sample,
    mainAlive: Boolean,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    onChanged: () -> Unit,
    movingMain: MutableState<Boolean>,
    scrapMain: MutableState<Boolean>
) {
    // 主件行(二维码/到样/状态/负责人/创建人)
    PieceLine(
        sample.qrText, sample.arrival, sample.status?.name,
        sample.owner?.name, null, sample.createdBy?.name
    )
    if (!mainAlive) Text("已报废", Modifier.padding(top = 4.dp), color = Color.Red, fontSize = 12.sp)
    Row(Modifier, verticalAlignment = Alignment.Top) {
        // Shown only while the sample is pending and the main piece is not scrapped, and disabled
        // whenever busy.value is true.
        if (sample.pending && mainAlive) TextButton(onClick = {
            act(scope, ctx, busy) {
                Session.api.arriveSampleCopy(sample.id, sample.id, emptyMap())
                toast(ctx, "主件已确认到样"); onChanged()
            }
        }, enabled = !busy.value) { Text("确认到样") }
        // Once the main piece is scrapped, the move and scrap buttons are hidden.
        if (mainAlive) {
            TextButton(onClick = { movingMain.value = true }) { Text("移动") }
            TextButton(onClick = { scrapMain.value = true }) { Text("报废") }
        }
    }
}
