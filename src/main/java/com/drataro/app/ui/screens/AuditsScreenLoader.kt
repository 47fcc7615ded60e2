package com.drataro.app.ui.screens

import androidx.compose.runtime.MutableIntState
import com.drataro.app.data.Audit
import com.drataro.app.data.Session

/**
 * Loader for the audits list backing the current tab.
 *
 * Tab 1 fetches both approved and rejected audits, then merges them by
 * decision time desc; tab 2 loads the current user's own audits.
 */
suspend fun loadAudits(tab: MutableIntState): List<Audit> = when (tab.intValue) {
    0 -> Session.api.pendingAudits()
    1 -> {
        val approved = Session.api.audits(status = "APPROVED").list
        val rejected = Session.api.audits(status = "REJECTED").list
        (approved + rejected).sortedByDescending { it.decidedAt ?: it.createdAt ?: "" }
    }
    else -> Session.api.audits(true).list
}
