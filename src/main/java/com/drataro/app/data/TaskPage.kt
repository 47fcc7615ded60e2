package com.drataro.app.data

/** 任务列表响应：{list, canManage, canDelete} */
data class TaskPage(
    val list: List<SampleTask> = emptyList(),
    val canManage: Boolean = false,
    val canDelete: Boolean = false,
)
