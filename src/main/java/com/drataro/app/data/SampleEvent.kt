/*
 * Immutable record of one sample event: a type and required creation time, plus optional from/to
 * values, people, location and media.
 */
package com.drataro.app.data

data class SampleEvent(
    val id: Int,
    val type: String,
    val fromValue: String? = null,
    val toValue: String? = null,
    val note: String? = null,
    val location: String? = null,
    val operator: UserBrief? = null,
    val receiver: UserBrief? = null,
    val createdAt: String,
    val media: List<Media>? = null   // 可空
)
