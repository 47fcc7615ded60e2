package com.drataro.app.data

/** A single Task. */
data class SampleTask(
    val id: Int,
    val title: String,
    val standard: String? = null,
    val status: String = "TODO",
    val progress: Int = 0,
    val dueAt: String? = null,
    val doneAt: String? = null,
    val createdAt: String? = null,
    val assignee: UserBrief? = null,
    val createdBy: UserBrief? = null,
    val sample: TaskSample? = null,
    val logs: List<TaskLog> = emptyList(),
)
