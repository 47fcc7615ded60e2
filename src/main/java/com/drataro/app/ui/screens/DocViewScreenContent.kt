/*
 * Returns a composable that renders one document detail: the title with an optional category tag,
 * version chips when there are several versions, then the chosen version's info line, attachments
 * and numbered steps. The selected version id lives in the caller-owned MutableState. Tapping a
 * chip writes that id, and the next recomposition picks the matching version.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.data.DocDetail
import com.drataro.app.ui.MediaGrid
import com.drataro.app.ui.ScrollColumn
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.Tag
import com.drataro.app.ui.fmtTime

@Composable
internal fun DocViewScreenContent(versionId: MutableState<Int?>, ctx: Context) = @Composable { d: DocDetail ->
  val ver = d.versions.firstOrNull { it.id == versionId.value } ?: d.versions.firstOrNull()
  ScrollColumn {
    // 标题区
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      d.category?.let { Tag(it.name) }
      Text(d.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    // 版本切换
    if (d.versions.size > 1) {
      // Chips appear only when there are two or more versions, and the row scrolls horizontally so
      // long lists fit.
      Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        d.versions.forEach { v ->
          FilterChip(
            selected = ver?.id == v.id,
            onClick = { versionId.value = v.id },
            label = versionChipContent(v),
          )
        }
      }
    }
    ver?.let { v ->
      Text("V${v.version} · ${v.createdBy?.name ?: ""} · ${fmtTime(v.createdAt)}${if (v.note != null) " · ${v.note}" else ""}", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color.Gray, fontSize = 12.sp)
      if (!v.files.isNullOrEmpty()) {
        SectionCard("附件") { attachmentsContent(v, ctx) }
      }
      (v.steps ?: emptyList()).forEachIndexed { i, s ->
        SectionCard("第 ${i + 1} 步") {
          // Steps are numbered from one by index. Null or blank text is skipped, and null media is
          // passed to the grid as an empty list.
          if (!s.text.isNullOrBlank()) Text(s.text!!)
          MediaGrid(s.media ?: emptyList(), 96)
        }
      }
    }
  }
}
