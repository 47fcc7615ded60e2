/*
 * Handles a click on a task card by navigating to the page of the task's sample, and does nothing
 * when the task has no sample.
 */
package com.drataro.app.ui.screens

import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.SampleTask

/** 点任务卡：打开任务所属样品。 */
class TaskOpenAction(private val task: SampleTask, private val nav: NavController) : () -> Unit {
    override fun invoke() {
        task.sample?.let { nav.navigate(Routes.sample(it.id)) }
    }
}
