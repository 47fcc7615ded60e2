/*
 * Describes one cost entry; id defaults to zero and every other field is nullable, defaulting to
 * null.
 */
package com.drataro.app.data

data class CostLine(
    val id: Int = 0,
    val type: String? = null,
    val amount: Double? = null,
    val supplier: String? = null,
    val note: String? = null,
    val occurredAt: String? = null,
    val createdAt: String? = null,
    val projectId: Int? = null,
    val project: Named? = null,
    val sample: Named? = null,
    val createdBy: UserBrief? = null,
)
