/*
 * Immutable record of one notice, where only key and title have no defaults.
 */
package com.drataro.app.data

data class Notice(
    val key: String, val title: String, val body: String = "",
    val at: String? = null, val read: Boolean = false,
    val targetType: String? = null, val targetId: Int? = null, val projectId: Int? = null
)
