/*
 * Pairs a part number and name with field differences, empty unless given.
 */
package com.drataro.app.data

data class ChangedItem(
    val partNo: String,
    val name: String,
    val diffs: List<FieldDiff> = emptyList(),
)
