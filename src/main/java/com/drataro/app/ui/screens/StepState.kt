/*
 * Holds one step's editable text as observable Compose state, plus its own media picker.
 */
package com.drataro.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drataro.app.ui.MediaPickerState

class StepState(text: String = "") {
    /**
     * Writes recompose any composable that reads it; the constructor argument only sets its
     * starting value.
     */
    var text by mutableStateOf(text)
    val media = MediaPickerState()
}
