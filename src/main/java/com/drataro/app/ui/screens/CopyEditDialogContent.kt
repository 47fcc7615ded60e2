/*
 * Builds the save button of the copy edit dialog. The owner, location and note states are read at
 * click time and sent in one update call. The call runs through act with the shared busy flag, and
 * that flag also disables the button while it is true. The toast and onDone come after the call in
 * the same block, so they run only if it returns without throwing.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drataro.app.data.Session
import com.drataro.app.data.SampleCopy
import com.drataro.app.ui.act
import com.drataro.app.ui.toast
import kotlinx.coroutines.CoroutineScope

/** Save button of the copy edit dialog; sends owner, location and note of the copy. */
internal class CopyEditDialogContent(
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val copy: SampleCopy,
    private val onDone: () -> Unit,
    private val ownerId: MutableState<Int?>,
    private val location: MutableState<String>,
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered per scope, ctx, copy and onDone. It reads the MutableState
        // values only when clicked, so edits typed later are still sent without rebuilding it.
        val onClick = remember<() -> Unit>(scope, ctx, copy, onDone) {
            {
                act(scope, ctx, busy) {
                    // A null owner is sent as an empty string, not as null. Location and note are
                    // trimmed, so blank input is sent as empty text.
                    Session.api.updateSampleCopy(
                        copy.sampleId,
                        copy.id,
                        mapOf<String, Any?>(
                            "ownerId" to (ownerId.value ?: ""),
                            "location" to location.value.trim(),
                            "note" to note.value.trim(),
                        ),
                    )
                    ctx.toast("已保存")
                    onDone()
                }
            }
        }
        Button(onClick = onClick, enabled = !busy.value, content = { Text("保存") })
    }
}
