/*
 * Submits a scrap action for the main sample with an empty body. If the call returns, it closes
 * the scrap dialog, shows a toast and calls onChanged.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun scrapSampleAction(
    sample: Sample,
    ctx: Context,
    onChanged: () -> Unit,
    scrapMain: MutableState<Boolean>,
) {
    Session.api.sampleAction(sample.id, "scrap", mapOf<String, Any?>())
    scrapMain.value = false
    ctx.toast("已提交报废申请，审核通过后生效")
    onChanged()
}
