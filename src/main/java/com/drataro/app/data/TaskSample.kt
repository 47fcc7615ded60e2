package com.drataro.app.data

/** 任务列表项，带所属项目与子项目 */
data class TaskSample(
    val id: Int,
    val name: String,
    val project: Named? = null,
    val subProject: Named? = null,
)
