package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.drataro.app.data.Audit
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.rememberLoad
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AuditsContent(
    pad: PaddingValues,
    tabState: MutableIntState,
    refreshState: MutableIntState,
    ctx: Context,
    nav: NavController,
    scope: CoroutineScope,
    decidingState: MutableState<Pair<Audit, Boolean>?>,
) {
    Column(Modifier.padding(pad).fillMaxSize()) {
        // The selected tab is the index into AuditTabs' list; the same index goes to loadAudits
        // and AuditsScreenContent, so reordering that list changes what each tab loads and shows.
        TabRow(tabState.intValue) { AuditTabs(tabState)() }
        // 切换标签页或刷新计数变化时重新加载
        val st = rememberLoad(tabState.intValue, refreshState.intValue) { loadAudits(tabState) }
        // The list receives only the items from st, and the tab state tells AuditsScreenContent
        // which tab they belong to.
        LoadBox(st) { items ->
            AuditsScreenContent(tabState, ctx, nav, scope, decidingState)(items)
        }
    }
}
