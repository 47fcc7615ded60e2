/*
 * Holds one MediaPickerState in a ViewModel so that picker selections survive UI recreation.
 */
package com.drataro.app.ui

import androidx.lifecycle.ViewModel

/** 以 ViewModel 持有媒体选择状态，使其不随界面重建而丢失。 */
class MediaPickerHolder : ViewModel() {
    val state = MediaPickerState()
}
