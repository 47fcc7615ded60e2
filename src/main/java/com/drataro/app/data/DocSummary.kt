/*
 * Document summary without the sample id or versions; currentVersion defaults to 1.
 */
package com.drataro.app.data

data class DocSummary(
    val id: Int,
    val title: String,
    val currentVersion: Int = 1,
    val category: Dict? = null,
    val createdBy: UserBrief? = null,
    val updatedAt: String? = null,
)
