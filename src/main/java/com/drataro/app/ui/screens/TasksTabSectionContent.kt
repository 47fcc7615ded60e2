/*
 * Draws one task card's body inside a column: title, optional completion standard, a summary line,
 * a progress bar, the progress log and action buttons. It only reads the task and the page
 * permissions. Actions go out through state the caller owns: advancing receives the task to be
 * advanced, and deletion runs removeTaskAndRefresh through act, which bumps tick.
 */
package com.drataro.app.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drataro.app.data.SampleTask
import com.drataro.app.data.TaskPage
import com.drataro.app.ui.act
import com.drataro.app.ui.fmtDate
import com.drataro.app.ui.fmtTime

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.TasksTabSectionContent(
    task: SampleTask,
    page: TaskPage,
    mine: Boolean,
    coroutineScope: CoroutineScope,
    ctx: Context,
    advancing: MutableState<SampleTask?>,
    tick: MutableIntState,
) {
    Text(task.title, fontWeight = FontWeight.Medium)
    // The standard line is shown only when it is non-null and has non-whitespace text.
    if (!task.standard.isNullOrBlank()) {
        Text("完成标准：${task.standard}", fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
    // The summary joins the assignee name (a dash when there is none), the percent and, only when
    // dueAt is set, its formatted date; no assignee at 40 with no due date gives "- · 40%".
    Text(
        "${task.assignee?.name ?: "-"} · ${task.progress}%${
            if (task.dueAt.isNullOrBlank()) "" else " · 截止 ${fmtDate(task.dueAt)}"
        }",
        fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(top = 4.dp),
    )
    // progress is treated as a 0 to 100 percentage, so 40 becomes 0.4 on the bar.
    LinearProgressIndicator(
        progress = { task.progress / 100f },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
    if (task.logs.isNotEmpty()) {
        Text("明细", fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 8.dp))
        for (l in task.logs) {
            Text(
                "${fmtTime(l.createdAt)}  ${l.percent}%  ${l.note}",
                fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    Row {
        // Advance is offered only while progress is below 100 and the page grants management or
        // mine is true; clicking only stores the task in advancing.
        if (task.progress < 100 && (page.canManage || mine)) {
            TextButton(onClick = { advancing.value = task }) { Text("推进进度") }
        }
        // Delete needs page permission and a progress of exactly 0, so any recorded advance hides
        // it.
        if (page.canDelete && task.progress == 0) {
            TextButton(onClick = {
                act(coroutineScope, ctx) { removeTaskAndRefresh(task, tick) }
            }) { Text("删除") }
        }
    }
}
