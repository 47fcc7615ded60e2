/*
 * Maps a list index to the key of the task at that position.
 */
package com.drataro.app.ui.screens

import com.drataro.app.data.SampleTask

class MyTasksKey(private val key: (SampleTask) -> Any, private val items: List<SampleTask>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
