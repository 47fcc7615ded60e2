/*
 * Holds inbox data: unread defaults to 0, list to empty, reads may be null.
 */
package com.drataro.app.data

data class Inbox(
    val unread: Int = 0,
    val list: List<Notice> = emptyList(),
    /** 已读 id 列表 */
    val reads: List<String>? = null,
)
