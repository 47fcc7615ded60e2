/*
 * Sends a handover action for the main sample with the chosen receiver. If the call returns, it
 * closes the move dialog, shows a toast and calls onChanged.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun handoverSampleAction(
    sample: Sample,
    ctx: Context,
    onChanged: () -> Unit,
    receiverId: MutableState<Int?>,
    movingMain: MutableState<Boolean>,
) {
    // A null receiverId is put into the body as null and is not left out.
    Session.api.sampleAction(sample.id, "handover", mapOf<String, Any?>("receiverId" to receiverId.value))
    movingMain.value = false
    ctx.toast("已交接")
    onChanged()
}
