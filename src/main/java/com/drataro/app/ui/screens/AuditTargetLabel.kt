/*
 * Shows the action label for an audit inside a row: the COST target type reads 填写成本, and every
 * other type reads 查看.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drataro.app.data.Audit

class AuditTargetLabel(
    private val audit: Audit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (audit.targetType == "COST") "填写成本" else "查看")
    }
}
