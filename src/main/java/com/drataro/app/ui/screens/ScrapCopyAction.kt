/*
 * Submits a scrap request for one spare copy with an empty body. Only if the call returns does it
 * clear scrapping, show a toast and call onChanged.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Sample
import com.drataro.app.data.SampleCopy
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun scrapCopyAction(
    sample: Sample,
    copy: SampleCopy,
    ctx: Context,
    onChanged: () -> Unit,
    scrapping: MutableState<SampleCopy?>,
) {
    Session.api.scrapSampleCopy(sample.id, copy.id, mapOf<String, Any?>())
    scrapping.value = null
    ctx.toast("已提交报废申请，审核通过后生效")
    onChanged()
}
