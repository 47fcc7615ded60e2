/*
 * Shows the save button label, with a different label while uploading is true.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DocEditSaveButtonText(
    private val uploading: Boolean
)
{
    @Composable
    fun RowScope.Content() {
        Text(if (uploading) "上传中…" else "保存")
    }
}
