/*
 * Draws one editable step: move-up and delete buttons, a multi-line text field and a media picker.
 * The buttons change the shared steps list by index i, so i must match step's position in that
 * list.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drataro.app.ui.Field
import com.drataro.app.ui.MediaPicker

class DocEditStepRow(
    private val step: StepState,
    private val i: Int,
    private val steps: SnapshotStateList<StepState>
)
{
    @Composable
    fun ColumnScope.Content() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The first step gets no move-up button, since there is no slot above it.
            if (i > 0)
                // Removing and reinserting at i - 1 swaps the step with the one above. For
                // example, i = 2 moves it to index 1.
                IconButton(onClick = {
                    val s = steps.removeAt(i); steps.add(i - 1, s)
                }) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移") }
            IconButton(onClick = { steps.removeAt(i) }) {
                Icon(Icons.Default.Close, contentDescription = "删除")
            }
        }
        Field(step.text, { step.text = it }, "操作说明", singleLine = false, minLines = 3)
        MediaPicker(state = step.media)
    }
}
