package com.drataro.app.data

/** A user with their scan count and first and last scan times. */
data class ScanUser(
    val user: UserBrief,
    val count: Int,
    val first: String,
    val last: String,
)
