/*
 * Document record with its sample, category and versions; currentVersion defaults to 1.
 */
package com.drataro.app.data

data class DocDetail(
    val id: Int,
    val sampleId: Int,
    val title: String,
    val categoryId: Int? = null,
    val currentVersion: Int = 1,
    val category: Dict? = null,
    val versions: List<DocVersion> = emptyList(),
)
