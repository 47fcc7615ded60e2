/*
 * Maps a list index to the content type of the task at that position.
 */
package com.drataro.app.ui.screens

import com.drataro.app.data.SampleTask

class MyTasksContentType(private val contentType: (SampleTask) -> Any?, private val items: List<SampleTask>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
