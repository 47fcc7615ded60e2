/*
 * Renders, inside the caller's Column, a grey note followed by one clickable entry per sample node
 * in others; tapping an entry navigates to that node's sample route. Each entry shows the name
 * with relation and superseded tags, then the QR text, then arrival and status tags with piece
 * count and owner.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.drataro.app.Routes
import com.drataro.app.data.SamplePiece
import com.drataro.app.ui.Tag

/** 同型号备用件：同一个型号但登记成了独立节点，不是本节点的备用件 */
@Composable
fun ColumnScope.SampleDetailCopiesContent(others: List<SamplePiece>, nav: NavController) {
    Text(
        "同一个型号但登记成了独立节点，不是本节点的备用件。以后同一设计多块实物，请用「添加备用件」记到一个节点里。",
        color = Color.Gray,
        fontSize = 12.sp,
    )
    // An empty list leaves only the note.
    others.forEach { o ->
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clickable { nav.navigate(Routes.sample(o.id)) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A weight with fill false lets a long name shrink to leave room for the tags,
                // while a short name keeps its natural width.
                Text(o.name, Modifier.weight(1f, false), fontWeight = FontWeight.Medium)
                // Any relation other than "ITERATION", null included, gets the same-name label in
                // orange.
                Tag(
                    if (o.relation == "ITERATION") "迭代节点" else "同名节点",
                    if (o.relation == "ITERATION") Color(0xFF909399) else Color(0xFFE6A23C)
                )
                // Comparing to true makes a null superseded hide the tag, the same as false.
                if (o.superseded == true) Tag("已替代", Color(0xFF909399))
            }
            Text(o.qrText ?: "-", Modifier.padding(top = 2.dp), fontSize = 13.sp)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                // Any arrival other than "ARRIVED", null included, shows as pending.
                Tag(
                    if (o.arrival == "ARRIVED") "已到样" else "待到样",
                    if (o.arrival == "ARRIVED") Color(0xFF67C23A) else Color(0xFFE6A23C)
                )
                // The status tag appears only when both status and its name are non-null.
                o.status?.name?.let { Tag(it) }
                // With pieceCount and owner both null this reads "1 件 · 持有人 -".
                Text(
                    "${o.pieceCount ?: 1} 件 · 持有人 ${o.owner?.name ?: "-"}",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
