/*
 * Renders one lazy list row by looking up the project at the given index and showing it as a
 * clickable card.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drataro.app.data.Project

class ProjectItem(
    private val items: List<Project>,
    private val onClick: (Project) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index outside items throws here.
        val p = items[index]
        // ProjectClickAction binds p, so clicks report this row's project.
        ProjectCard(project = p, onClick = ProjectClickAction(onClick, p))
    }
}
