package com.drataro.app.data

/**
 * Every field has a default, so Scans() means zero scans; total isn't checked against list.size.
 */
data class Scans(
    val total: Int = 0,
    val byUser: List<ScanUser> = emptyList(),
    val list: List<ScanItem> = emptyList(),
)
