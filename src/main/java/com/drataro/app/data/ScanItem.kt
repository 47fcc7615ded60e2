package com.drataro.app.data

/** One scan log row, with the optional reported location. */
data class ScanItem(
    val id: Int,
    val user: UserBrief?,
    val device: String? = null,
    val result: String? = null,
    val createdAt: String,
    val lat: Double? = null,
    val lng: Double? = null,
)
