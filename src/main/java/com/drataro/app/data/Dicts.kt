/*
 * Lookup entries grouped by kind; suppliers defaults to null instead of an empty list.
 */
package com.drataro.app.data

data class Dicts(
    val stages: List<Dict> = emptyList(),
    val statuses: List<Dict> = emptyList(),
    val docCategories: List<Dict> = emptyList(),
    val suppliers: List<Dict>? = null,
)
