/*
 * Holds media metadata; only id and kind are required, and the rest default to null.
 */
package com.drataro.app.data

data class Media(
    val id: Int,
    val kind: String,
    val mime: String? = null,
    val size: Long? = null,
    val durationSec: Double? = null,
    val originalName: String? = null,
    val thumbPath: String? = null,
)
