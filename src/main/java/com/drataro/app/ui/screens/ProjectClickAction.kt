/*
 * A zero-argument callback that passes its stored project to onClick when invoked.
 */
package com.drataro.app.ui.screens

import com.drataro.app.data.Project

internal class ProjectClickAction(private val onClick: (Project) -> Unit, private val project: Project) : () -> Unit {
    override fun invoke() = onClick(project)
}
