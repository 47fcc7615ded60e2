/*
 * Asks the API to freeze one BOM version, shows a toast, then bumps a refresh counter.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.drataro.app.data.BomVersion
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

suspend fun freezeBomAction(
    version: BomVersion,
    note: String,
    context: Context,
    refresh: MutableIntState
) {
    // A blank note is sent as null; if the call throws, the toast and refresh are skipped.
    Session.api.freezeBom(version.id,mapOf("note" to note.ifBlank { null })); toast(context, "已提交冻结，审核通过后才会冻结"); refresh.intValue++
}
