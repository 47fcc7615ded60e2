/*
 * Acts as a composable function object that turns a list of audits into either a tab-specific
 * empty message or a lazily built column of audit cards. The tab index read from the shared int
 * state decides the new-item badge, whether deciding is allowed and whether a reminder is offered.
 * The approve and reject callbacks share one deciding state holder.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drataro.app.data.Audit
import com.drataro.app.ui.MessageCenter
import kotlinx.coroutines.CoroutineScope

/**
 * Render the list of audits for the current tab with the card-level callbacks.
 */
class AuditsScreenContent(
    private val tab: MutableIntState,
    private val ctx: Context,
    private val nav: NavController,
    private val scope: CoroutineScope,
    private val deciding: MutableState<Pair<Audit, Boolean>?>,
) : @Composable (List<Audit>) -> Unit {
    @Composable
    override fun invoke(list: List<Audit>) {
        // Tab 0 gets its own empty text, and every other tab shares the second message.
        if (list.isEmpty()) Empty(if (tab.intValue == 0) "没有待审核的申请" else "暂无记录")
        else LazyColumn(contentPadding = PaddingValues(vertical = 6.dp)) {
            // Keying by audit id keeps each row's state tied to its audit when the list reorders,
            // so ids must be unique within the list.
            items(list, key = { it.id }) { a ->
                AuditCard(
                    a,
                    isNewAudit = when (tab.intValue) {
                        // The new-item check depends on the tab: tab 0 checks pending items, tab 2
                        // checks the user's own, and tab 1 never marks a card as new.
                        0 -> MessageCenter.isNewPending(a, ctx)
                        2 -> MessageCenter.isNewMine(a, ctx)
                        else -> false
                    },
                    onOpen = AuditOpenAction(a, ctx, nav, tab),
                    onApprove = StartDecisionAction(a, deciding),
                    onReject = CancelDecisionAction(a, deciding),
                    canDecide = tab.intValue == 0,
                    onRemind = if (tab.intValue == 2 && a.status == "PENDING" && a.next?.isNotEmpty() == true)
                        AuditRemindAction(scope, ctx, a) else null,
                )
            }
        }
    }
}
