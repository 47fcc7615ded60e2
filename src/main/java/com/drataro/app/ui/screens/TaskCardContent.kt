/*
 * Draws one task's card body: the title, an optional standard line, the sample path, a progress
 * bar with its percentage, an optional due date, and a button that stores this task in the shared
 * advancing state.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drataro.app.data.SampleTask
import com.drataro.app.ui.fmtDate
import androidx.compose.runtime.MutableState

@Composable
fun TaskCardContent(t: SampleTask, advancing: MutableState<SampleTask?>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(t.title, fontWeight = FontWeight.Medium)
        // The standard line is skipped when it is null, empty or whitespace only.
        t.standard?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
        // Null parts are dropped before joining. A sample with no sub-project gives "Project /
        // Sample", and a missing sample gives an empty line.
        val path = listOfNotNull(t.sample?.project?.name, t.sample?.subProject?.name, t.sample?.name).joinToString(" / ")
        Text(path, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        // Progress is a percentage, so 40 fills 0.4 of the bar.
        LinearProgressIndicator(
            progress = { t.progress / 100f },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${t.progress}%", color = Color(0xFFB26A00), fontSize = 12.sp)
            t.dueAt?.takeIf { it.isNotBlank() }?.let { Text("  截止 ${fmtDate(it)}", color = Color.Gray, fontSize = 12.sp) }
            Spacer(Modifier.weight(1f))
            // The button only sets advancing; any follow-up is left to whoever reads that state.
            TextButton(onClick = { advancing.value = t }) { Text("任务推进") }
        }
    }
}
