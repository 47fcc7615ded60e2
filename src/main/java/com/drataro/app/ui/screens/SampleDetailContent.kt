/*
 * Renders a sample detail screen as a column: a header, a banner only when a copy sequence number
 * is given, a scrollable row of seven tabs, and the selected tab's body. Every interaction is
 * written into state holders owned by the caller, such as the tab index, the pending action, the
 * costing, adding-task and for-copy flags, and a refresh counter. The task, timeline, scan,
 * document and iteration tabs receive that counter, so a copy change, which increments it, passes
 * them a new value.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Sample

/** 样品详情：头部、扫码提示与 7 个 Tab */
@Composable
internal fun SampleDetailContent(
    s: Sample,
    nav: NavController,
    copySeq: Int?,
    forCopy: MutableState<Boolean>,
    id: Int,
    action: MutableState<Action>,
    tab: MutableIntState,
    costing: MutableState<Boolean>,
    refresh: MutableIntState,
    addingTask: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize()) {
        // 头部
        val onArrive = remember { { action.value = Action.ARRIVE } }
        // The arrive callback is remembered once, so Header gets the same lambda across
        // recompositions. Invoking it sets the action to ARRIVE.
        Header(s, nav, onArrive)

        // 扫码进入的第 N 件提示
        if (copySeq != null) {
            Text(
                "扫码进入：第 $copySeq 件",
                Modifier.fillMaxWidth().background(Color(0xFFE8F0FE)).padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color(0xFF2F6FD0), fontSize = 13.sp,
            )
        }

        // 卡片切换
        val tabs = listOf("信息", "实物件", "任务", "时间线", "谁扫过", "资料", "迭代")
        ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
            tabs.forEachIndexed { i, t ->
                val onClick = remember(i) { { tab.intValue = i } }
                Tab(
                    selected = tab.intValue == i,
                    onClick = onClick,
                    text = { Text(t) },
                )
            }
        }

        // Reading tab.intValue here makes this body recompose when the tab changes. Indices 0 to 5
        // follow the label order, and every other index, such as 6 for the last label, shows
        // iterations.
        when (tab.intValue) {
            0 -> InfoTab(s, nav,
                remember { { action.value = Action.MEDIA } },
                remember { { costing.value = true } })
            // Adding a copy sets forCopy before it navigates to the scan route with true.
            1 -> CopiesTab(s, nav,
                onAddCopy = remember(forCopy, nav) { { forCopy.value = true; nav.navigate(Routes.scan(true)) } },
                onCopyChanged = remember { { refresh.intValue++ } })
            2 -> TasksTab(id, refresh.intValue, onAddTask = remember { { addingTask.value = true } })
            3 -> TimelineTab(id, refresh.intValue)
            4 -> ScansTab(id, refresh.intValue)
            5 -> DocsTab(nav, id, refresh.intValue)
            else -> IterationsTab(nav, id, refresh.intValue)
        }
    }
}
