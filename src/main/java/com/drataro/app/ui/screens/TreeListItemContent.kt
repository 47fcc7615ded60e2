package com.drataro.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavController

// Item content for the tree's lazy list: one TreeNode per line, showing whether that line is collapsed.
class TreeListItemContent(
    private val items: List<TreeLine>,
    private val collapsed: SnapshotStateList<Int>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val line = items[i]
        // Reading the snapshot list here makes this item recompose whenever collapsed changes.
        val col = collapsed.contains(line.sample.id)
        TreeNode(
            line = line,
            collapsed = col,
            onToggle = { toggleCollapsed(collapsed, line.sample.id) },
            onClick = { openTreeLine(nav, line) },
        )
    }
}
