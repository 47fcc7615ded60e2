/*
 * When invoked, sets the shared deciding state to this audit paired with false through
 * setDeciding.
 */
package com.drataro.app.ui.screens

import androidx.compose.runtime.MutableState
import com.drataro.app.data.Audit

class CancelDecisionAction(
    private val audit: Audit,
    private val deciding: MutableState<Pair<Audit, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        setDeciding(deciding, audit to false)
    }
}
