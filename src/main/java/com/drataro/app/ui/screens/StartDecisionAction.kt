/*
 * When invoked, sets the shared deciding state to this audit paired with true through setDeciding.
 */
package com.drataro.app.ui.screens

import androidx.compose.runtime.MutableState
import com.drataro.app.data.Audit

class StartDecisionAction(
    private val audit: Audit,
    private val deciding: MutableState<Pair<Audit, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        setDeciding(deciding, audit to true)
    }
}
