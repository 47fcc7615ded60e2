package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.data.DocVersion
import com.drataro.app.ui.MediaPickerState
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.act
import com.drataro.app.ui.Brand
import com.drataro.app.ui.openFile
import kotlinx.coroutines.CoroutineScope

/** 版本标签，如 "V2"。 */
fun versionChipContent(v: DocVersion): @Composable () -> Unit = { Text("V${v.version}") }

/** 某一版本的附件行；点按用系统打开文件。 */
@Composable
fun ColumnScope.attachmentsContent(v: DocVersion, ctx: Context) {
    (v.files ?: emptyList()).forEach { m ->
        Row(Modifier.fillMaxWidth().clickable { openFile(ctx, m) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Description, null, tint = Brand)
            Text(m.originalName ?: "文件", Modifier.weight(1f).padding(start = 8.dp))
            m.size?.let { Text("${(it + 1023) / 1024} KB", color = Color.Gray, fontSize = 12.sp) }
        }
    }
}

/** 文档表单：字段、附件、步骤（添加、上移、删除）与保存按钮。 */
@Composable
fun ColumnScope.DocEditForm(
    steps: SnapshotStateList<StepState>, busy: MutableState<Boolean>, uploading: Boolean, hasContent: Boolean,
    scope: CoroutineScope, context: Context, docId: Int?, sampleId: Int, nav: NavController,
    categoryId: MutableState<Int?>, title: MutableState<String>, note: MutableState<String>, files: MediaPickerState,
) {
    SectionCard {
        with(DocEditFields(docId, categoryId, title, note)) { Content() }
    }
    SectionCard("附件") {
        with(DocEditMedia(files)) { Content() }
    }
    steps.forEachIndexed { i, step ->
        key(step) {
            SectionCard("第 ${i + 1} 步") { with(DocEditStepRow(step, i, steps)) { Content() } }
        }
    }
    OutlinedButton(onClick = { steps.add(StepState()) }, modifier = Modifier.padding(horizontal = 12.dp)) { Text("+ 添加步骤") }
    Button(
        onClick = { act(scope, context, busy) { DocEditSaveAction(files, steps, docId, sampleId, context, nav, categoryId, title, note).save() } },
        enabled = !busy.value && !uploading && hasContent && categoryId.value != null && title.value.isNotBlank(),
        modifier = Modifier.fillMaxWidth().padding(12.dp),
    ) { with(DocEditSaveButtonText(uploading)) { Content() } }
}
