package com.drataro.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 异步加载的公共状态：数据 / 错误 / 加载 / 手动刷新。 */
class LoadState<T> {
    var data by mutableStateOf<T?>(null)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts as true, so the first frame shows loading before any result or error arrives.
     */
    var loading by mutableStateOf(true)
    /**
     * Readers keyed on this value re-run their load whenever reload() increments it.
     */
    var version by mutableIntStateOf(0)
    fun reload() { version++ }
}
