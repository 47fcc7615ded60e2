package com.drataro.app.data

/** 任务进度记录 */
data class TaskLog(
    val id: Int,
    val percent: Int = 0,
    val note: String = "",
    val createdAt: String? = null,
    val operator: UserBrief? = null,
)
