/*
 * Draws two icon buttons for the scan screen's top bar: one switches to manual entry by setting
 * its flag, and the other toggles the torch flag and shows an on or off flashlight icon to match.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ScanScreenTopBar(
    manualState: MutableState<Boolean>,
    torchState: MutableState<Boolean>,
) {
    // Only ever sets the flag to true; this bar offers no way back.
    IconButton({ manualState.value = true }) {
        Icon(Icons.Default.Keyboard, null)
    }
    IconButton({ torchState.value = !torchState.value }) {
        Icon(
            if (torchState.value)
                Icons.Default.FlashlightOn
            else
                Icons.Default.FlashlightOff,
            "手电筒",
        )
    }
}
