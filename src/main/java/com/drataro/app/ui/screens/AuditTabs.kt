/*
 * Draws three audit tabs whose selection is kept in a shared MutableIntState. The state is read
 * through selectedTab and written through selectTab. Each tab's badge count is read from
 * MessageCenter when the tabs compose, and the middle tab's count is fixed at 0.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drataro.app.ui.MessageCenter

class AuditTabs(
    private val tab: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A tab's position in this list is the index compared with selectedTab, so
        // AuditOpenAction's check for tab 0 depends on this order.
        val tabs = listOf(
            "待我审核" to MessageCenter.pendingUnread,
            "已处理" to 0,
            "我提交的" to MessageCenter.mineUnread
        )
        tabs.forEachIndexed { index, (label, count) ->
            Tab(
                selected = selectedTab(tab) == index,
                onClick = { selectTab(tab, index) },
                text = {
                    BadgedBox(
                        badge = { if (count > 0) Badge { Text("$count") } },
                        content = { Text(label, Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) }
                    )
                })
        }
    }
}

/** 当前标签页下标：0 待我审核，1 已处理，2 我提交的。 */
fun selectedTab(tab: MutableIntState): Int = tab.intValue

/**
 * The index is stored without a range check, so a value outside 0..2 leaves no tab selected.
 */
fun selectTab(tab: MutableIntState, index: Int) {
    tab.intValue = index
}
