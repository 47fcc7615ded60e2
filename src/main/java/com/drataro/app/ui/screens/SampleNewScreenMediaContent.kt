/*
 * Shows the attachment picker with watermarking on and the current QR text as its code; reading
 * qrState here recomposes the picker whenever the QR changes.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drataro.app.ui.MediaPicker
import com.drataro.app.ui.MediaPickerState

internal class SampleNewScreenMediaContent(
    private val media: MediaPickerState,
    private val qrState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        MediaPicker(media, watermark = true, code = qrState.value)
    }
}
