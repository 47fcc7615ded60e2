/*
 * Confirms arrival of one sample copy through the session API, then toasts the copy's sequence
 * number and calls onChanged; both run only if the suspending call returns without throwing.
 */
package com.drataro.app.ui.screens

import android.content.Context
import com.drataro.app.data.Sample
import com.drataro.app.data.SampleCopy
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun arriveSampleCopyAction(
    sample: Sample,
    copy: SampleCopy,
    ctx: Context,
    onChanged: () -> Unit
) {
    Session.api.arriveSampleCopy(sample.id, copy.id, emptyMap())
    toast(ctx, "第 ${copy.seq} 件已确认到样"); onChanged()
}
