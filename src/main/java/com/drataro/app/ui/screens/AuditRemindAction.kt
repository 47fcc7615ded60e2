/*
 * Sends a reminder for one audit through Session.api.remind inside act. After that call returns,
 * it toasts the names of the audit's next entries joined with 、.
 */
package com.drataro.app.ui.screens

import android.content.Context
import com.drataro.app.data.Audit
import com.drataro.app.data.Session
import com.drataro.app.ui.act
import com.drataro.app.ui.toast
import kotlinx.coroutines.CoroutineScope

class AuditRemindAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val audit: Audit,
) : () -> Unit {
    override fun invoke() {
        act(scope, context) {
            Session.api.remind(audit.id)
            toast(
                context,
                "已提醒 ${(audit.next
            ?: emptyList()).joinToString("、") { it.name }}"
            )
        }
    }
}
