/*
 * Turns an approve or reject choice into an API call: setDeciding stores the Audit and its outcome
 * to open a dialog, and onAuditSelected clears it and runs auditDecision through act, which sends
 * the comment, shows a toast, refreshes MessageCenter and increments the counter that keys the
 * list load.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Audit
import com.drataro.app.data.Session
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.act
import com.drataro.app.ui.toast
import kotlinx.coroutines.CoroutineScope

/** 审核通过/驳回，随后刷新消息并重新加载列表。 */
internal suspend fun auditDecision(
    comment: String,
    approve: Boolean,
    a: Audit,
    ctx: Context,
    refreshState: MutableIntState,
) {
    // A blank comment is sent as null rather than as empty text.
    val body = mapOf("comment" to comment.ifBlank { null })
    if (approve) Session.api.approve(a.id, body) else Session.api.reject(a.id, body)
    toast(ctx, if (approve) "已通过" else "已驳回")
    MessageCenter.refresh(ctx)
    refreshState.intValue++
}

/** 打开通过（true）或驳回（false）对话框。 */
fun setDeciding(deciding: MutableState<Pair<Audit, Boolean>?>, decision: Pair<Audit, Boolean>) {
    deciding.value = decision
}

/** 对话框确定：关闭对话框，再提交审核结论。 */
fun onAuditSelected(
    scope: CoroutineScope,
    ctx: Context,
    state: MutableState<Pair<Audit, Boolean>?>,
    approve: Boolean,
    a: Audit,
    refreshState: MutableIntState,
    comment: String,
) {
    // Clearing the state first closes the dialog before the request starts.
    state.value = null
    act(scope, ctx) { auditDecision(comment, approve, a, ctx, refreshState) }
}
