/*
 * Handles a tap on one audit entry. It may first report the entry to MessageCenter.mark under a
 * key built from the current tab and the audit id. Then it either navigates to the audit or shows
 * a toast.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavController
import com.drataro.app.data.Audit
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.toast

class AuditOpenAction(
    private val audit: Audit,
    private val context: Context,
    private val nav: NavController,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The mark happens on tab 0 for any status, and on other tabs only when the status is not
        // PENDING. For example, an APPROVED audit on tab 1 is marked as "result:" plus its id.
        if (selectedTab(tab) == 0 || audit.status != "PENDING")
            MessageCenter.mark(context, listOf((if (selectedTab(tab) == 0) "pending:" else "result:") + audit.id))
        // A REJECTED audit whose targetType is in GONE_WHEN_REJECTED gets only a toast and never
        // reaches open.
        if (audit.status == "REJECTED" && audit.targetType in GONE_WHEN_REJECTED)
            toast(context, "已驳回，无法查看")
        else open(nav, audit)
    }
}
