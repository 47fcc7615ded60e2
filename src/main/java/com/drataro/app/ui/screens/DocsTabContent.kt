/*
 * Renders a sample's documents tab: a button that opens the editor for a new document, a grey
 * placeholder when the list is empty, and the documents grouped into one card per category, where
 * tapping a row opens that document.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.DocSummary
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.Brand

@Composable fun ColumnScope.DocsTabContent(nav: NavController, sampleId: Int, list: List<DocSummary>) {
        OutlinedButton(
            onClick = { nav.navigate(Routes.docEdit(sampleId)) },
            modifier = Modifier.padding(12.dp),
        ) { Text("+ 新建技术文档") }
        if (list.isEmpty()) {
            Text("还没有装配说明、使用说明或作业指导书", modifier = Modifier.padding(16.dp), color = Color.Gray)
        }
        // Documents with no category share the 其他 heading. groupBy keeps first-seen order, so a
        // list with categories [A, null, A] gives card A with two rows, then card 其他.
        list.groupBy { it.category?.name ?: "其他" }.forEach { (catName, typeDocs) ->
            SectionCard(catName) {
                typeDocs.forEach { d ->
                    Row(Modifier.fillMaxWidth().clickable { nav.navigate(Routes.doc(d.id)) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Description, null, tint = Brand)
                        Text(d.title, Modifier.weight(1f).padding(start = 8.dp))
                        // The current version number is prefixed with V, so 3 shows as V3.
                        Text("V${d.currentVersion}", color = Color.Gray)
                    }
                }
            }
        }
}
