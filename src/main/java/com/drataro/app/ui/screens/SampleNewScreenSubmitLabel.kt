/*
 * Labels the submit button from the media upload flag: an uploading notice while attachments are
 * in flight, otherwise the submit text.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drataro.app.ui.MediaPickerState

internal class SampleNewScreenSubmitLabel(
    private val media: MediaPickerState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (media.uploading) "附件上传中…" else "提交")
    }
}
