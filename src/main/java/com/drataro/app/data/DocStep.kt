/*
 * Step text with media ids and an optional, nullable media list.
 */
package com.drataro.app.data

data class DocStep(
    val text: String? = null,
    val mediaIds: List<Int> = emptyList(),
    val media: List<Media>? = null,
)
