/*
 * Turns the arguments for one audit decision into a callback that takes a text. Each call passes
 * the fixed scope, context, state, approve flag, audit and refresh counter, together with that
 * text, to onAuditSelected.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Audit
import kotlinx.coroutines.CoroutineScope

class AuditActionHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val state: MutableState<Pair<Audit, Boolean>?>,
    private val approve: Boolean,
    private val audit: Audit,
    private val refreshState: MutableIntState,
) : (String) -> Unit {
    override fun invoke(text: String) {
        onAuditSelected(scope, context, state, approve, audit, refreshState, text)
    }
}
