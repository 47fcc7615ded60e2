/*
 * Renders the body of a project detail page: a summary, a status-dependent notice or action row, a
 * tab row, and the content of the selected tab. Every piece of screen state (selected tab key,
 * old-version toggle, refresh counter, opened sub-project, add-sub and members dialog flags) lives
 * in holders passed in by the caller, so this class only reads and writes them. The refresh
 * counter is handed to the tree, sample, cost and audit tabs and is incremented when sub-projects
 * change. invoke must run inside composition.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Project
import com.drataro.app.data.Session
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

// 详情页内容：摘要 + 操作按钮 + 子 tab
class ProjectDetailContent(
    private val nav: NavController,
    private val id: Int,
    private val canUpdate: Boolean,
    private val canDelete: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val tab: MutableIntState,
    private val showOld: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val viewingSub: MutableState<Project?>,
    private val addSub: MutableState<Boolean>,
    private val members: MutableState<Boolean>,
)
{


    /**
     * Takes the already loaded project. It holds no state of its own, so each recomposition
     * rebuilds the tab list from the current permission and project counts.
     */
    @Composable
    fun invoke(proj: Project) {
        Column(Modifier.fillMaxSize()) {
            Summary(proj)
            // PENDING gets only this notice. The action row below appears just for ACTIVE or
            // CLOSING, so any other status shows neither.
            if (proj.status == "PENDING") {
                Text(
                    "立项审核中，总工程师通过后才能绑定产品码和登记节点",
                    color = Color(0xFFE6A23C),
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
            }
            if (proj.status == "ACTIVE" || proj.status == "CLOSING") {
                Row(
                    Modifier.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With no root bound, the first button binds one for this project id. Once a
                    // root exists, it opens the scan route with true instead.
                    if(proj.root == null){
                        Button(onClick = { nav.navigate(Routes.bindRoot(projectId=id)) }) { Text("扫码绑定产品码") }
                    }else{
                        Button(onClick = { nav.navigate(Routes.scan(true)) }) { Text("扫码登记节点") }
                    }
                    OutlinedButton(onClick = { nav.navigate(Routes.boms(projectId=id)) }) { Text("BOM清单") }
                }
            }

            // 角色判断（仅费用 tab 条件显示；操作按钮仍按 canUpdate/canDelete）
            val allows = Session.allows("finance.view")

            // tab 列表（费用仅有权限时出现）
            val tabs = buildList {
                // Each entry pairs a fixed key with a label. Omitting key 3 shifts positions:
                // without finance.view, key 4 sits at index 3 and key 5 at index 4.
                add(0 to "产品树")
                add(1 to "样品")
                // A null children list is shown as a count of 0; the members label below does the
                // same.
                add(2 to "子项目 " + (proj.children?.size ?: 0))
                if (allows) {
                    add(3 to "费用")
                }
                add(4 to "审核记录")
                add(5 to "成员 " + (proj.members?.size ?: 0))
            }
            // Converts the stored key to its position in the row. If the key is not in the list,
            // indexOfFirst returns -1, which is raised to 0 so the first tab is highlighted.
            val idx = tabs.indexOfFirst { it.first == tab.intValue }.coerceAtLeast(0)
            ScrollableTabRow(selectedTabIndex = idx, edgePadding = 4.dp, modifier = Modifier.padding(top = 6.dp)) {
                tabs.forEach { (key, label) ->
                    Tab(selected = tab.intValue == key, onClick = { tab.intValue = key }, text = { Text(label) })
                }
            }

            // Branches on the key rather than the index, so hiding the cost tab does not change
            // which content a key shows.
            when (tab.intValue) { // 用 ID 区分
                0 -> {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("绿点已到样，红点待到样", Modifier.weight(1f), fontSize = 12.sp, color = Color.Gray)
                        Text("旧版本", fontSize = 13.sp)
                        Switch(checked = showOld.value, onCheckedChange = { showOld.value = it })
                    }
                    TreeList(nav,id, refresh.intValue, showOld.value)
                }
                1 -> SampleListTab(nav,projectId = id, project = proj,refresh.intValue)
                2 -> {
                    // The sub-project tab shows either the list or one opened sub-project. The
                    // detail's back callback clears viewingSub to return to the list.
                    val sub = viewingSub.value
                    if (sub == null) {
                        SubProjects(
                            parentProj = proj,
                            canUpdate = canUpdate,
                            canDelete = canDelete,
                            onAddSub = { addSub.value = true },
                            onOpenSub = { viewingSub.value = it },
                            onChanged = { _ -> act(scope, ctx) { refresh.intValue++ } }
                        )
                    } else {
                        SubProjectDetail(sub, id, nav) { viewingSub.value = null }
                    }
                }
                3 -> CostTab(proj,refresh.intValue)
                4 -> AuditTab(nav,id,refresh.intValue)
                else -> Column(Modifier.padding(12.dp)) {
                    // Key 5, and any other unmatched key, renders the owner and member names. A
                    // missing owner shows "-", and a null member list shows no rows.
                    Text("负责人：${proj.owner?.name ?: "-"}", fontWeight = FontWeight.Medium)
                    (proj.members ?: emptyList()).forEach { m -> Text("· ${m.user.name}", modifier = Modifier.padding(vertical = 4.dp)) }
                    // Shown only when canUpdate is true. It only raises the members flag; the
                    // caller decides what that opens.
                    if (canUpdate) OutlinedButton(onClick = { members.value = true }, modifier = Modifier.padding(top = 8.dp)) { Text("调整任务成员") }
                }
            }
        }
    }
}
