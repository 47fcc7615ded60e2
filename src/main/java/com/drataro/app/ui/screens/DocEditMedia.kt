package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.drataro.app.ui.MediaPicker
import com.drataro.app.ui.MediaPickerState

class DocEditMedia(
    private val files: MediaPickerState
)
{
    @Composable
    fun ColumnScope.Content() {
        // Unlike the per-step pickers, document attachments pass allowFile = true.
        MediaPicker(state = files, allowFile = true)
    }
}
