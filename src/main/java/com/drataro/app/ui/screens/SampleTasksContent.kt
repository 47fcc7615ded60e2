package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.SampleTask
import com.drataro.app.data.Session
import com.drataro.app.data.TaskPage
import com.drataro.app.ui.SectionCard
import kotlinx.coroutines.CoroutineScope

/**
 * Scroll-column body of the tasks tab: one [SectionCard] per task of [page].
 */
@Composable
fun ColumnScope.SampleTasksContent(
  page: TaskPage,
  scope: CoroutineScope,
  context: Context,
  advancing: MutableState<SampleTask?>,
  tick: MutableIntState,
) {
  // An empty task list renders no cards.
  page.list.forEach { t ->
    // True when the task has an assignee and it is the signed-in user.
    val assignedToMe = t.assignee?.id != null && Session.user?.id == t.assignee.id
    SectionCard {
      // Every card gets the same advancing and tick holders, so a change made from one card is
      // seen by all cards on the page.
      TasksTabSectionContent(t, page, assignedToMe, scope, context, advancing, tick)
    }
  }
}
